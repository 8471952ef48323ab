/*
 * Holds the SDK's shared constants: the version, log tag and debug switch, preference file and key
 * names, service paths, JSON field names for outgoing and incoming messages, ad type labels and
 * the offer-wall page size. MrnManager gates its logging on D and MRN_LOG, opens MRN_PREFERENCES
 * in private mode and stores the app key and secret there under P_APP_KEY and P_SECRET. AppEvent
 * writes the same "name" and "timestamp" keys listed here. The static final values are
 * compile-time constants inlined into callers; only URL_SERVICE is non-final and can be reassigned
 * at run time.
 */
package com.selvanor.mrn;

/**
 * The Class MrnConstant.
 */
public class MrnConstant {

	/**
	 * String values of Versions.
	 */
    public static final String SDK_VERSION = "1.0.1";

    /*
     * Logging.
     */
    public static final String MRN_LOG = "Hook";
    /**
     * Because this is a compile-time true, MrnManager's copy makes its if(D) Log.d calls always
     * run; changing it only takes effect in callers once they are recompiled, since the value is
     * inlined.
     */
    public static final boolean D = true;
    
    /*
     * Shared Preferences
     */
    public static final String MRN_PREFERENCES = "mrn_preferences";
    /**
     * A file name separate from MRN_PREFERENCES, so keys stored in it never collide with the app
     * key and secret.
     */
    public static final String MRN_DATA_PREFERENCES = "mrn_data_preferences";
    
    
    /*
     * Global Parameters
     */
    public static final String P_APP_KEY = "p_app_key"; 
    public static final String P_INSTALL_KEY = "p_install_key"; 
    public static final String P_IS_FIRST_LAUNCH = "p_is_first_launch"; 
    public static final String P_LAST_SESSION_TS = "p_last_session_ts"; 
    public static final String P_INSTALL_REFERRER = "p_installReferrer"; 
    /**
     * MrnManager puts this beside P_APP_KEY and calls commit() after each put, so both values are
     * written synchronously before activation continues.
     */
    public static final String P_SECRET = "p_secret";
    
    /*
     * Base Url expects to be overridden before use..
     */
    public static String URL_SERVICE = "https://partners.sdk.example:8082/service";

    /*
     * Sub urls that are used in the SDK.
     */
    public static final String URL_OFFERWALL = "/install/ow/";
    public static final String URL_OFFER_DETAILS = "/testapp/owd/";
    public static final String URL_TRACKINSTALL = "/install/trackinstall";
    public static final String URL_DATAPROC = "/dataproc";
    /**
     * The trailing slash, as in URL_OFFERWALL and URL_OFFER_DETAILS, means whatever is appended
     * next starts a new path segment.
     */
    public static final String URL_CAMPAIGN_INFO = "/testapp/campaigninfo/";
    
    // Virtual Currency Reward Server Side SDK APIs 
    public static final String URL_REWARD_MNGR = "/install/registerreward";
    public static final String URL_CHECK_REWARD_MNGR = "/install/checkreward";
    public static final String URL_COMPLETE_REWARD_MNGR = "/install/cr";
    
    /*
     * Json tags
     * Uplink json tags  
     */
    public static final String UP_INSTALL_KEY = "installKey";    
    public static final String UP_LOCATION = "location";

    /*
     * Json tags
     * Uplink json tags related to app. general information   
     */
    public static final String J_APP = "app";
    public static final String J_APP_NAME = "name";
    public static final String J_APP_PKG_NAME = "packageName";
    public static final String J_APP_VERSION = "version";

    /*
     * Json tags
     * Uplink json tags related to device information
     */
    public static final String J_SDK_VERSION = "sdkVersion";
    public static final String J_API_LEVEL = "apiLevel";
    public static final String J_OS_TYPE = "osType";
    public static final String J_OS_VRESION = "osVersion";
    public static final String J_ISO_COUNTRY_CODE = "isoCountryCode";
    public static final String J_OPERATOR_CODE = "operatorCode";
    public static final String J_ADVERTISING_ID = "advertisingId";
    public static final String J_APPLE_IFA = "appleIfa";
    public static final String J_ANDROID_ID = "androidId";
    public static final String J_MAC = "mac";
    public static final String J_IP_ADDRESS = "ipAddress";
    public static final String J_LAT = "lat";
    public static final String J_PHONE = "phone";
    
    
    /*
     * Json tags
     * Permission information
     */
    public static final String J_INTERNET = "permissionInternet";
    public static final String J_NETWORK_STATE = "permissionAccessNetworkState";
    public static final String J_WIFI_STATE = "permissionAccessWifiState";
    public static final String J_COARSE_LOCATION = "permissionAccessCorseLocation";
    public static final String J_FINE_LOCATION = "permissionAccessFineLocation";
    public static final String J_READ_CONTACT = "permissionReadContacts";
    public static final String J_SEND_SMS = "permissionSendSms";
    
    /*
     * Json tags
     * Hardware information.
     */
    public static final String J_HW_BRAND = "hwBrand";
    public static final String J_HW_DEVICE = "hwDevice";
    public static final String J_HW_MENUFACTURER = "hwManufacturer";
    public static final String J_HW_MODEL = "hwModel";
    public static final String J_HW_PRODUCT = "hwProduct";
    
    /**
     * Same value as J_APP_NAME and the key AppEvent stores the event type's enum name under, for
     * example "CLICK" for AppEventType.CLICK.
     */
    public static final String J_NAME = "name";
    
    
    /*
     * Json tags.
     * Install tracking values
     */
    public static final String J_APP_EVENTS = "appEvents"; 
    /**
     * Matches the key AppEvent fills with System.currentTimeMillis(), in milliseconds since the
     * epoch.
     */
    public static final String J_TIMESTAMP = "timestamp";
    public static final String J_IODIN1 = "odin1";
    public static final String J_TAPJOY_UDID = "tapjoyUdid";
    public static final String J_MRN_BROADCAST_RECEIVER = "mrnBroadcastReceiver";
    public static final String J_INSTALLED_APPS = "installedApps";
    /**
     * Same value as UP_INSTALL_KEY, so either constant names the same JSON field.
     */
    public static final String J_INSTALL_KEY = "installKey";
    public static final String J_INSTALL_REFERRER = "installReferrer";
    public static final String J_SDK_INTEGRATION_INFO = "sdkIntegrationInfo";
    
    
    /*
     * Json tags
     * Downlink json tags
     */
    public static final String J_STATUS = "status";
    public static final String J_TRANS_ID = "id";
    public static final String J_TYPE = "type";
    public static final String J_RESULTS = "results";
    public static final String J_VIRTUAL_CURRENCY = "amount";
    
    /*
     * Ad types done through webview.
     */
    public static final String AD_INTERSTITIAL = "Interstitial"; 
    public static final String AD_OFFER_WALL   = "OfferWall"; 
    /**
     * Intent extra key: openOfferWall puts AD_OFFER_WALL under it when starting MrnWebView, so the
     * same key is needed to read the ad type back.
     */
    public static final String AD_TYPE = "ad_type";
    
    
    /*
     * Number of offers to fetch.
     */
    public static final int OFFERWAL_FETCH_SIZE = 10;
	

	
}
