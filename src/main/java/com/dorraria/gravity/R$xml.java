package com.dorraria.gravity;

/**
 * No xml resources are declared in this class.
 */
public final class R$xml {
}
