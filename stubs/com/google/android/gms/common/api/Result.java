// Stand-in for Google Play services' api Result.
package com.google.android.gms.common.api;

public interface Result {
}
