package com.dorraria.gravity;

/**
 * Non-final statics are not compile-time constants, so callers read them at runtime.
 */
public final class R$id {

    public static int viewIdA = 2131361904;
    public static int viewIdB = 2131361905;
    public static int viewIdC = 2131361906;
    public static int viewIdD = 2131362410;
    public static int viewIdE = 2131362411;
    public static int viewIdF = 2131362434;
}
