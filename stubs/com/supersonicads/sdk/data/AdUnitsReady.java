// Stand-in for the Supersonic SDK's AdUnitsReady.
package com.supersonicads.sdk.data;

public class AdUnitsReady {
}
