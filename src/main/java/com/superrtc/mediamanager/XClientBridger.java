/*
 * Declares the callback through which report code logs a leveled, tagged message.
 */
package com.superrtc.mediamanager;

public class XClientBridger {
    /**
     * Logger of the report classes: level is a ReportSerializer.LogLevel ordinal.
     */
    public interface Logger {
        void log(int level, String tag, String message);
    }
}
