package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Plugin for file importers (CSV, font end spreadsheets, Excel, HTML tables..)
 * <p>implementation provide a way to build {@link IImportData} data from a {@link InputStream}
 * in some way: like parse Excel, CVS, Append HTML ap cell string values...
 * @see IImportData
 */
public interface ImportDataProvider<T extends IImportData> {

    /**
     * @param inputData the data to load
     * @param partName implementations should provide a way to select a "sub part" from data
     *                 like an Excel sheet, an HTML table or list, or a file in an archive..
     * @param importContext this can be tuned about the import settings (what it should load...)
     * @return the loaded import data
     * @throws IOException if the data can not be read
     */
    T load(InputStream inputData, String partName, ImportContext importContext) throws IOException;

    /**
     * Settings passed to a provider for a single load call. The fields are public and may be null.
     */
    public static class ImportContext {

        public String fileName;
        public ImportForm importForm;

        public ImportContext() {
        }

        public boolean isLoadHiddenCols() {
            // Without a form, hidden columns are not loaded.
            if( importForm == null ) {
                return false;
            }
            return importForm.isLoadHiddenCols();
        }
        
        public ImportContext(String fileName, ImportForm importForm) {
            this.fileName = fileName;
            this.importForm = importForm;
        }
    }

}
