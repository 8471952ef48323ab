/*
 * Exposes back, close, complete and click to page JavaScript; each one sets the current ad's
 * result to Closed and finishes the hosting activity, so the context given must be an Activity.
 */
package com.selvanor.mrn;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.galvemex.mobile.AdResult;
import com.galvemex.mobile.Galvemex;

public class WebViewJavascriptInterface {

	private Context context;

	public WebViewJavascriptInterface(Context context) {
		this.context = context;
	}

	@JavascriptInterface 
	public void back() {
		Galvemex.ad.setResult(AdResult.Closed);
		((Activity) context).finish();
	}
	
	@JavascriptInterface 
	public void close(){
		Galvemex.ad.setResult(AdResult.Closed);
		((Activity) context).finish();
	}
	
	@JavascriptInterface 
	public void complete(){
		Galvemex.ad.setResult(AdResult.Closed);
		((Activity) context).finish();
	}
	
	@JavascriptInterface 
	public void click(){
		Galvemex.ad.setResult(AdResult.Closed);
		((Activity) context).finish();
	}
	
}
