package com.dorraria.gravity;

/**
 * No string resources are declared in this class.
 */
public final class R$string {
}
