package com;

/** Stand-in for the call site where an ad is asked for; it only counts the requests, no ad loads. */
public class PinkiePie {

    public static int requests = 0;

    public static void DianePie() {
        requests++;
    }
}
