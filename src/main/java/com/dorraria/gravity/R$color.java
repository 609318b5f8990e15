package com.dorraria.gravity;

/**
 * No color resources are declared in this class.
 */
public final class R$color {
}
