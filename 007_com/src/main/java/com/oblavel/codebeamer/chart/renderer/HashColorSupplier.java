package com.oblavel.codebeamer.chart.renderer;

import java.awt.Color;

/**
 * Supplies an opaque color computed from the hash code of an object, so the same object always gets the same color.
 */
public class HashColorSupplier {

	public Color getColor(Object object) {
		int hash = object != null ? object.hashCode() : 0;
		// spread the bits, so that near hash codes (like subsequent ids) give distinct colors
		hash ^= (hash >>> 16);
		hash *= 0x45d9f3b;
		hash ^= (hash >>> 16);
		// Keeps the low 24 bits as RGB; this Color constructor sets alpha 255. A null object
		// hashes to 0, which stays 0, so it gets black.
		return new Color(hash & 0xFFFFFF);
	}
}
