package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum which contains the types of the dash styles.
 *
 *
 *
 */
public enum DashStyleType {

    SOLID,
    SHORTDASH,
    SHORTDOT,
    SHORTDASHDOT,
    SHORTDASHDOTDOT,
    DOT,
    DASH,
    LONGDASH,
    DASHDOT,
    LONGDASHDOT,
    LONGDASHDOTDOT;

    /**
     * Serialized in lower case with no separators, e.g. LONGDASHDOT is written as "longdashdot".
     */
    @JsonValue
    public String value() {
        return toString().toLowerCase();
    }
}
