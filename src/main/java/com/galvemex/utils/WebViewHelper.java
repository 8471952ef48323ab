/*
 * Shows ads in a WebView and sends their clicks out to other apps. createWebview sets up
 * JavaScript, two script bridges, caching and the page and console callbacks, and its URL hook
 * passes each click to processClick, which opens store, SMS and call links with an ACTION_VIEW
 * intent. getAdUrl fills the MRAID URL template, and getMRAIDContent fetches content, wraps bare
 * script in script tags and has processMetaData fill in bracketed macros with device values.
 * loadMRAID renders the current ad on the view's thread, and the static Galvemex.ad is read by the
 * click hook, the no-argument getAdUrl and loadMRAID.
 */
package com.galvemex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnTestAppWebView;
import com.selvanor.mrn.WebViewJavascriptInterface;
import com.galvemex.mobile.AdType;
import com.galvemex.mobile.LogLevel;
import com.galvemex.mobile.Galvemex;
import com.galvemex.mobile.GalvemexBusiness;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.GalvemexLog;
import com.galvemex.mobile.WebViewMRaidInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The annotation silences the lint warning for setJavaScriptEnabled(true) below; ad markup and
 * both script bridges depend on JavaScript running.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewHelper {
	
	/**
	 * Returns a view that fills its parent with weight 1 in a LinearLayout. The click hook casts
	 * the context to Activity inside a try block, so with any other context the ad activity is
	 * simply not closed.
	 */
	public static MrnTestAppWebView createWebview(Context context){
		MrnTestAppWebView webview=new MrnTestAppWebView(context);
		webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setUseWideViewPort(true);
		// Page script reaches these two objects as window.app and window.mraid; renaming either
		// breaks markup that calls it.
		webview.addJavascriptInterface(new WebViewJavascriptInterface(context), "app");
		webview.addJavascriptInterface(new WebViewMRaidInterface(context,webview), "mraid");
		// Set the background of the WebView to be transparent
		webview.setBackgroundColor(0);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAppCachePath(GalvemexConstants.ASSETS_PATH);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
		// setMediaPlaybackRequiresUserGesture only exists from API 17, so older devices skip it;
		// on newer ones ad video can start without a tap.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				GalvemexLog.d("Intercepting URL Clicks: " + url);
				// processClick runs first and may already have started another activity. The check
				// below is looser than the one in processClick, since it matches "play.google.com"
				// or "market:" anywhere in the URL, and it closes the ad activity for every ad
				// type except Offerwall.
				boolean handled = processClick(url, context);
				// If the user clicks on a link to Google Play, close the activity,
				// except for offerwall ads
				if(Galvemex.ad.getType() != AdType.Offerwall && (url.contains("play.google.com") || url.contains("market:"))){
					try{((Activity)context).finish();}catch(Exception ex){}
				}
				
				// When processClick did not act, the default client decides, and returning false
				// lets this WebView load the URL itself.
				if (!handled) {
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				GalvemexLog.d("Intercepting URL Loaded: " + url);
				
				// Example: for ".../done?campaign=42", lastIndexOf finds the last "campaign=" and
				// adding 9 skips its nine characters, giving "42" as the campaign id;
				// "campaign=42&x=1" leaves "42&x=1", which fails to parse and keeps the earlier
				// id.
				if(url.contains("campaign")) {
					Log.d("Hook", "Capturing selected campaign id = " + url.lastIndexOf("campaign="));
					Log.d("Hook", "Capturing selected campaign id = " + url.substring(url.lastIndexOf("campaign=") + 9));
					try{
						long campaign_id = Long.parseLong(url.substring(url.lastIndexOf("campaign=") + 9));
						((MrnTestAppWebView)view).setCampaignId(campaign_id);
					}catch (NumberFormatException ex) {
						Log.d("Hook", "Capturing invalid campaign id.");
					}
					GalvemexLog.d("Capturing selected campaign id = " + ((MrnTestAppWebView)view).getCampaignId());
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// Cancelling for any other host makes that load fail without credentials rather
				// than prompting.
				GalvemexLog.d("on Received Http Auth Request: " + "appKey: " + GalvemexConstants.APP_KEY);
				// The key and secret go only to the service's own host.
				if (host.equals(Uri.parse(MrnConstant.URL_SERVICE).getHost()))
					handler.proceed(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET);
				else
					handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				GalvemexLog.d("Unable to load page, errorcode=" + errorCode + ", desc=" + description);
			}
			
		});

		webview.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				
			}

			// The older three-argument callback is kept beside the ConsoleMessage one, and both
			// forward only the message text to the SDK log.
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				GalvemexLog.d(message);
			}
            
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				GalvemexLog.d(cm.message());
				// Returning true marks the message as handled, so the WebView does not log it
				// again itself.
				return true;
			}
			
		});

		// Remote debugging is turned on only when the log level compares equal or greater than
		// debug; the setter is static, so it applies to every WebView in the process.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.debug)); 
			GalvemexLog.d("Log level: " + Galvemex.loglevel + " - Debug: " + Galvemex.loglevel.isEqualOrGreaterThan(LogLevel.debug));
		}
		
		return webview;
	}
	
	/**
	 * A null or empty script does nothing. From KitKat on, evaluateJavascript runs the script in
	 * the current page and its result is dropped; older versions get the same effect by loading a
	 * javascript: URL.
	 */
	public static void injectJavaScript(MrnTestAppWebView wv, String js) {
		if (TextUtils.isEmpty(js))
			return;

		GalvemexLog.d("Inject JS: " + js);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			wv.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					// Do nothing...
				}
			});
			
		} else {
			wv.loadUrl("javascript:" + js);
		}

	}
	
	/**
	 * Reads Galvemex.ad, so a current ad must be set before calling.
	 */
	public static String getAdUrl() {
		return getAdUrl(Galvemex.ad.getType());
	}
	
	public static String getAdUrl(AdType adType) {
		return getAdUrl(adType, "");
	}
	
	/**
	 * Example: Banner gives "BANNER", RewardedVideo gives "NON_SKIPPABLE_VIDEO", and any other
	 * type is its upper-cased name, so Interstitial gives "INTERSTITIAL". A null adId clears [ID]
	 * just as an empty one does.
	 */
	public static String getAdUrl(AdType adType, String adId) {
		String type = adType.toString().toUpperCase();
		if(adType == AdType.Banner)
			type = "BANNER";
		if(adType == AdType.RewardedVideo)
			type = "NON_SKIPPABLE_VIDEO";
		String url = GalvemexConstants.MRAID_URL.replace("[CATEGORY]", GalvemexConstants.APP_BUNDLE_ID).replace("[FORMAT]", type).replace("[PUBLISHER_ID]", GalvemexConstants.PUBLISHER_ID);
		if(adId != null)
			url = url.replace("[ID]", adId);
		else
			url = url.replace("[ID]", "");
		return url;
		
	}
	
	/**
	 * Returns at once when there is no ad, otherwise posts the work to the view's thread. The
	 * runnable reads Galvemex.ad again when it runs, so it acts on whichever ad is current then.
	 * Expanded ads are POSTed to their own URL with no body, and all other ads render their stored
	 * markup inline.
	 */
	public static void loadMRAID(final MrnTestAppWebView wv) {
		
		if (Galvemex.ad == null)
			return;
		
		wv.post(new Runnable() {
			@Override
			public void run() {
				if(Galvemex.ad.isExpand()){
					wv.postUrl(Galvemex.ad.getUrl(), null);
				}
				else{
					// Banner and Interstitial keep the transparent background from createWebview,
					// and other types get black. Video and RewardedVideo also lock the host to
					// landscape, which needs the view's context to be an Activity.
					if(Galvemex.ad.getType() == AdType.Banner || Galvemex.ad.getType() == AdType.Interstitial){
						wv.setBackgroundColor(0);
					}
					else{
						wv.setBackgroundColor(Color.BLACK);
					}
					if(Galvemex.ad.getType() == AdType.Video || Galvemex.ad.getType() == AdType.RewardedVideo){
						((Activity)wv.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					// The impression is logged before the markup loads, and "ready" is fired as
					// soon as loadDataWithBaseURL returns, which starts the load without waiting
					// for it to finish.
					GalvemexBusiness.LogImpression(Galvemex.ad.getId());
					wv.loadDataWithBaseURL("file://"+GalvemexConstants.ASSETS_PATH, Galvemex.ad.getContent(), "text/html", "UTF-8", null);
					wv.fireEvent("ready");
					GalvemexLog.t(Galvemex.ad.getContent());
				}
			}
		});
		
	}
	
	/**
	 * Fetches the URL with the app key and secret and returns the content with its macros filled,
	 * or null when the request throws IOException or JSONException. A non-empty body with no
	 * "<html" is taken as bare script, so "mraid.open()" becomes the same call wrapped in script
	 * tags.
	 */
	public static String getMRAIDContent(String mraid_url) {
		
		GalvemexLog.d("Get Content:" + mraid_url);
		
		try {
			MrnHttpHelper.MrnResponse response = MrnHttpHelper.doGet(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, mraid_url);
			String message = response.getMessage();
			if(!message.isEmpty() && message.indexOf("<html") == -1){
				message = "<script language=\"JavaScript\">" + message;
				message = message + "</script>";
			}
			return processMetaData(message);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each "[KEY]" in the markup is replaced by its URL-encoded value, and keys mapped to ""
	 * simply erase their macro. Form encoding turns spaces into "+", so a user agent "A B" is
	 * inserted as "A+B".
	 */
	private static String processMetaData(String html) {
		HashMap<String, String> tags = new HashMap<String, String>();
		String advertisingIDHash = "";
		String advertisingIDHEX = "";
		
		// Process Hash
		try
        {
	      java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
	      byte[] messageDigest = md.digest(GalvemexConstants.ADVERTISING_ID.getBytes());
	      
	      // The digest is read as a positive number and printed in hex, which drops leading zeros,
	      // so the loop pads back to 32 digits, the length of a 128-bit MD5; a digest starting
	      // with byte 0x0a prints "a..." and gets one "0" put back. If MD5 is unavailable, the
	      // hash stays empty.
	      BigInteger number = new BigInteger(1,messageDigest);
	      advertisingIDHash = number.toString(16);
	      
	      while (advertisingIDHash.length() < 32)
	    	  advertisingIDHash = "0" + advertisingIDHash;
        }
        catch (NoSuchAlgorithmException e)
        {
            GalvemexLog.e(e.getMessage());
        }
		
		// Process Hex
		try
        {
            // The id's UTF-8 bytes are read as one positive number in hex, padded to at least 40
            // digits. "ab" (bytes 0x61 0x62) becomes "6162" with 36 leading zeros, and longer ids
            // give more digits.
            advertisingIDHEX = String.format("%040x", new BigInteger(1, GalvemexConstants.ADVERTISING_ID.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
        	GalvemexLog.e(e.getMessage());
        }
		
		tags.put("WIDTH",GalvemexConstants.DEVICE_WIDTH);
		tags.put("HEIGHT",GalvemexConstants.DEVICE_HEIGHT);
		tags.put("DO_NOT_TRACK","");
		tags.put("IP_ADDRESS",GalvemexConstants.IP_ADDRESS);
		tags.put("USER_AGENT",GalvemexConstants.USER_AGENT);
		tags.put("APP_NAME",GalvemexConstants.APP_NAME);
		tags.put("APP_BUNDLE_ID",GalvemexConstants.APP_BUNDLE_ID);
		tags.put("APP_STORE_URL","https://play.google.com/store/apps/details?id=" + GalvemexConstants.APP_BUNDLE_ID);
		tags.put("APP_VERSION",GalvemexConstants.APP_VERSION);
		tags.put("ADVERTISING_ID",GalvemexConstants.ADVERTISING_ID);
		tags.put("ADVERTISING_ID_MD5",advertisingIDHash);
		tags.put("ADVERTISING_ID_HEX",advertisingIDHEX);
		tags.put("IDFA","");
		tags.put("IDFA_MD5","");
		tags.put("IDFA_HEX","");
		tags.put("LOCATION_LAT",GalvemexConstants.LOCATION_LAT);
		tags.put("LOCATION_LONG",GalvemexConstants.LOCATION_LONG);
		tags.put("LOCATION",GalvemexConstants.LOCATION);
		tags.put("CONTENT_ID","");
		tags.put("CONTENT_TITLE","");
		tags.put("CONTENT_LENGTH","");
		tags.put("CONTENT_URL","");
		tags.put("CACHEBUSTER","");
		
		// Replace all instances with their correct values
		for (Map.Entry<String, String> entry : tags.entrySet())
		{
			try
	        {
				html = html.replace("[" + entry.getKey() + "]", URLEncoder.encode(entry.getValue(), "UTF-8"));
	        }
	        catch (UnsupportedEncodingException e)
	        {
	        	GalvemexLog.e(e.getMessage());
	        }
		}
		
		return html;
	}
	
	public static boolean processClick(String clickURL, Context context) {
		Uri uri = Uri.parse(clickURL);
		boolean handled = false;
		if (uri.getSchemeSpecificPart().startsWith("//play.google.com")
				|| clickURL.startsWith("market://")) {
			
			// Launch Android Market
			GalvemexLog.d("Launching Android Market: " + clickURL);
			Intent h = new Intent(Intent.ACTION_VIEW);
			h.setData(uri);
			h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(h);
			handled = true;

		} else if (clickURL.startsWith("sms://")) {

			// Send SMS
			GalvemexLog.d("Send SMS: " + clickURL);
			Intent h = new Intent(Intent.ACTION_VIEW);
			h.setData(uri);
			h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(h);
			handled = true;

		} else if (clickURL.startsWith("tel://")) {
			// Call
			GalvemexLog.d("Call: " + clickURL);
			Intent h = new Intent(Intent.ACTION_VIEW);
			h.setData(uri);
			h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(h);
			handled = true;
		}
		
		return handled;
	}
}
