/*
 * Stores app events in a private preferences file, keyed by timestamp, and posts them with device
 * info to the server from one background worker thread. getInstance builds the single instance
 * and, while no install key is saved, schedules a session report at once. Each report call queues
 * a task that stores its event (a session at most once per calendar day), reads back every stored
 * event in key order, and posts them. A post that returns without an exception saves the install
 * key from the first response and clears the stored events; a failed post leaves them stored for
 * the next task.
 */
package com.selvanor.mrn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvemex.utils.MrnHttpHelper;
import com.galvemex.utils.MrnJSONParser;
import com.galvemex.utils.MrnUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues app events and reports them to the server.
 */
class MrnTracker {
	/**
	 * Debug switch; when true, queuing, stored keys and POST bodies are logged.
	 */
	private static final boolean D = true;

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static MrnTracker mInstance;
	private Context mContext;
	private SharedPreferences mPreferences;
	private ThreadPoolExecutor executor;
	/**
	 * Filled only if MrnManager.debugging is on when the instance is built; the task sends it
	 * under sdkIntegrationInfo while debugging is on.
	 */
	private JSONObject integrationInfo;

	private MrnTracker(Context context) {
		// The application context keeps the long-lived singleton from holding on to an activity.
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(
				"mrn_preferences", Context.MODE_PRIVATE);

		// Zero core threads and a maximum of one, so tasks run one at a time in submission order
		// and the idle thread ends after 10 seconds. With the worker busy and five tasks already
		// waiting, execute rejects the next task, which the catch in reportAppEvent absorbs.
		executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(5));

