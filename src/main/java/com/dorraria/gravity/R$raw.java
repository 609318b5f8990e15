package com.dorraria.gravity;

/**
 * No raw resources are declared in this class.
 */
public final class R$raw {
}
