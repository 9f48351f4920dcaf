/*
 * Choices for presenting results: chart only, table only, or both.
 */
package com.oblavel.codebeamer.wiki.plugins.command.enums;

public enum DisplayType {

    CHART,

    TABLE,

    BOTH;

}
