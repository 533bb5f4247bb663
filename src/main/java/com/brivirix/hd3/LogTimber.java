/*
 * Wraps android.util.Log behind a fixed tag so that calls read as tag(...).v(...).
 */
package com.brivirix.hd3;

import android.util.Log;

/**
 * Tagged logging through android.util.Log, in the calling style of Timber (Timber itself is
 * served only as an AAR).
 */
public final class LogTimber {
    private final String tag;

    private LogTimber(String tag) {
        this.tag = tag;
    }

    /**
     * Every call creates a new instance; nothing is cached per tag.
     */
    public static LogTimber tag(String tag) {
        return new LogTimber(tag);
    }

    /** Logs the message and the throwable at verbose level. */
    public void v(String message, Throwable t) {
        Log.v(tag, message, t);
    }
}
