/*
 * Enumerates the two activity kinds, reading and updating.
 */
package com.oblavel.codebeamer.wiki.plugins.command.enums;

public enum Activity {
    READ, UPDATE;
}
