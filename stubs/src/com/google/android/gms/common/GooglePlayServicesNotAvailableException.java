/*
 * Stand-in for Google Play services' exception of the same name (stubs/, see README); nothing
 * in the stand-in throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
