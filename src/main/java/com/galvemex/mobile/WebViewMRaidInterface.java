/*
 * Exposes the ad page's "mraid" calls to the SDK. Listener registration is passed straight to the
 * web view. open marks the current ad as clicked and hands the URL to WebViewHelper, falling back
 * to an ACTION_VIEW Intent. close hides the banner or finishes the full-screen Activity. expand
 * stores a URL on the current ad before GalvemexBusiness.expand starts the expanded view.
 */
package com.galvemex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.galvemex.utils.WebViewHelper;
import com.selvanor.mrn.MrnTestAppWebView;

/**
 * The "mraid" object that the ad page's script calls.
 */
public class WebViewMRaidInterface {

	private Context context;

	private MrnTestAppWebView webView;

	public WebViewMRaidInterface(Context context, MrnTestAppWebView webView) {
		this.context = context;
		this.webView = webView;
	}

	@JavascriptInterface
	public boolean addEventListener(String event, String funcName) {
		return webView.addEventListener(event, funcName);
	}

	@JavascriptInterface
	public boolean removeEventListener(String event, String funcName) {
		return webView.removeEventListener(event, funcName);
	}

	@JavascriptInterface
	public void open(String url) {
		GalvemexLog.d("MRAID open: " + url);
		// With no current ad, the URL is still opened; only the click result is skipped.
		if (Galvemex.ad != null)
			Galvemex.ad.setResult(AdResult.Clicked);
		// The fallback Intent needs FLAG_ACTIVITY_NEW_TASK because a banner's context need not be
		// an Activity.
		if (!WebViewHelper.processClick(url, context)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	@JavascriptInterface
	public void close() {
		GalvemexLog.d("MRAID close");
		// This is an identity check: only the single shown banner web view hides the banner. Any
		// other web view is treated as full-screen, and its context is cast to Activity.
		if (webView == Galvemex.bannerWebView)
			Galvemex.hideBanner();
		else
			((Activity) context).finish();
	}

	@JavascriptInterface
	public void expand(String url) {
		GalvemexLog.d("MRAID expand: " + url);
		// The URL is stored first because the expanded view started by GalvemexBusiness.expand
		// reads it from Galvemex.ad.
		Galvemex.ad.setExpand(url);
		GalvemexBusiness.expand(context);
	}
}
