package com.google.ads;

/**
 * Stand-in for the ad SDK's ad request, which is an outside ad service not to be had here. It
 * carries nothing.
 */
public class AdRequest {
}
