/*
 * Stand-in for Google Play services' exception of that name (see AdvertisingIdClient). Not part of
 * the SDK.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
