package com.dorraria.gravity;

/**
 * No mipmap resources are declared in this class.
 */
public final class R$mipmap {
}
