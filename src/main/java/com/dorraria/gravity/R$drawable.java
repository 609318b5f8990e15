package com.dorraria.gravity;

/**
 * No drawable resources are declared in this class.
 */
public final class R$drawable {
}
