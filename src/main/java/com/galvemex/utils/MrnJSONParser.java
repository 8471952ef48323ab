/*
 * Reads typed values from org.json objects, falling back to a default when a key is absent. Also
 * converts between reward JSON and GalvemexReward objects. Every reader first calls
 * checkEmptyJson, so a null object or an empty key throws JSONException instead of returning a
 * default.
 */
package com.galvemex.utils;

import com.selvanor.mrn.GalvemexReward;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MrnJSONParser {
    private final static boolean D = true;
    
    public static String getJSONValue(JSONObject jObject, String sValue) 
            throws JSONException {
    	checkEmptyJson(jObject, sValue);
    	// A present value that is not a string is coerced by getString; for example, the number 5
    	// comes back as 5 in text form.
    	return (jObject.has(sValue)) ? jObject.getString(sValue) : "";
    }
    
    public static JSONArray getJSONArray(JSONObject jObject, String sValue) 
            throws JSONException {
    	checkEmptyJson(jObject, sValue);
    	return (jObject.has(sValue)) ? jObject.getJSONArray(sValue) : new JSONArray();
    }
    
    public static JSONObject getJSONObject(JSONObject jObject, String sValue) 
            throws JSONException {
        checkEmptyJson(jObject, sValue);
        return (jObject.has(sValue)) ? jObject.getJSONObject(sValue) : null;
    }
    
    public static boolean getJSONBoolean(JSONObject jObject, String sValue) 
            throws JSONException {        
        checkEmptyJson(jObject, sValue);
        // Present values follow org.json's coercion rules, so a value of the wrong type throws
        // JSONException rather than falling back to the default.
        return (jObject.has(sValue)) ? jObject.getBoolean(sValue) : false;
    }
    
    public static Integer getJSONInteger(JSONObject jObject, String sValue) 
            throws JSONException {
        checkEmptyJson(jObject, sValue);
        // An absent key gives 0, which is autoboxed into the Integer return.
        return (jObject.has(sValue)) ? jObject.getInt(sValue) : 0;
    }
    
    public static GalvemexReward convertJSONToMrnReward(JSONObject jObject) throws JSONException {
    	// The key results is not empty, so this check only rejects a null object.
    	checkEmptyJson(jObject, "results");
    	
    	try {
	    	// id and amount default to 0 when absent. Any failure, including one from the
	    	// constructor, is rethrown as JSONException with the original message.
	    	GalvemexReward reward = new GalvemexReward(
	    			getJSONInteger(jObject, "id"),
	    			getJSONInteger(jObject, "amount"));
	    	
	    	return reward;
    	} catch (Exception e) {
    		throw new JSONException("Unable to convert to MrnReward object: " + e.getMessage());
    	}
    }
    
    /**
     * Output order follows the set's iterator. A null set throws inside the try and is rethrown as
     * JSONException.
     */
    public static JSONArray convertMrnRewardSetToJSONArray(Set<GalvemexReward> rewards) throws JSONException {
    	try {
	    	JSONArray rewardsArray = new JSONArray();
	    	if (rewards.isEmpty()) return rewardsArray;
	    	
	    	Iterator<GalvemexReward> itr = rewards.iterator();
			while (itr.hasNext()) {
				GalvemexReward reward = itr.next();
	    		JSONObject rewardObj = new JSONObject();
	    		
	    		// Field names are mapped for the server: id becomes transactionId and amount
	    		// becomes virtualCurrency.
	    		rewardObj.put("transactionId", reward.getId());
	    		rewardObj.put("virtualCurrency", reward.getAmount());
	    		rewardObj.put("status", reward.getStatus());
	    		
	    		rewardsArray.put(rewardObj);
			}
	    	
	    	return rewardsArray;
    	} catch (Exception e) {
    		throw new JSONException("Unable to convert from MrnReward Set to JSONArray: " + e.getMessage());
    	}
    }
    
    private static void checkEmptyJson(JSONObject jObject, String sValue) 
    		throws JSONException {
    	// A null key throws NullPointerException here instead of JSONException.
    	if (jObject == null || sValue.equals(""))
    		throw new JSONException("Empty JSON or key");
    }
}
