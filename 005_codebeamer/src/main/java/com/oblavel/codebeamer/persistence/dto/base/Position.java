/*
 * Three placement choices: before, after, or as a child.
 */
package com.oblavel.codebeamer.persistence.dto.base;

public enum Position {
    Before,
    After,
    Child
}
