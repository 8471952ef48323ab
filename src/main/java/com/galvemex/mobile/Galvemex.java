/*
 * Runs an ad SDK through one static facade. init stores the host Context and credentials, then a
 * background thread fills GalvemexConstants with device and app identifiers, activates MrnManager,
 * loads pending rewards and starts a cache refresh every 60 seconds. Each show method picks an ad
 * from GalvemexCache or builds a new GalvemexAd on a worker thread and stores it in the shared
 * static ad field. A banner is then attached as an MRAID WebView; the other formats start the
 * MrnWebView activity. onShow, onHide and onFail post to the UI thread and report through a Java
 * callback or a polled string for Unity.
 */
package com.galvemex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnManager;
import com.selvanor.mrn.MrnTestAppWebView;
import com.selvanor.mrn.MrnWebView;
import com.selvanor.mrn.GalvemexReward;
import com.galvemex.utils.AdvertisingId;
import com.galvemex.utils.CryptString;
import com.galvemex.utils.MrnHttpHelper;
import com.galvemex.utils.MrnJSONParser;
import com.galvemex.utils.MrnUtils;
import com.galvemex.utils.WebViewHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Galvemex {
	/**
	 * Set only by init. Every UI path casts it to Activity, so init must receive an Activity, and
	 * it must run before any method that reads this field.
	 */
	static Context context;
	public static String adContent;
	static RelativeLayout bannerLayout;
	static RelativeLayout holderLayout;
	/**
	 * A non-null value marks a banner as on screen: showBanner refuses to start another until the
	 * hide code destroys it and sets it back to null.
	 */
	static MrnTestAppWebView bannerWebView;
	/**
	 * init reads this to choose the sandbox URLs, so setLogLevel has to be called before init for
	 * that choice to take effect.
	 */
	public static LogLevel loglevel = LogLevel.none;

	private static GalvemexCallback callback;
	private static GalvemexUnityCallback unityCallback;
	/**
	 * Holds only the latest event string for Unity. A newer event overwrites one that was never
	 * polled, and getCallbackResult clears it on read.
	 */
	private static String callbackResult;
	/**
	 * Shared by every ad format. A new show call overwrites it. onHide and onFail set it to null
	 * on the UI thread once they have reported it.
	 */
	public static GalvemexAd ad;

	/**
	 * A concurrent set, so it can be iterated while the reward check adds to it.
	 * checkPendingRewards replaces it with a new instance rather than clearing it.
	 */
	private static Set<GalvemexReward> pendingRewards = Collections.newSetFromMap(new ConcurrentHashMap<GalvemexReward, Boolean>());

	/**
	 * Returns the set instance current at call time. A later checkPendingRewards swaps in a new
	 * set, so a reference kept by the caller does not see newer results.
	 */
	public static Set<GalvemexReward> getPendingRewards() {
		return pendingRewards;
	}

	public static void init(Context c, String key, String secret, String publisherId) {
		init(c, key, secret, publisherId, null, null);
	}

	public static void init(Context c, String key, String secret, String publisherId, GalvemexCallback cb) {
		init(c, key, secret, publisherId, cb, null);
	}

	public static void init(Context c, String key, String secret, String publisherId, GalvemexUnityCallback cub) {
		init(c, key, secret, publisherId, null, cub);
	}

	/**
	 * Every public overload funnels here with at most one of the two callbacks set. Either may be
	 * null, and the event methods then skip that channel.
	 */
	private static void init(Context c, String key, String secret, String publisherId, GalvemexCallback cb,
			GalvemexUnityCallback cub) {
		GalvemexLog.i(String.format("SDK v%s initialized - Log Level: %s, key: %s, publisher: %s", MrnConstant.SDK_VERSION,
				loglevel.toString(), key, publisherId));

		context = c;
		callback = cb;
		unityCallback = cub;

		GalvemexConstants.APP_KEY = key;
		GalvemexConstants.APP_SECRET = secret;
		GalvemexConstants.PUBLISHER_ID = publisherId;
		GalvemexConstants.ASSETS_PATH = context.getFilesDir().getAbsolutePath() + "/cache";

		// The check uses loglevel as it is at this moment, and it points both the Galvemex and Mrn
		// service URLs at the sandbox host.
		if (loglevel.isEqualOrGreaterThan(LogLevel.sandbox)) {
			GalvemexConstants.MRAID_URL = GalvemexConstants.SANDBOX_URL + "/adserve/retrieveAd/?adDisplayType=[FORMAT]&categoryId=[PUBLISHER_ID]&adId=[ID]";
			GalvemexConstants.URL_SERVICE = GalvemexConstants.SANDBOX_URL;

			MrnConstant.URL_SERVICE = GalvemexConstants.SANDBOX_URL;
		}

		// init returns at once; the identifier fields stay unset until this thread reaches them,
		// so code running right after init may see them empty.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// One try covers all of these steps, so the first exception skips the rest. For
				// example, if getMacAddress returns null, equals throws, and the display size and
				// default orientation are never recorded.
				try {
					AdvertisingId.init(context);
					GalvemexConstants.ADVERTISING_ID = AdvertisingId.getId();
					GalvemexConstants.LAT = AdvertisingId.isLAT();
					GalvemexConstants.APP_VERSION = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					GalvemexConstants.APP_BUNDLE_ID = context.getPackageName();
					GalvemexConstants.ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					GalvemexConstants.USER_AGENT = System.getProperty("http.agent");
					GalvemexConstants.IP_ADDRESS = MrnUtils.getIPAddress(true);

					WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					GalvemexConstants.MAC_ADDRESS = wimanager.getConnectionInfo().getMacAddress();
					// Placeholder value reported when the real MAC address is hidden
					if (GalvemexConstants.MAC_ADDRESS.equals("02:00:00:00:00:00"))
						GalvemexConstants.MAC_ADDRESS = "";

					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					GalvemexConstants.DEVICE_WIDTH = String.valueOf(size.x);
					GalvemexConstants.DEVICE_HEIGHT = String.valueOf(size.y);

					GalvemexConstants.DEFAULT_ORIENTATION = ((Activity) context).getRequestedOrientation();

				} catch (Exception e) {
					// The catch only logs. The return runs only if logging itself throws;
					// otherwise the thread carries on to the app name, location and activation
					// below.
					try {
						GalvemexLog.e("Init", e.getMessage());
					} catch (Exception e1) {
						GalvemexLog.e("Init", e1.getMessage());
						return;
					}
				}

				try {
					try {
						// labelRes is 0 when the app label is not a string resource. getString
						// then throws, and the catch falls back to the fixed name.
						int stringId = context.getApplicationInfo().labelRes;
						GalvemexConstants.APP_NAME = context.getString(stringId);
					} catch (Exception e) {
						GalvemexLog.e("Init", e.getMessage());
						GalvemexConstants.APP_NAME = "Galvemex";
					}
					try {

						// Location is read only when coarse location permission is granted. If no
						// last location is available, the exception is logged and the three
						// location fields keep their previous values.
						if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							Location location = MrnUtils.getLastKnownLocation(context);
							GalvemexConstants.LOCATION_LAT = String.valueOf(location.getLatitude());
							GalvemexConstants.LOCATION_LONG = String.valueOf(location.getLongitude());
							GalvemexConstants.LOCATION = Location.convert(location.getLatitude(), Location.FORMAT_DEGREES)
									+ "," + Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
						}

					} catch (Exception e) {
						GalvemexLog.e("Init", e.getMessage());
					}

					GalvemexLog.d(GalvemexConstants.GetInfo());

					// Device profile and activation run only after the identifiers above are
					// filled in, because both read them from GalvemexConstants.
					MrnUtils.sendUserDeviceProfile(context, GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET);
					MrnManager.activate(context, GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, loglevel.isEqualOrGreaterThan(LogLevel.none));

					// Starts its own thread. It must come after the advertising ID and MAC address
					// are set above, because it encrypts both into its request.
					checkPendingRewards();

					// Stays null when no install key has been stored in these preferences.
					GalvemexConstants.INSTALL_KEY = context.getSharedPreferences("mrn_preferences", Context.MODE_PRIVATE).getString(
							"p_install_key", null);

					// The Timer is not kept in any field, so nothing in this class can cancel it.
					// Each further init call starts another refresh timer.
					Timer timer = new Timer();
					TimerTask refreshTask = new TimerTask() {
						@Override
						public void run() {
							GalvemexCache.RefreshCache();
						}
					};

					// The first refresh runs at once, then every 60 seconds, on the Timer's own thread.
					timer.schedule(refreshTask, 0L, 60000L);

				} catch (Exception e) {
					GalvemexLog.e("Init", e.getMessage());
				}

			}
		});
		thread.start();
	}

	public static void setLogLevel(int l) {
		// The int is an index into the LogLevel constants in declaration order. An index outside
		// that range throws ArrayIndexOutOfBoundsException.
		setLogLevel(LogLevel.values()[l]);
	}

	public static void setLogLevel(LogLevel level) {
		// MrnManager debugging is turned on for any level at or above none.
		if (level.isEqualOrGreaterThan(LogLevel.none)) {
			MrnManager.debugging = true;
		} else {
			MrnManager.debugging = false;
		}

		loglevel = level;
	}

	public static void startSession() {
		GalvemexLog.i("Start Session");
		MrnManager.getInstance().createSession();
	}

	public static void stopSession() {
		GalvemexLog.i("Stop Session");
		MrnManager.getInstance().release();
	}

	/**
	 * Returns false without trying when MrnManager has no instance. Otherwise it returns whatever
	 * openOfferWall returns.
	 */
	public static boolean showOfferWall() {
		// ad is set before the check so that onFail, which reports only when ad is non-null, has
		// an ad to describe.
		ad = new GalvemexAd(AdType.Offerwall);

		GalvemexLog.i("Show Offerwall");
		if (MrnManager.getInstance() == null) {
			ad.setResult(AdResult.Error);
			onFail("Activate First");
			return false;
		} else {
			onShow();
			return MrnManager.getInstance().openOfferWall();
		}
	}

	public static boolean showBanner(RelativeLayout layout) {
		return showBanner(AdPosition.Custom, layout, null);
	}

	public static boolean showBanner(int position) {
		// The int is the ordinal of an AdPosition, the same mapping as in the other int overloads.
		return showBanner(AdPosition.values()[position], null, null);
	}

	public static boolean showBanner(int position, String id) {
		return showBanner(AdPosition.values()[position], null, id);
	}

	public static boolean showBanner(AdPosition position) {
		return showBanner(position, null, null);
	}

	public static boolean showBanner(AdPosition position, String id) {
		return showBanner(position, null, id);
	}

	public static boolean showBanner(int position, RelativeLayout layout, String id) {
		return showBanner(AdPosition.values()[position], layout, id);
	}

	public static boolean showBanner(int position, RelativeLayout layout) {
		return showBanner(AdPosition.values()[position], layout, null);
	}

	public static boolean showBanner(AdPosition position, RelativeLayout layout) {
		return showBanner(position, layout, null);
	}

	/**
	 * Returns true as soon as the loading thread starts, not when a banner appears. It returns
	 * false when a banner is already shown or the network is down. The real outcome arrives
	 * through onShow and onHide.
	 */
	public static boolean showBanner(final AdPosition position, final RelativeLayout layout, final String id) {
		if (bannerWebView != null) {
			return false;
		}

		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (networkAvailable) {
			GalvemexLog.i("Show Banner");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Ad source order: a cached banner when no id is given, an ad built for the
					// given id, or a new banner ad built with false.
					if (id == null && GalvemexCache.hasBanner()) {
						ad = GalvemexCache.getBanner();
					} else if (id != null) {
						ad = new GalvemexAd(AdType.Banner, id);
					} else {
						ad = new GalvemexAd(AdType.Banner, false);
					}

					// onShow fires before the ad's readiness is checked. An unusable ad therefore
					// produces Show followed by Hide with NotAvailable.
					onShow();
					if (ad != null && ad.isReady() && ad.isValid()) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ad.setPosition(position);
								if (layout == null) {

									// The banner box is 50 by 350 density-independent pixels. At a
									// density of 2.0 this gives 100 by 700 physical pixels.
									int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
											.getDisplayMetrics());
									int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, context.getResources()
											.getDisplayMetrics());

									// The full-screen transparent holder is added to the Activity
									// window once and reused for every later banner that does not
									// supply its own layout.
									if (holderLayout == null) {
										holderLayout = new RelativeLayout(context);
										RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

										((Activity) context).getWindow().addContentView(holderLayout, rlp);
										holderLayout.setBackgroundColor(Color.TRANSPARENT);
									}

									bannerLayout = new RelativeLayout(context);
									RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);

									bannerLayout.setBackgroundColor(Color.TRANSPARENT);

									// Holder gravity sets the centring along the free axis, and
									// the layout rule pins the banner to one edge. Center adds no
									// rule, so the banner sits in the middle. Any position not
									// named here, including Custom, falls to the default and ends
									// up at the bottom edge, centred horizontally.
									switch (ad.getPosition()) {
										case Center:
											holderLayout.setGravity(Gravity.CENTER);
											bannerLayout.setGravity(Gravity.CENTER);
											break;
										case Top:
											holderLayout.setGravity(Gravity.CENTER_HORIZONTAL);
											rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
											bannerLayout.setGravity(Gravity.CENTER);
											break;
										case Right:
											holderLayout.setGravity(Gravity.CENTER_VERTICAL);
											rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
											bannerLayout.setGravity(Gravity.CENTER);
											break;
										case Left:
											holderLayout.setGravity(Gravity.CENTER_VERTICAL);
											rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
											bannerLayout.setGravity(Gravity.CENTER);
											break;
										default:
											holderLayout.setGravity(Gravity.CENTER_HORIZONTAL);
											rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
											bannerLayout.setGravity(Gravity.CENTER);
											break;
									}
									holderLayout.addView(bannerLayout, rlp);
								} else
									bannerLayout = layout;

								// The WebView is created and loaded on the UI thread, and its
								// assignment here is what makes later showBanner calls return
								// false.
								bannerWebView = WebViewHelper.createWebview(context);
								bannerLayout.addView(bannerWebView);
								WebViewHelper.loadMRAID(bannerWebView);
							}
						});
					} else {
						ad.setResult(AdResult.NotAvailable);
						onHide();
					}
				}
			});
			thread.start();
			return true;
		} else
			return false;
	}

	/**
	 * Returns true whenever a banner layout has ever been set. bannerLayout is not cleared here,
	 * so repeated calls keep returning true.
	 */
	public static boolean hideBanner() {
		boolean result = false;
		if (bannerLayout != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A banner in the caller's layout has only that layout's children removed.
					// One in the shared holder clears the holder.
					if (holderLayout == null || bannerLayout.getParent() != holderLayout) {
						bannerLayout.removeAllViews();
					} else {
						holderLayout.removeAllViews();
					}
					if (bannerWebView != null) {
						try {
							bannerWebView.destroy();
						} catch (Exception e) {
						}
						bannerWebView = null;
					}
				}
			});
			// This runs on the calling thread right after the removal is posted. onHide posts its
			// own runnable, so on the UI thread the views are removed before the callback fires. A
			// clicked ad keeps its Clicked result, and no hide event is sent for it.
			if (ad != null && ad.getResult() != AdResult.Clicked) {
				ad.setResult(AdResult.Closed);
				onHide();
			}
			result = true;
		}

		return result;
	}

	public static boolean showInterstitial() {
		return showInterstitial(null);
	}

	/**
	 * As with banners, true means only that the worker thread started. The ad's source is chosen
	 * in the same cache, id, new order.
	 */
	public static boolean showInterstitial(final String id) {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		GalvemexLog.i("Show Interstitial");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (id == null && GalvemexCache.hasIntertitial()) {
					ad = GalvemexCache.getIntertitial();
				} else if (id != null) {
					ad = new GalvemexAd(AdType.Interstitial, id);
				} else {
					ad = new GalvemexAd(AdType.Interstitial, false);
				}

				onShow();
				if (ad != null && ad.isReady() && ad.isValid()) {
					// The ad type's enum name is passed as the "ad_type" extra for MrnWebView to
					// read. The ad itself stays in the static field.
					Intent intent = new Intent(context, MrnWebView.class);
					intent.putExtra("ad_type", ad.getType().toString());
					context.startActivity(intent);
				} else {
					ad.setResult(AdResult.NotAvailable);
					onHide();
				}
			}
		});
		thread.start();

		return true;
	}

	/**
	 * Unlike hideBanner, this always clears the shared holder and always calls onHide, even when
	 * the result is Clicked.
	 */
	private static boolean hideInterstitial() {
		boolean result = false;
		if (bannerWebView != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					holderLayout.removeAllViews();
					if (bannerWebView != null) {
						try {
							bannerWebView.destroy();
						} catch (Exception e) {
						}
						bannerWebView = null;
					}
				}
			});
			if (ad.getResult() != AdResult.Clicked) {
				ad.setResult(AdResult.Closed);
			}
			onHide();
			result = true;
		}

		return result;
	}

	public static boolean showVideo() {
		return showVideo(null);
	}

	/**
	 * Same flow as showInterstitial, using the video cache and AdType.Video.
	 */
	public static boolean showVideo(final String id) {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		GalvemexLog.i("Show Video");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (id == null && GalvemexCache.hasVideo()) {
					ad = GalvemexCache.getVideo();
				} else if (id != null) {
					ad = new GalvemexAd(AdType.Video, id);
				} else {
					ad = new GalvemexAd(AdType.Video, false);
				}

				onShow();
				if (ad != null && ad.isReady() && ad.isValid()) {
					Intent intent = new Intent(context, MrnWebView.class);
					intent.putExtra("ad_type", ad.getType().toString());
					context.startActivity(intent);
				} else {
					ad.setResult(AdResult.NotAvailable);
					onHide();
				}
			}
		});
		thread.start();

		return true;
	}

	public static boolean showRewardedVideo() {
		return showRewardedVideo(null);
	}

	/**
	 * Same flow as showInterstitial, using the rewarded-video cache and AdType.RewardedVideo.
	 */
	public static boolean showRewardedVideo(final String id) {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		GalvemexLog.i("Show Rewarded Video");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (id == null && GalvemexCache.hasRewardedVideo()) {
					ad = GalvemexCache.getRewardedVideo();
				} else if (id != null) {
					ad = new GalvemexAd(AdType.RewardedVideo, id);
				} else {
					ad = new GalvemexAd(AdType.RewardedVideo, false);
				}

				onShow();
				if (ad != null && ad.isReady() && ad.isValid()) {
					Intent intent = new Intent(context, MrnWebView.class);
					intent.putExtra("ad_type", ad.getType().toString());
					context.startActivity(intent);
				} else {
					ad.setResult(AdResult.NotAvailable);
					onHide();
				}
			}
		});
		thread.start();

		return true;
	}

	static void checkPendingRewards() {

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The set is replaced before the network check. When offline, the pending rewards
				// read as empty until a later check succeeds.
				pendingRewards = Collections.newSetFromMap(new ConcurrentHashMap<GalvemexReward, Boolean>());
				boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
				if (networkAvailable) {
					String url = "";
					String adId = "";
					String mac = "";
					try {
						// The advertising ID and MAC address are each encrypted with the app key
						// and Base64-encoded. If encryption throws, the affected value stays ""
						// and the request is still sent.
						CryptString cs = new CryptString(GalvemexConstants.APP_KEY);
						adId = cs.encryptBase64(GalvemexConstants.ADVERTISING_ID);
						if (GalvemexConstants.MAC_ADDRESS != "")
							mac = cs.encryptBase64(GalvemexConstants.MAC_ADDRESS);
					} catch (Exception e) {
						Log.e("Hook", e.toString());
					}
					try {
						// URLEncoder rejects only unknown charset names, and every Java platform
						// supports UTF-8, so the catch below is not reached in practice.
						url = MrnConstant.URL_SERVICE
								+ String.format("/install/checkreward/?mac=%s&adId=%s", URLEncoder.encode(mac, "UTF-8"),
										URLEncoder.encode(adId, "UTF-8"));

					} catch (UnsupportedEncodingException e) {
						Log.e("Hook", e.toString());
					}
					try {
						GalvemexLog.d("Hook", "Server GET: URL=" + url);
						MrnHttpHelper.MrnResponse resp = MrnHttpHelper.doGet(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, url);
						GalvemexLog.d("Hook", "Server GET: Response Msg=" + resp.getMessage());
						// Only a successful response is parsed. Each entry of the "results" array
						// becomes one GalvemexReward, and duplicates collapse according to
						// GalvemexReward equality.
						if (resp.isSuccess()) {
							JSONArray results = MrnJSONParser.getJSONArray(resp.getJson(), "results");
							for (int n = 0; n < results.length(); n++) {
								JSONObject trans = results.getJSONObject(n);
								pendingRewards.add(MrnJSONParser.convertJSONToMrnReward(trans));
							}
						}
					} catch (IOException e1) {
						Log.e("Hook", e1.toString());
					} catch (JSONException e) {
						Log.e("Hook", e.toString());
					} catch (Exception e) {
						Log.e("Hook", e.toString());
					}
				}
			}
		});

		thread.start();
	}

	public static String getPendingRewardsString() {
		// Builds "id;amount" pairs joined by "|", for example ids 7 and 9 with amounts 100 and 50
		// give "7;100|9;50". Pair order follows the set's iteration and is not fixed. Returns null,
		// not "", when nothing is pending.
		if (!pendingRewards.isEmpty()) {
			String str = "";
			for (GalvemexReward p : pendingRewards) {
				if (!str.isEmpty())
					str += "|";

				str += p.getId() + ";" + p.getAmount();
			}
			return str;
		} else {
			return null;
		}
	}

	/**
	 * Sends one GET to /install/cr/<id> for each reward, one after another. A failure is logged
	 * and the loop moves to the next reward. When the loop ends, the pending list is fetched
	 * again.
	 */
	public static boolean completeReward(final Set<GalvemexReward> rewards) {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (GalvemexReward r : rewards) {
					String url = MrnConstant.URL_SERVICE
							+ String.format(Locale.US, "/install/cr/%s", r.getId());
					try {
						GalvemexLog.d("Hook", "Server GET: URL=" + url);
						MrnHttpHelper.doGet(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, url);
					} catch (IOException e1) {
						GalvemexLog.e(e1.toString());
					} catch (JSONException e) {
						GalvemexLog.e(e.toString());
					} catch (Exception e) {
						GalvemexLog.e(e.toString());
					}
				}
				checkPendingRewards();
			}
		});
		thread.start();

		return true;
	}

	public static boolean completeReward(GalvemexReward reward) {
		// Delegates to the int overload, so only the reward's id is sent.
		return completeReward(reward.getId());
	}

	/**
	 * Returns false only when offline. Otherwise it returns true before the request runs, and a
	 * failed request is only logged.
	 */
	public static boolean completeReward(final int id) {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String url = MrnConstant.URL_SERVICE + String.format(Locale.US, "/install/cr/%s", id);
				try {
					GalvemexLog.d("Hook", "Server GET: URL=" + url);
					MrnHttpHelper.doGet(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, url);
				} catch (IOException e1) {
					GalvemexLog.e(e1.toString());
				} catch (JSONException e) {
					GalvemexLog.e(e.toString());
				} catch (Exception e) {
					GalvemexLog.e(e.toString());
				}
				checkPendingRewards();
			}
		});
		thread.start();

		return true;
	}

	/**
	 * Sends the same encrypted advertising ID and MAC pair as the reward check, but to the
	 * registerreward endpoint, then fetches the pending list again.
	 */
	public static boolean testReward() {
		boolean networkAvailable = MrnUtils.isNetworkAvailable(context);
		if (!networkAvailable)
			return false;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String url = "";
				String adId = "";
				String mac = "";
				try {
					CryptString cs = new CryptString(GalvemexConstants.APP_KEY);
					adId = cs.encryptBase64(GalvemexConstants.ADVERTISING_ID);
					if (GalvemexConstants.MAC_ADDRESS != "")
						mac = cs.encryptBase64(GalvemexConstants.MAC_ADDRESS);
				} catch (Exception e) {
					Log.e("Hook", e.toString());
				}
				try {
					url = MrnConstant.URL_SERVICE
							+ String.format("/install/registerreward/?mac=%s&adId=%s", URLEncoder.encode(mac, "UTF-8"),
									URLEncoder.encode(adId, "UTF-8"));

				} catch (UnsupportedEncodingException e) {
					Log.e("Hook", e.toString());
				}
				try {
					GalvemexLog.d("Hook", "Server GET: URL=" + url);
					MrnHttpHelper.doGet(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, url);
				} catch (IOException e1) {
					Log.e("Hook", e1.toString());
				} catch (JSONException e) {
					Log.e("Hook", e.toString());
				} catch (Exception e) {
					Log.e("Hook", e.toString());
				}
				checkPendingRewards();
			}
		});
		thread.start();

		return true;
	}

	/**
	 * The runnable reads ad when it runs on the UI thread, not when it is posted. For Unity, a
	 * type with ordinal 2 yields "Show|2".
	 */
	public static void onShow() {
		if (ad != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GalvemexLog.i("OnShow " + ad.getType().toString());
					if (callback != null) {
						callback.onShow(ad.getType());
					}
					if (unityCallback != null) {
						callbackResult = "Show|" + ad.getType().ordinal();
					}
				}
			});
		}
	}

	/**
	 * The Unity string carries both ordinals, for example "Hide|2|3". After reporting, the method
	 * clears ad, restores the orientation recorded at init and starts a new reward check, so every
	 * hidden ad triggers one.
	 */
	public static void onHide() {
		if (ad != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GalvemexLog.i("OnHide " + ad.getType().toString() + ": " + ad.getResult().toString());
					if (callback != null) {
						callback.onHide(ad.getType(), ad.getResult());
					}
					if (unityCallback != null) {
						callbackResult = "Hide|" + ad.getType().ordinal() + "|" + ad.getResult().ordinal();
					}
					ad = null;
					((Activity) context).setRequestedOrientation(GalvemexConstants.DEFAULT_ORIENTATION);
					checkPendingRewards();
				}
			});
		}
	}

	/**
	 * Like onHide, but no reward check follows. The message is appended unchanged, so a "|" inside
	 * it adds extra fields for a reader that splits on "|".
	 */
	public static void onFail(final String message) {
		if (ad != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GalvemexLog.i("OnFail " + ad.getType().toString() + ": " + ad.getResult().toString() + ", " + message);
					if (callback != null) {
						callback.onFail(ad.getType(), ad.getResult(), message);
					}
					if (unityCallback != null) {
						callbackResult = "Fail|" + ad.getType().ordinal() + "|" + ad.getResult().ordinal() + "|" + message;
					}
					ad = null;
					((Activity) context).setRequestedOrientation(GalvemexConstants.DEFAULT_ORIENTATION);
				}
			});
		}

	}

	/**
	 * Poll-style accessor for Unity. It returns the pending event once and clears it. A null or
	 * empty value both yield null.
	 */
	public static String getCallbackResult() {
		String result = null;
		if (callbackResult != null && !callbackResult.isEmpty()) {
			result = callbackResult;
			callbackResult = null;
		}

		return result;
	}

}
