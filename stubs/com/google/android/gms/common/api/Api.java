// Stand-in for Google Play services fused location (com.google.android.gms.common / .location): the
// real client needs the Google Play services app, so this one connects at once and takes its fixes
// from the device's android.location.LocationManager.
package com.google.android.gms.common.api;

public final class Api {
}
