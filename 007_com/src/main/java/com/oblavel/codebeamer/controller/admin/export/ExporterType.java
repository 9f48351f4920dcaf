/*
 * Names the two export output formats, Excel and PDF.
 */
package com.oblavel.codebeamer.controller.admin.export;

public enum ExporterType {
    EXCEL,
    PDF
}
