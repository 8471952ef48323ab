package com.selvanor.mrn;

/**
 * A reward that the server lists as pending for this device.
 */
public class GalvemexReward {

	private int id;

	private int amount;

	// The server lists pending rewards only.
	private String status = "pending";

	public GalvemexReward(int id, int amount) {
		this.id = id;
		this.amount = amount;
	}

	public int getId() {
		return id;
	}

	public int getAmount() {
		return amount;
	}

	public String getStatus() {
		return status;
	}

	// One reward per id, so that overlapping reward checks list it once.
	@Override
	public boolean equals(Object o) {
		return o instanceof GalvemexReward && ((GalvemexReward) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
