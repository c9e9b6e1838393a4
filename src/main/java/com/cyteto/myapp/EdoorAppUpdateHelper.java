package com.cyteto.myapp;

/**
 * Updates go through the Play Store listing, so no in-app download is ever running: cancel has
 * nothing to stop.
 */
public final class EdoorAppUpdateHelper {

    private EdoorAppUpdateHelper() {}

    public static void cancel() {
    }
}
