package com.dorraria.gravity;

/**
 * Non-final statics are not compile-time constants, so callers read them at runtime.
 */
public final class R$layout {
    public static int layoutA = 2131558428;
    public static int layoutB = 2131558429;
}