		if (MrnManager.debugging) {
			integrationInfo = MrnUtils
					.getSdkIntegrationInfo(context.getApplicationContext());
		}
	}

	/**
	 * Later calls ignore the context and return the first instance.
	 */
	static MrnTracker getInstance(Context context) {
		if (mInstance == null) {
			Log.d("Hook", "Start a new session for MrnTracker.");
			mInstance = new MrnTracker(context);
			mInstance.reportNewSession();
		}
		return mInstance;
	}

	/**
	 * The install key is saved only after the first post, so this stays false until then.
	 */
	boolean isActivated() {
		return mPreferences.getString(
				"p_install_key", null) != null;
	}

	void startSession() {
		reportAppEvent(AppEventType.SESSION);
	}

	void trackCustom(String data) {
		reportAppEvent(AppEventType.CUSTOM, data);
	}

	private void reportNewSession() {
		String installKey = mPreferences.getString(
				"p_install_key", null);
		if (installKey == null) {
			reportAppEvent(AppEventType.SESSION);
		}
	}

	private void reportAppEvent(AppEventType appEventType) {
		reportAppEvent(appEventType, null);
	}

	/**
	 * A null type stores no new event. The task then posts the queued events, if any, or, while no
	 * install key is saved, posts to obtain one.
	 */
	void release() {
		reportAppEvent(null);
	}

	/**
	 * Does the same as release: queues a task that stores nothing and only sends what is stored.
	 */
	void uploadQueuedAppEvents() {
		reportAppEvent(null);
	}

	/**
	 * Returns as soon as the task is queued; storing, reading and posting all happen on the worker
	 * thread.
	 */
	private void reportAppEvent(final AppEventType appEventType,
			final String data) {
		if (D)
			Log.d("Hook", "reportAppEvent - eventType=" + appEventType);
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Required server installKey
					String installKey = mPreferences.getString(
							"p_install_key", null);
					// Gathers the JSON of every stored event, including the one just stored.
					JSONArray actionArrays = new JSONArray();
						try {
							SharedPreferences mDataPreferences = mContext
									.getSharedPreferences(
											"mrn_data_preferences",
											Context.MODE_PRIVATE);
							// A null type stores nothing and only collects the queued events
							if (appEventType != null) {
							// Build the current event
							AppEvent event = new AppEvent(appEventType, data);

							switch (appEventType) {
							case SESSION:
								// A session is stored at most once per day
								long lastSessionTimestamp = mPreferences
										.getLong(
												"p_last_session_ts",
												0);

								// With no saved timestamp the default 0 falls in a different year
								// from now, so the first session is always stored.
								Calendar lastSessionCal = new GregorianCalendar();
								lastSessionCal
										.setTimeInMillis(lastSessionTimestamp);

								Calendar nowCal = new GregorianCalendar();

								// The day of year and the year are compared.
								if (lastSessionCal
										.get(Calendar.DAY_OF_YEAR) != nowCal
										.get(Calendar.DAY_OF_YEAR)
										|| lastSessionCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
									// Each event is keyed by the current timestamp as a string.
									mDataPreferences
											.edit()
											.putString(
													String.valueOf(MrnUtils
															.getTimeStamp()),
													event.toJsonString())
											.commit();
									// Records the day of this session so that a second session on
									// the same day is not stored.
									mPreferences
											.edit()
											.putLong(
													"p_last_session_ts",
													MrnUtils.getTimeStamp())
											.commit();
								} else {
									// A repeat session on the same day with an install key ends
									// the task without posting; stored events wait for a later
									// task. Without an install key it goes on to post, so a key
									// can still be obtained.
									if (installKey != null) {
										// No need to send out the session again
										return;
									}
								}
								break;
							default:
								mDataPreferences
										.edit()
										.putString(
												String.valueOf(MrnUtils
														.getTimeStamp()),
												event.toJsonString()).commit();
								break;
							}
							}

							// The TreeMap sorts the string keys by text, which follows time order
							// while the timestamps have the same number of digits.
							TreeMap<String, ?> keys = new TreeMap<String, Object>(
									mDataPreferences.getAll());
							Iterator<? extends Map.Entry<String, ?>> iterator = keys
									.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, ?> entry = iterator.next();
								Log.d("Hook", "entry key=" + entry.getKey());

								try {
									AppEvent queuedEvent = new AppEvent(
											(String) entry.getValue());

									try {
										actionArrays.put(queuedEvent.getJson());
									} catch (Exception e) {
										// Just ignore this - should not happen
									}
								} catch (JSONException e) {
									// Just ignore this - should not happen
								}
							}
						} catch (JSONException e) {
							Log.e("Hook", e.toString());
						}

					// Already installed and nothing stored: no network call is needed.
					if (installKey != null && actionArrays.length() ==0) {
						return;
					}

					JSONObject jsonObj = MrnUtils.getDeviceInfo(mContext);
					String appKey = mPreferences.getString(
							"p_app_key", null);
					String secret = mPreferences.getString(
							"p_secret", null);
					String installReferrer = mPreferences.getString(
							"p_installReferrer", null);

					Date d = new Date();

					// The same endpoint serves the first install and later event uploads; the
					// installKey field tells them apart.
					String url = "/install/trackinstall";
					try {
						jsonObj.put("timestamp", d.getTime());
						if (installKey != null) {
							jsonObj.put("installKey", installKey);
						}

						if (installReferrer != null) {
							jsonObj.put("installReferrer", installReferrer);
						}
						if (actionArrays.length() > 0) {
							jsonObj.put("appEvents", actionArrays);
						}

						if (MrnManager.debugging) {
							jsonObj.put("sdkIntegrationInfo", integrationInfo);
						}
					} catch (JSONException e) {
						Log.e("Hook", e.toString());

					}
					try {
						if (D) {
							Log.d("Hook", "Server POST: JSON="
									+ jsonObj.toString());
						}
						// Runs on the worker thread, so the blocking HTTP call does not hold up
						// the caller.
						MrnHttpHelper.MrnResponse resp = MrnHttpHelper
								.doPost(appKey, secret, url, jsonObj);

						// On first contact the response supplies the key that later tasks send and
						// that isActivated checks.
						if (installKey == null) {
							installKey = MrnJSONParser.getJSONValue(
									resp.getJson(), "installKey");
							if (D) {
								Log.d("Hook", "InstallKey: " + installKey);
							}

							mPreferences
									.edit()
									.putString(
											"p_install_key",
											installKey).commit();
						}

						// Because one worker runs tasks in turn, no other task can store an event
						// between the read above and this clear.
						mContext.getSharedPreferences(
								"mrn_data_preferences",
								Context.MODE_PRIVATE).edit().clear().commit();

						MrnUtils.sendUserDeviceProfile(mContext, appKey,
								secret);
					} catch (IOException ioe) {
						if (D) {
							Log.e("Hook", ioe.toString());
						}
					} catch (JSONException e) {
						Log.e("Hook", e.toString());
					}
				}
			});

			if (D)
				Log.d("Hook", "Added to queue");
		} catch (Exception e) {
			if (D)
				Log.d("Hook",
						"reportAppEvent - unable to queue event="
								+ appEventType);
		}
	}
}
