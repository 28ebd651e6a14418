/*
 * Holds the names used for the alert event and the open-door service.
 */
package cn.aldevia.sdk.config;

public class PtpCons {

    public static final String EVENT_ALERT = "alert";

    public static final String SERVICE_OPEN_DOOR = "open";
}
