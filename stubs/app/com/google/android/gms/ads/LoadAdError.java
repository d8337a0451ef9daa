// Stand-in for the Google Mobile Ads SDK, which no machine here can reach: called members only.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
