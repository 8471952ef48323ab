package com.selvanor.mrn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.galvemex.mobile.Galvemex;
import com.galvemex.utils.MrnUtils;

/**
 * The Class MrnManager is used for activating the SDK and destroying it, this                                              
 * class is a Singleton class which has to be initialized first by the 
 * 		{@link #activate(Context, String, String, boolean) activate } api.<BR>
 * <BR> 
 * We track events like the :-
 * <UL>
 * 		<li> ACTION
 * 		<li> CUSTOM
 * 		<li> SESSION
 * 		<li> AGE
 * 		<li> AGE_INVITE
 * 		<li> AGE_INVITE_CLICK
 * </UL>
 * <BR>
 * openOfferWall opens a offerwall with rewards from the server.
 *
 * @see MrnListener
 */
public class MrnManager {
	
	
	private static MrnManager mInstance = null;
	
	private Context mContext;
	
	private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;
	private boolean networkAvailable;
	
	private static SharedPreferences mPreferences;
	
	public  MrnTracker mTracker;
	
	private static final boolean D = MrnConstant.D;
	
	public static boolean debugging = false;
	
	
	/**
	 * Instantiates a new mrn manager.
	 *
	 * @param context the context
	 * @param key the key
	 * @param secret the secret
	 * @param debugging the debugging
	 */
	private MrnManager(Context context, String key, String secret, boolean debugging){
		mContext = context;
		// Static and private-mode; it stays assigned after release and is reused by the next
		// instance.
		mPreferences = mContext.getSharedPreferences(MrnConstant.MRN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		
		//Set App Id and Secret key pair.
		mEditor.putString(MrnConstant.P_APP_KEY, key).commit();
		// The editor keeps its pending edits, so this commit writes the secret as well; both
		// commits block the calling thread.
		mEditor.putString(MrnConstant.P_SECRET, secret).commit();
		// The static flag changes only when a new instance is built, not on a repeated activate.
		MrnManager.debugging = debugging;
		// Baseline for onNetworkStatusUpdate, which uploads only on a false-to-true change.
		networkAvailable = MrnUtils.isNetworkAvailable(context);
		// Needs mContext assigned above.
		registerBroadcastReceiver();
		
		mTracker = MrnTracker.getInstance(mContext);
	}

	/**
	 * Gets the single instance of MrnManager.
	 *
	 * @return single instance of MrnManager
	 */
	public static MrnManager getInstance() {
		return mInstance;
	}
	
	
	/**
	 * Activate .
	 * Activate the MrnManager singleton instance.
	 *
	 * @param context the context
	 * @param key the Application key
	 * @param secret the Application key to be used for verifying the key..
	 * @param debugging the debugging
	 */
	public static void activate(Context context, String key, String secret, boolean debugging) {
		if(D)Log.d(MrnConstant.MRN_LOG, "Activate SDK");
		// A null key or secret throws before any instance or preference write; an empty string
		// passes.
		if (key == null){
			throw new IllegalStateException ("App key cannot be null.");
		}
		
		if (secret == null){
			throw new IllegalStateException ("secret cannot be null.");
		}
		// A later activate keeps the existing instance; its context, key, secret and debugging are
		// not applied.
		if (mInstance == null) {
			mInstance = new MrnManager(context, key, secret, debugging);
		}
		// Runs on every activate call, including when the instance already existed.
		Galvemex.startSession();
	}

	
	/**
	 * This method will show the offerwall to the user, which includes a list
	 * of all offers that the user can complete to earn rewards.
	 *
	 * @return true, if successful
	 */
	public boolean openOfferWall() {
		boolean success = false;
		
		// Re-read on each call into a local, so the receiver-maintained flag that later
		// broadcasts compare against is left as it is.
		boolean networkAvailable = MrnUtils.isNetworkAvailable(mContext);
		// Offline or not activated returns false without starting any activity.
		if (networkAvailable && mTracker.isActivated()) {
			if(mInstance != null) {
				Intent intentOfferWall = new Intent(mContext, MrnWebView.class);
				intentOfferWall.putExtra(MrnConstant.AD_TYPE, MrnConstant.AD_OFFER_WALL);
				mContext.startActivity(intentOfferWall);
				success = true;
			}
		}			
		return success;
	}
	
	
	/**
	 * Start the session for the MrnSDK 
	 */
	public void createSession(){
			this.mTracker.startSession();
	}
	
	
	/**
	 * Track the custom event.
	 * @param name Name of the custom Event to be stored in the server
	 */
	public void trackCustomEvent(String name) {
		this.mTracker.trackCustom(name);
	}
	
	
	/**
	 * SDK will upload queued events.
	 */
	void uploadQueuedAppEvents() {
		mTracker.uploadQueuedAppEvents();
	}
	
	/**
	 * Stops the SDK and forgets anything that might still be outstanding. 
	 */
	public void release() {
		// Runs first because it needs mContext, which is cleared below. Afterwards getInstance
		// returns null until activate builds a new instance.
		unregisterBroadcastReceiver();
		mTracker.release();
		mInstance = null;
		mTracker = null;
		mContext = null;
	}
	
	/**
	 * On network status update.
	 *
	 * @param networkAvailable the network available
	 */
	synchronized void onNetworkStatusUpdate(boolean networkAvailable) {
		// Only an offline-to-online change uploads; repeated "online" broadcasts do not upload
		// again.
		if (!this.networkAvailable && networkAvailable) {
			uploadQueuedAppEvents();
		}
		this.networkAvailable = networkAvailable;
	}
	

	/*
	 * Register the network broadcast event.
	 */
	private void registerBroadcastReceiver() {
		// Prevents a second registration within one instance.
		if (connectivityBroadcastReceiver == null) {
			
		
			connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
			mContext.registerReceiver(connectivityBroadcastReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}


	/**
	 * Unregister broadcast receiver.
	 */
	public void unregisterBroadcastReceiver() {
		
		// Android throws IllegalArgumentException for a receiver that is not registered, so call
		// this at most once per activation.
		mContext.unregisterReceiver(connectivityBroadcastReceiver);
		
	}

	
	/**
	 * Checks if is debugging enabled.
	 *
	 * @return true, if is debugging
	 */
	boolean isDebugging() {
		return debugging;
	}

	

}
