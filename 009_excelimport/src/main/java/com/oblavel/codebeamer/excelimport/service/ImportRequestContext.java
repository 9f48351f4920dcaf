/*
 * Carries the caller's choice of sheet name and whether hidden columns are loaded;
 * ExcelLoader.load(File) reads both.
 */
package com.oblavel.codebeamer.excelimport.service;

public class ImportRequestContext {

    private String selectedImportDataPart;

    private boolean isLoadHiddenCols;

    public String getSelectedImportDataPart() {
        return selectedImportDataPart;
    }

    public void setSelectedImportDataPart(String selectedImportDataPart) {
        this.selectedImportDataPart = selectedImportDataPart;
    }

    public boolean isLoadHiddenCols() {
        return isLoadHiddenCols;
    }

    public void setLoadHiddenCols(boolean loadHiddenCols) {
        isLoadHiddenCols = loadHiddenCols;
    }
}
