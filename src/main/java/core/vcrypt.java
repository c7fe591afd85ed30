/*
 * Stores one application Context in a static field; it stays null until setAppContext is called,
 * and the last call wins.
 */
package core;

import android.content.Context;

/**
 * Holds the application Context that the app hands in. The audio sources read it for "/assets/"
 * paths when they are created.
 */
public class vcrypt {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
