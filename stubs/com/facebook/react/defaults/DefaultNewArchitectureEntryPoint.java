/*
 * Stand-in for React Native: the new architecture's entry point; nothing loads it here.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
