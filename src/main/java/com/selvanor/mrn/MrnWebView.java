/*
 * Full-screen activity that shows an ad in a web view, using the app key, secret and install key
 * saved in mrn_preferences. The ad_type extra picks what each resume loads: an offer wall page
 * whose URL carries an encrypted query, or an interstitial loaded through WebViewHelper. Back
 * presses are ignored for 5.5 seconds after creation. When the activity finishes, the current ad
 * gets a Closed result if it has none, Galvemex.onHide is called and the web view is destroyed.
 */
package com.selvanor.mrn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.utils.CryptString;
import com.galvemex.utils.WebViewHelper;

@SuppressLint("NewApi")
public class MrnWebView extends Activity {

	private static final boolean D = true;

	private MrnTestAppWebView mWebView;
	private String appKey;
	private String secret;
	private String installKey;
	/**
	 * Set to true by the delayed task in onCreate; until then onBackPressed does nothing.
	 */
	private boolean allowBack = false;
	private String adType = "Interstitial";

	public String getAppKey() {
		return appKey;
	}

	public String getSecret() {
		return secret;
	}

	public String getInstallKey() {
		return installKey;
	}

	public void setInstallKey(String installKey) {
		this.installKey = installKey;
	}

	public WebView getWebView() {
		return mWebView;
	}

	public String getAdType() {
		return adType;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = getSharedPreferences(
				"mrn_preferences", Activity.MODE_PRIVATE);
		appKey = sp.getString("p_app_key", null);
		secret = sp.getString("p_secret", null);
		installKey = sp.getString("p_install_key", null);

		// Window features are requested before setContentView, since Android rejects feature
		// requests once content is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mWebView = WebViewHelper.createWebview(this);

		setContentView(mWebView);
		// Any value other than "OfferWall" loads the interstitial; without one the default stays.
		if (getIntent().hasExtra("ad_type")) adType = getIntent().getStringExtra("ad_type");

		// Back navigation is only allowed after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				allowBack = true;
			}
		}, 5500);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the page reloads each time the activity returns to the
		// foreground.
		switch (adType) {
		case "Interstitial":
			loadInterstitial();
			break;
		case "OfferWall":
			loadOfferWall();
			break;
		default:
			loadInterstitial();
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a finishing activity is cleaned up; a stop caused by moving to the background keeps
		// the web view.
		if (isFinishing()) {
			if (Galvemex.ad != null && Galvemex.ad.getResult() == null) {
				// Update the ad result
				Galvemex.ad.setResult(AdResult.Closed);
			}
			Galvemex.onHide();
			mWebView.destroy();
		}
	}

	/* Helper functions */
	private void loadOfferWall() {
		// Each offer wall load sets the result, so the check in onStop finds it already set.
		Galvemex.ad.setResult(AdResult.Closed);
		if (D)
			Log.d("Hook", "WebView is resumed: reload offerwall");

		SharedPreferences sp = getSharedPreferences(
				"mrn_preferences", Activity.MODE_PRIVATE);
		// Read again because the tracker may have saved the install key after onCreate ran.
		installKey = sp.getString("p_install_key", null);

		// The plain query is encrypted with the app key and placed, Base64 encoded, in the URL
		// path.
		String qry = "installKey=" + installKey + "&location="
				+ GalvemexConstants.LOCATION + "&advertisingId="
				+ GalvemexConstants.ADVERTISING_ID;
		try {
			CryptString crypt = new CryptString(appKey);

			// fr=0 requests the first page of offers.
			String url = MrnConstant.URL_SERVICE + "/install/ow/"
					+ crypt.encryptBase64(qry) + "?" + "fr=" + 0 + "&size="
					+ MrnConstant.OFFERWAL_FETCH_SIZE;

			if (D)
				Log.d("Hook", "Selected campaign id = "
						+ mWebView.getCampaignId());
			// A positive campaign id from the web view swaps in the campaign info page with the
			// same encrypted query.
			if (mWebView.getCampaignId() > 0) {
				url = MrnConstant.URL_SERVICE + "/testapp/campaigninfo/"
						+ crypt.encryptBase64(qry) + "?" + "campaign="
						+ mWebView.getCampaignId();
			}

			final String post = url;
			// Queued on the web view's message queue rather than loaded directly.
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(post);
				}
			});

			if (D) {
				Log.d("Hook", url);
			}
		} catch (Exception e) {
			Log.e("Hook", e.toString());
		}
	}

	private void loadInterstitial() {
		WebViewHelper.loadMRAID(mWebView);
	}

	@Override
	public void onBackPressed() {
		// Presses that arrive before the delay has passed are swallowed.
		if (allowBack) {
			super.onBackPressed();
		}
	}

}
