/*
 * Stand-in for React Native: the version of React Native this stand-in stands for.
 */
package com.facebook.react.modules.systeminfo;

import java.util.Map;

public class ReactNativeVersion {
    public static final Map<String, Object> VERSION = Map.of("major", 0, "minor", 79, "patch", 0);
}
