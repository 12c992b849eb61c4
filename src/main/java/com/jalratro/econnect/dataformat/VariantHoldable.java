package com.jalratro.econnect.dataformat;

/**
 * Marker interface for holding VariantHolder<?> object
 */
public interface VariantHoldable {
}
