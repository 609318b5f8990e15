package com.dorraria.gravity;

/**
 * No integer resources are declared in this class.
 */
public final class R$integer {
}
