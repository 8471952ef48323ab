/*
 * Sends Basic-authenticated HTTP requests with the Apache client and turns each reply into an
 * MrnResponse holding a status code, a message and, for JSON replies, the parsed object. doPost
 * appends its url to MrnConstant.URL_SERVICE and sends a JSON body. doGet uses its url as given
 * and parses the reply according to which path the url contains. Each call builds a new client
 * with the same timeouts and runs synchronously on the calling thread. Transport and parse errors
 * propagate to the caller.
 */
package com.galvemex.utils;

import android.util.Base64;
import android.util.Log;

import com.selvanor.mrn.MrnConstant;
import com.selvanor.mrn.MrnException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MrnHttpHelper {
	/**
	 * When true, the URL, the app key, the request body, the HTTP status and the raw response are
	 * all written to the debug log.
	 */
	private static final boolean D = true;
    private static final String P_STATUS = "status";
    private static final String P_DESCRIPTION = "desc";
    /**
     * Milliseconds: 100 seconds to connect, and 200 seconds of socket inactivity before a read
     * fails.
     */
    private static final int timeoutConnection = 100000;
    private static final int timeoutSocket = 200000;
    
    /**
     * code stays at its default 0 and json stays null unless a 200 reply is parsed; isSuccess
     * compares the code with MrnException.E_SUCCESS.
     */
    public static class MrnResponse {
    	private int code;
    	private String message;
    	private JSONObject json;
    	
    	public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public boolean isSuccess() {
			return code == MrnException.E_SUCCESS;
    	}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public JSONObject getJson() {
			return json;
		}
		public void setJson(JSONObject json) {
			this.json = json;
		}
    }
    
    public static MrnResponse doPost(String appKey, String secret, String url, JSONObject reqJSON) throws ClientProtocolException, IOException, JSONException {
    	MrnResponse result = new MrnResponse();
    	BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params,timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
    	HttpClient mHttpClient = new DefaultHttpClient(params);
        HttpPost	mHttpPost = new HttpPost(MrnConstant.URL_SERVICE+url);
        if (D) Log.d("Hook", mHttpPost.getURI().toString());
		
		//base64-encode the app key and secret
		String base64EncodedCredentials = Base64.encodeToString((appKey + ":" + secret).getBytes(), Base64.NO_WRAP);
	    
	    mHttpPost.setHeader("Authorization", "Basic "+ base64EncodedCredentials);
	    
	    StringEntity entity = new StringEntity(reqJSON.toString());
	    entity.setContentType("application/json");
	    mHttpPost.setEntity(entity);
	    
	    if (D) Log.d("Hook", appKey);
	    if (D) Log.d("Hook", "doPost: sending --> " + reqJSON.toString());
	    
        HttpResponse    mHttpResponse = mHttpClient.execute(mHttpPost);
        if (D) Log.d("Hook", String.valueOf(mHttpResponse.getStatusLine().getStatusCode()));
        // Only status 200 is parsed. Any other status leaves code 0 and json null, and puts the
        // reason phrase in message.
        if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
        	
        	String tempResp = new String(EntityUtils.toByteArray(mHttpResponse.getEntity()));
        	
        	if (D) Log.d("Hook", tempResp);
        	// A 200 body that is not a JSON object throws JSONException to the caller, and no
        	// MrnResponse is returned.
        	JSONObject json = new JSONObject(tempResp);
        	result.setJson(json);
        	// A missing or null status field gives code -1; a missing or null desc gives a null
        	// message.
        	result.setCode(json.isNull(P_STATUS) ? -1 : json.getInt(P_STATUS));
        	result.setMessage(json.isNull(P_DESCRIPTION) ? null : json.getString(P_DESCRIPTION));
        } else {
        	result.setMessage(mHttpResponse.getStatusLine().getReasonPhrase());
        }
        return result;
    }

    public static MrnResponse doGet(String appKey, String secret, String url) throws ClientProtocolException, IOException, JSONException {
    	MrnResponse result = new MrnResponse();
    	BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params,timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
    	HttpClient mHttpClient = new DefaultHttpClient(params);
        // Unlike doPost, the url is not prefixed with MrnConstant.URL_SERVICE, so callers must
        // pass a full address.
        HttpGet	mHttpGet = new HttpGet(url);
        if (D) Log.d("Hook", mHttpGet.getURI().toString());
        
		//base64-encode the app key and secret
		String base64EncodedCredentials = Base64.encodeToString((appKey + ":" + secret).getBytes(), Base64.NO_WRAP);
	    
	    mHttpGet.setHeader("Authorization", "Basic "+ base64EncodedCredentials);
		    
	    if (D) Log.d("Hook", appKey);
	    if (D) Log.d("Hook", "doGet: sending --> " + "GET request");
	    	        
        HttpResponse    mHttpResponse = mHttpClient.execute(mHttpGet);
        if (D) Log.d("Hook", String.valueOf(mHttpResponse.getStatusLine().getStatusCode()));
        if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
        	String tempResp = new String(EntityUtils.toByteArray(mHttpResponse.getEntity()));
        	if (D) Log.d("Hook", tempResp);
        	
        	// Reward endpoints answer with a bare value, so it is wrapped as the value of results
        	// to form an object; for example, a body [ {...}, {...} ] becomes { results: [ ... ]
        	// }. The code is set to E_SUCCESS whatever the content.
        	if (url.contains("/install/registerreward")
    				|| url.contains("/install/checkreward")
					|| (url.contains("/install/cr"))) {
	        	JSONObject json = new JSONObject(String.format("{ '%s' : %s }", "results", tempResp));
	    	  	result.setJson(json);
	    	  	result.setCode(MrnException.E_SUCCESS);
	    	  	// When the body is a single JSON value, the wrapper's only key is results, so desc
	    	  	// is absent and the message is null.
	    	  	result.setMessage(json.isNull("desc") ? null : "Rewards: " + json.length());
        	} else if (url.contains("service/adserve/retrieveAd")) {
        		result.setMessage(tempResp);
        		result.setCode(MrnException.E_SUCCESS);
        	} else {
	        	// All other GET replies follow the same status and desc convention as doPost.
	        	JSONObject json = new JSONObject(tempResp);
	        	result.setJson(json);
	        	result.setCode(json.isNull(P_STATUS) ? -1 : json.getInt(P_STATUS));
	        	result.setMessage(json.isNull(P_DESCRIPTION) ? null : json.getString(P_DESCRIPTION));
        	}
        } else {
        	result.setMessage(mHttpResponse.getStatusLine().getReasonPhrase());
        }
        return result;
    }
    
}
