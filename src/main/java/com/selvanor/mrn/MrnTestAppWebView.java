package com.selvanor.mrn;

import android.content.Context;
import android.webkit.WebView;

import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.GalvemexLog;
import com.galvemex.utils.WebViewHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class MrnTestAppWebView is used
 * 1. Maintain  the list of events and maps it to the injected 
 * Javascript Handlers.<BR>
 * 2. When a particular event is fired the so assigned events are executed
 * 
 *
 */
public class MrnTestAppWebView extends WebView {
	
	private long selectedCampaignId = 0;

	private boolean destroyed = false;
	
	/**
	 * Keys are the event name plus "[" + 32-hex-digit MD5 + "]". Values are JavaScript handed to
	 * injectJavaScript.
	 */
	private  HashMap<String, String> events = new HashMap<String, String>();
	
	/**
	 * Instantiates a new mrn test app web view.
	 *
	 * @param context the context
	 */
	public MrnTestAppWebView(Context context) {
		super(context);
	}
	
	
	/**
	 * Checks if is destroyed.
	 *
	 * @return true, if is destroyed
	 */
	public boolean isDestroyed(){
		return destroyed;
	}

	@Override
	public void destroy() {
		destroyed = true;
		super.destroy();
	}
	
	/**
	 * Sets the campaign id.
	 *
	 * @param campaignId the new campaign id
	 */
	public void setCampaignId(long campaignId){
		selectedCampaignId  = campaignId;
	}
	
	/**
	 * Gets the campaign id.
	 *
	 * @return the campaign id
	 */
	public long getCampaignId(){
		return selectedCampaignId;
	}
	
	/**
	 * Adds the event listener. Add an event listener, so that the 
	 * onClick of one of the elements on this page can be captured by 
	 * activity.
	 * @param event the event
	 * @param funcName the func name
	 * @return true, if successful
	 */
	public boolean addEventListener(String event,String funcName){
		String key = "";
		try {
			// Every key uses the same hash while ADVERTISING_ID is unchanged. getBytes() uses the
			// platform default charset.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(GalvemexConstants.ADVERTISING_ID.getBytes());
			BigInteger bigInt = new BigInteger(1,digest);
			String hashtext = bigInt.toString(16);
			// BigInteger drops leading zeros, so pad to 32 hex digits; a digest starting with byte
			// 0x0a prints 31 digits and becomes "0a…".
			while(hashtext.length() < 32 ){
			  hashtext = "0"+hashtext;
			}
			key =  hashtext;
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the key stays "" and the entry becomes "event[]".
			GalvemexLog.e(e.getMessage());
		}
		
		/*
		 * Generate the key by concatenating the MD5 hash of the advertising id
		 */
		key = event+"["+key+"]";
		// The event is already registered; funcName is not compared, so the first function stays.
		if(events.containsKey(key)){
			return false;
		}else{
			events.put(key,funcName);
			return true;
		}
	}
	
	/**
	 * Removes the event listener..
	 *
	 * @param event the event
	 * @param funcName the func name
	 * @return true, if successful
	 */
	public boolean removeEventListener(String event, String funcName){
		String key = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(GalvemexConstants.ADVERTISING_ID.getBytes());
			BigInteger bigInt = new BigInteger(1,digest);
			String hashtext = bigInt.toString(16);
			while(hashtext.length() < 32 ){
			  hashtext = "0"+hashtext;
			}
			
			key = hashtext;
		} catch (NoSuchAlgorithmException e) {
			GalvemexLog.e(e.getMessage());
		}
		
		/*
		 * Generate the key by concatenating the MD5 hash of the advertising id
		 */
		key = event+"["+key+"]";
		// funcName is ignored; removal goes by event alone.
		if(!events.containsKey(key)){
			return false;
		}else{
			events.remove(key);
			return true;
		}
	}
	
	/**
	 * Fire event. Event will be fired if and only if the event list
	 * is having it's key
	 *
	 * @param eventName the event name
	 */
	public void fireEvent(String eventName){
		for (Map.Entry<String,String> entry : events.entrySet()) {
			// Only the listeners registered under this event name. HashMap iteration gives no
			// registration order.
			if( (entry.getKey()).startsWith(eventName + "[")){
				WebViewHelper.injectJavaScript(this, entry.getValue());
			}
		    
		}
	}

}
