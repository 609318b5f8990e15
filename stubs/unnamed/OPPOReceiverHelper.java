/*
 * Stand-in for the OPPO push receiver helper (part of the push service, which can't be had here): it
 * keeps that it was initialised.
 */
package unnamed;

public class OPPOReceiverHelper {
    private static boolean initialized;

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
