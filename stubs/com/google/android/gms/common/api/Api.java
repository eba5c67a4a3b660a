/* Stand-in for Google Play services' API key (a sign-in service, not rebuilt; not served here). */
package com.google.android.gms.common.api;

public final class Api<O> {
}
