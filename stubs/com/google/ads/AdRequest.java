// Stand-in for the ad service: an ad request. It carries nothing, as nothing is fetched.
package com.google.ads;

public class AdRequest {
}
