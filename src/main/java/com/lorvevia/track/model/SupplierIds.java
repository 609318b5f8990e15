/*
 * A public, mutable holder for the oaid, vaid and aaid identifiers.
 */
package com.lorvevia.track.model;

/**
 * 设备标识
 */
public class SupplierIds {
    public String oaid;
    public String vaid;
    public String aaid;
}
