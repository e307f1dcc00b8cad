package com.google.ads.mediation;

/**
 * Stand-in for the AdMob mediation SDK's ad request, which the SDK hands to a custom event.
 */
public class MediationAdRequest {
}
