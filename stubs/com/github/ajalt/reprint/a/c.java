package com.github.ajalt.reprint.a;

/** Stand-in for the fingerprint library, under the short name the app calls; there is no sensor here. */
public class c {

    /** Cancels a fingerprint scan; none runs here. */
    public static void c() {
    }
}
