/*
 * Reports ad impressions and opens the expanded ad screen. LogImpression posts from its own
 * thread, so the caller does not wait on the network; expand launches MrnWebView for the ad held
 * in Galvemex.ad.
 */
package com.galvemex.mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvanor.mrn.MrnWebView;
import com.galvemex.utils.CryptString;
import com.galvemex.utils.MrnHttpHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvemexBusiness {

	public static void LogImpression(final String adId){
		(new Thread(new Runnable(){			
			@Override
			public void run() {
				String urlKey = "";
				try {
					CryptString crypto = new CryptString(GalvemexConstants.APP_KEY);
					// If the encryption throws, urlKey stays empty and the request still goes to
					// the bare path.
					urlKey = crypto.encryptBase64(adId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				final String url = "/adserve/recordadimpression/" + urlKey;
				try {
					GalvemexLog.d("Hook", "Server GET: URL=" + url);
					MrnHttpHelper.MrnResponse r = MrnHttpHelper.doPost(GalvemexConstants.APP_KEY, GalvemexConstants.APP_SECRET, url, new JSONObject());
			    	GalvemexLog.d("Hook", "Response: " + r.getCode());
				} catch (IOException e) {
					Log.e("Hook", e.toString());
				} catch (JSONException e) {
					Log.e("Hook", e.toString());
				} catch (Exception e) {
					Log.e("Hook", e.toString());
				}				
			}			
		})).start();	
	}
	
	public static void expand(Context context){
		Intent i = new Intent(context, MrnWebView.class);
    	// Galvemex.ad must be set before this call, since its type name is read here.
    	i.putExtra("ad_type", Galvemex.ad.getType().toString());
    	context.startActivity(i);
	}
}
