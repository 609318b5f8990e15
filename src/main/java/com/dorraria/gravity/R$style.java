package com.dorraria.gravity;

public final class R$style {
    /**
     * Non-final static, so its value is read at runtime, not inlined.
     */
    public static int styleA = 2132017444;
}
