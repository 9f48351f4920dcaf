/*
 * Two license kinds with display names, plus other(), which returns the opposite kind.
 */
package com.oblavel.codebeamer.persistence.dto.base;

public enum LicenseKind {

    NAMED,
    FLOATING;

    @Override
    public String toString() {
        return this == NAMED ? "Named" : "Floating";
    }

    public LicenseKind other() {
        return this == NAMED ? FLOATING : NAMED;
    }
}
