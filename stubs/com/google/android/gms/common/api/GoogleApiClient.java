/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the app
 * only declares a field of this type and never uses it, so the type has no members.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
