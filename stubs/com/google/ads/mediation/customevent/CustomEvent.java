package com.google.ads.mediation.customevent;

/**
 * Stand-in for the AdMob mediation SDK's custom event type.
 */
public interface CustomEvent {
    void destroy();
}
