// STAND-IN for com.google.android.gms:play-services-base (Google Play services is not on this
// machine). Only the members the app uses.
package com.google.android.gms.common.api;

/**
 * Stand-in token naming a Play services API for GoogleApiClient.Builder.addApi.
 */
public final class Api {
}
