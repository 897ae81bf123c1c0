package com.google.android.gms.common;

/**
 * Stand-in for Play services' exception: the services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
