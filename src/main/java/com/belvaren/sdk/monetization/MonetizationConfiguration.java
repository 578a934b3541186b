/*
 * Holds process-wide static switches that the rest of the SDK reads. unitTestMode stops
 * Monetization and MonetizationInitializer from starting the HTTP synchronizer. marketUnavailable
 * is volatile, so a change made on another thread becomes visible to isPaymentMethodAvailable,
 * which then hides Google in-app. The remaining settings are plain private fields behind setters
 * and getters.
 */
package com.belvaren.sdk.monetization;

/**
 * Developer-made settings
 */
public class MonetizationConfiguration {
    public static boolean unitTestMode = false;
    public static volatile boolean marketUnavailable = false;

    private static boolean testApplicationServerEnabled = false;
    private static boolean emulationModeEnabled = false;
    private static String serverHost = null;

    /**
     * enables test application server
     */
    public static void enableTestApplicationServer(boolean value) {
        testApplicationServerEnabled = value;
    }

    public static boolean isTestApplicationServerEnabled() {
        return testApplicationServerEnabled;
    }

    public static void setEmulationMode(boolean value) {
        emulationModeEnabled = value;
    }

    public static boolean isEmulationModeEnabled() {
        return emulationModeEnabled;
    }

    /**
     * points the SDK at another monetization server, such as "http://127.0.0.1:8080"; null restores the default
     */
    public static void setServerHost(String value) {
        serverHost = value;
    }

    public static String getServerHost() {
        return serverHost;
    }

}
