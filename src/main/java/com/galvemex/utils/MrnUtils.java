/*
 * Gathers device, network, package and location facts on Android and packages them as JSON for the
 * SDK's server calls. getDeviceInfo builds the main profile from Build fields, telephony data,
 * GalvemexConstants values and, on request, the list of installed apps from getInstalledApps.
 * sendUserDeviceProfile posts that profile through MrnHttpHelper.doPost. The other helpers answer
 * separate yes/no or lookup questions. Most of them swallow exceptions and return a neutral value
 * such as false, null, an empty object or an empty string.
 */
package com.galvemex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvanor.mrn.MrnBroadcastReceiver;
import com.selvanor.mrn.MrnConstant;
import com.galvemex.mobile.GalvemexConstants;
import com.galvemex.mobile.GalvemexLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods
 *
 */
public class MrnUtils {
	private final static boolean D = false;
	
	/**
	 * Snapshot of one package's label, package name, version name and version code, filled only by
	 * getInstalledApps.
	 */
	public static class AppInfo {
		private String name = "";
		private String packageName = "";
		private String version = "";
		private int versionCode = 0;
		
		private void printLog() {
			Log.i("Hook", "Installed App: [" + name + "] - " + packageName + " - " + version + " - " + versionCode);
		}
	}
	
	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Counts a network that is still connecting as online, and returns false if getting or
	 * querying the manager throws.
	 */
	public static boolean isOnline(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			// Check for network connectivity
			NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
			if(netInfo != null && netInfo.isConnectedOrConnecting()) return true;
		
		} catch (Exception e) { }
		return false;
	}
	
	public static boolean isEmptyStr(String str) {
		return (str == null || str.length() == 0);
	}
	
	public static JSONObject getDeviceInfo(Context context) {
		return getDeviceInfo(context, false);
	}
	
	public static JSONObject getDeviceInfo(Context context, boolean getInstalledApps) {
		
		// Refreshes AdvertisingId's stored values and blocks on Google Play services; the profile
		// below takes its advertising fields from GalvemexConstants instead.
		AdvertisingId.init(context);
		
		String operatorCode = "";
		String isoCountryCode = "";
		String devicePhone = "";
		
		String brand = Build.BRAND;
		String manufacturer = Build.MANUFACTURER;
		String product = Build.PRODUCT;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		
		JSONObject deviceObj = new JSONObject();
		
		// Each telephony value falls back in steps. The operator tries the network, then the SIM.
		// The country tries the network, then the SIM, then the device locale; for example, an
		// en_US locale gives US when neither the network nor the SIM reports one.
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
	        operatorCode = tm.getNetworkOperator();
	        if (operatorCode == null || operatorCode.length() == 0) 
	        	operatorCode = tm.getSimOperator();
	        
	        isoCountryCode = tm.getNetworkCountryIso();
	        if (isoCountryCode == null || isoCountryCode.length() == 0) 
	        	isoCountryCode = tm.getSimCountryIso();
	        
	        if (isoCountryCode == null || isoCountryCode.length() == 0) 
	        	isoCountryCode = context.getResources().getConfiguration().locale.getCountry();
	    }
        
        // A JSONException while building entries ends the loop early and keeps the apps already
        // added.
        JSONArray installedAppsArr = new JSONArray();
        if (getInstalledApps) {
        	try {
        		// Passing false keeps out packages without a version name; system apps are left
        		// out either way.
        		ArrayList<AppInfo> installedApps = getInstalledApps(context, false);
        		
        		for (AppInfo app : installedApps) {
        			
        			JSONObject installedAppObj = new JSONObject();
        			try {
        				// Labels are URL-encoded as UTF-8, so My App becomes My+App. If encoding
        				// fails, the entry is still added, without a name key.
        				installedAppObj.put("name", URLEncoder.encode(app.name, "UTF-8"));
        			} catch (UnsupportedEncodingException e) {
        				Log.d("Hook", "Error encoding app name " + app.name + "; " + e.getMessage());
        			}
        			installedAppObj.put("packageName", app.packageName);
        			installedAppObj.put("version", app.version);
        			
        			installedAppsArr.put(installedAppObj);
        			
        		}

        	} catch (JSONException e) {
        		Log.e("Hook", e.toString());
        	}
        }
        
        // All fields share one try, so a JSONException stops at the failing key and the object is
        // returned with the keys put before it.
        try {
        	deviceObj.put("sdkVersion", MrnConstant.SDK_VERSION);
        	deviceObj.put("osType", "ANDROID");
			deviceObj.put("osVersion", Build.VERSION.RELEASE);
			deviceObj.put("apiLevel", Build.VERSION.SDK_INT);
			deviceObj.put("mac", GalvemexConstants.MAC_ADDRESS);
			deviceObj.put("androidId", GalvemexConstants.ANDROID_ID);
			deviceObj.put("odin1", GalvemexConstants.ANDROID_ID);
			deviceObj.put("advertisingId", GalvemexConstants.ADVERTISING_ID);
			deviceObj.put("lat", GalvemexConstants.LAT);
			deviceObj.put("phone", devicePhone);
			deviceObj.put("operatorCode", operatorCode);
			deviceObj.put("isoCountryCode", isoCountryCode);
			deviceObj.put("ipAddress", GalvemexConstants.IP_ADDRESS);
			deviceObj.put("hwBrand", brand);
			deviceObj.put("hwManufacturer", manufacturer);
			deviceObj.put("hwProduct", product);
			deviceObj.put("hwDevice", device);
			deviceObj.put("hwModel", model);
			// installedApps is added only when it was requested and at least one entry was built.
			if (getInstalledApps && installedAppsArr.length() > 0)
				deviceObj.put("installedApps", installedAppsArr);
        
        } catch (JSONException e) {
			GalvemexLog.e("Hook", e.toString());
		}
        
		return deviceObj;
	}
	
	/**
	 * 
	 * Attempts to get the last known location from the GPS and
	 * network providers. If successful, returns the more recent
	 * location. Returns null otherwise.
	 * 
	 */
	public static Location getLastKnownLocation(Context context) {
		
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		Location gpsLocation = null;
		try { 
			gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			// access appears to be disabled
		} catch (IllegalArgumentException e) {
			// device has no gps provider
		}
		
		Location networkLocation = null;
		try {
			networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
		} catch (SecurityException e) {
			// access appears to be disabled
			Log.d("Hook", "Failed to retrieve network location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
			// device has no network provider
			Log.d("Hook", "Failed to retrieve network location: device has no network provider.");
		}
		
		Location result = null;
		if (gpsLocation == null && networkLocation == null) {
			result = null;
		} else if (gpsLocation != null && networkLocation != null){
			// return the more up to date location
			if (gpsLocation.getTime() > networkLocation.getTime()) {
				result = gpsLocation;
			} else {
				result = networkLocation;
			}
		} else if (gpsLocation != null) {
			result = gpsLocation;
		} else {
			result = networkLocation;
		}
		
		return result;
	}
	
	public static boolean verifyAppKeyFormat(String appkey) {
		// Matches five word-character groups of 8-4-4-4-12 after trimming, as in
		// abcd1234-ab12-cd34-ef56-0123456789ab. \w also accepts underscores and letters beyond
		// hex, and a null key throws NullPointerException.
		String PATTERN =
				"^\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}$";
		    Pattern pattern = Pattern.compile(PATTERN);
		    Matcher matcher = pattern.matcher(appkey.trim());

		    return matcher.matches();
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Unlike isOnline, this catches no exceptions and tests isAvailable rather than
		    // connected or connecting.
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
		}
	
	public static boolean hasPermission(Context context, String perm) {
		try {
	        // Checks the permissions requested in this app's manifest by exact name, not whether
	        // they are granted at run time; any lookup failure yields false.
	        PackageInfo pkg = context.getPackageManager().getPackageInfo(
	                context.getPackageName(),
	                PackageManager.GET_PERMISSIONS);
	        String[] perms = pkg.requestedPermissions;
	        if (perms != null) {
	            for (String p:perms) {
	                if (p.equals(perm))
	                	return true; // has the permission
	            }
	        }
		} catch (Exception e) {  }
	      return false;
	   }
	
	public static boolean checkIfBroadcastReceiverIsRegisteredInManifest(Context appContext) {
		PackageManager pm = appContext.getPackageManager();
        boolean installed =false;
        try {
           // Returns the receiver's enabled attribute. If MrnBroadcastReceiver is not declared,
           // NameNotFoundException leaves the result false.
           ActivityInfo info = pm.getReceiverInfo(new ComponentName(appContext, MrnBroadcastReceiver.class), PackageManager.GET_RECEIVERS);
           installed = info.enabled;
       } catch (PackageManager.NameNotFoundException e) { }
        return installed;
	}
	
	public static JSONObject getSdkIntegrationInfo(Context appContext) {
		JSONObject info = new JSONObject();
		// Each put has its own try, so one failed key does not drop the others.
		try {
			info.put("mrnBroadcastReceiver", checkIfBroadcastReceiverIsRegisteredInManifest(appContext));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionInternet", hasPermission(appContext, "android.permission.INTERNET"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionAccessCorseLocation", hasPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionAccessFineLocation", hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionSendSms", hasPermission(appContext, "android.permission.SEND_SMS"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionReadContacts", hasPermission(appContext, "android.permission.READ_CONTACTS"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionAccessNetworkState", hasPermission(appContext, "android.permission.ACCESS_NETWORK_STATE"));
		} catch (JSONException e) { }
		
		try {
			info.put("permissionAccessWifiState", hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE"));
		} catch (JSONException e) { }
		
		return info;
	}
	
	public static JSONObject convertStr2Json(String jsonString) {
		// Invalid JSON gives an empty object rather than null, so callers cannot tell bad input
		// from an empty reply.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = new JSONObject(jsonString);
		} catch (JSONException e) { }
		
		return jsonObj;
	}
	
	public static ArrayList<MrnUtils.AppInfo> getInstalledApps(Context context, boolean getSysPackages) {
		ArrayList<MrnUtils.AppInfo> apps = new ArrayList<MrnUtils.AppInfo>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// getSysPackages only lifts the null-versionName filter. FLAG_SYSTEM is bit 0, so the
			// test below skips every system app whatever the flag says.
			if ((!getSysPackages) && (p.versionName == null)) {
				continue ;
			}
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				continue ;
			}
			  
			MrnUtils.AppInfo newInfo = new MrnUtils.AppInfo();
			// loadLabel queries the package manager for each app, so this loop's cost grows with
			// the number of installed packages.
			newInfo.name = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
			newInfo.packageName = p.packageName;
			newInfo.version = p.versionName;
			newInfo.versionCode = p.versionCode;
			apps.add(newInfo);
		}
		return apps; 
	}
	
	public static void sendUserDeviceProfile(Context context, String appKey, String secret) {
		// send device data
	   	try {
			// Sends the profile without installed apps. doPost adds MrnConstant.URL_SERVICE in
			// front of the relative path, the call blocks on the network, and the response is
			// discarded.
			JSONObject jsonObj = MrnUtils.getDeviceInfo(context);
			String url = "/dataproc/userprofile/update/";
			
			MrnHttpHelper.doPost(appKey, secret, url, jsonObj);
	        
		} catch (ClientProtocolException e) {
			Log.e("Hook", e.toString());
		} catch (IOException e) {
			Log.e("Hook", e.toString());
		} catch (JSONException e) {
			Log.e("Hook", e.toString());
		} 
	}
	
	/**
	 * Get IP address from first non-localhost interface
	 * 
	 * @param useIPv4
	 *            true=return ipv4, false=return ipv6
	 * @return address or empty string
	 */
	public static String getIPAddress(boolean useIPv4) {
		// Returns the first match in interface enumeration order; a null enumeration or any other
		// exception falls through to the empty string.
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// A colon in the text form marks an IPv6 address.
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// The zone suffix is dropped and the result is upper-cased; for
								// example, fe80::1%wlan0 becomes FE80::1.
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								return delim < 0 ? sAddr.toUpperCase()
										: sAddr.substring(0, delim)
												.toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} // eat exceptions
		return "";
	}
	
}
