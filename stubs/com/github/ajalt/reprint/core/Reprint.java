package com.github.ajalt.reprint.core;

/** Stand-in for the fingerprint library; there is no sensor here. */
public class Reprint {

    /** Cancels a fingerprint scan; none runs here. */
    public static void cancelAuthentication() {
    }
}
