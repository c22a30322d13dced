package com.adsplatform;

/**
 * Stand-in, in stubs/, for an ad service that is not rebuilt. It shows no ad: it only counts and
 * prints each request to show one.
 */
public class AdsPlatform {
    public static int interstitialRequests;

    public static void showInterstitial() {
        interstitialRequests++;
        System.out.println("AdsPlatform stand-in: interstitial requested (" + interstitialRequests + ")");
    }
}
