/*
 * Plain holder of a call's ids and sending flag, all set directly by the caller; callType is
 * static, so every Call shares one value, read through the static getter.
 */
package call;

/**
 * The call as the stats log sees it. The caller sets each field.
 */
public class Call {
    public static String callType;
    public String preferredId;
    public String secondaryId;
    public String fallbackId;
    public boolean sending;

    public String getFallbackId() {
        return fallbackId;
    }

    /**
     * The call's communication type.
     */
    public static String getCallType() {
        return callType;
    }

    /**
     * True while the call sends media.
     */
    public boolean isSending() {
        return sending;
    }
}
