/*
 * Reads a CSV stream into ImportTableData, a table of rows where each row is a list of strings.
 * The charset, an optional delimiter and the parser kind are set through fluent setters before
 * load is called. The Excel-style parser is the default and UTF-8 the default charset. Static
 * helpers give the separators and charsets a form can offer, as label and value PropertyValue
 * pairs.
 */
package com.oblavel.codebeamer.flow.form;

import com.Ostermiller.util.CSVParse;
import com.Ostermiller.util.CSVParser;
import com.Ostermiller.util.ExcelCSVParser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.flow.importer.dataproviders.ImportTableData;
import com.oblavel.codebeamer.struts.UploadFileForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.PropertyValue;

/**
 * Serializable so a configured loader can be kept with the import state; each load call builds its
 * own reader and parser.
 */
public class CSVLoader implements ImportDataProvider<ImportTableData>, Serializable {

    /** The field separator to be used. If null the parser's default delimiter is kept. */
    private Character fieldSeparator = null;

    /** The character set name being used. Default is UTF-8 */
    private String charsetName = "UTF-8";

    /** If true uses ExcelCSVParser else CSVParser */
    private boolean excelCSVMode = true;

    public Character getFieldSeparator() {
        return fieldSeparator;
    }

    public CSVLoader setFieldSeparator(Character fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
        return this;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public CSVLoader setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    public boolean isExcelCSVMode() {
        return excelCSVMode;
    }

    /**
     * Returns the interface type, so a chain continued after this call sees only
     * ImportDataProvider methods.
     */
    public ImportDataProvider setExcelCSVMode(boolean excelCSVMode) {
        this.excelCSVMode = excelCSVMode;
        return this;
    }

    /**
     * An unknown charsetName makes InputStreamReader throw UnsupportedEncodingException, an
     * IOException. The stream is read fully but not closed here.
     */
    @Override
    public ImportTableData load(InputStream input, String part, ImportContext importContext) throws IOException {
        // create a buffered reader for the CSV parser
        Reader reader = new BufferedReader(new InputStreamReader(input, charsetName));

        // Stays the empty list when the parser yields null, so the result is never built on a null
        // table.
        List<List<String>> data = Collections.EMPTY_LIST;

        CSVParse csvParse = null;

        if (excelCSVMode) {
            csvParse = new ExcelCSVParser(reader);
        } else {
            csvParse = new CSVParser(reader);
        }

        Character fieldSep = getFieldSeparator();
        // With no separator set, the delimiter chosen by the parser kind stays in place.
        if (fieldSep != null) {
            csvParse.changeDelimiter(fieldSep);
        }

        // and the CSV parser parses the whole thing
        String[][] dataArr = csvParse.getAllValues();

        if (dataArr != null) {
            // Each row array is copied into its own mutable ArrayList, keeping the parser's row
            // order and per-row lengths.
            data = new ArrayList<>(dataArr.length);

            for (String[] row : dataArr) {
                data.add(Lists.newArrayList(row));
            }
        }

        return new ImportTableData<>(data);
    }

    @Override
    public String toString() {
        // Prints all three settings through reflection, which the save code's log message relies
        // on when the form includes a loader.
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Kept out of JSON output because it is derived, static data.
     */
    @JsonIgnore
    public List<PropertyValue> getFieldSeparators() {
        return getAllFieldSeparators();
    }

    public static List<PropertyValue> getAllFieldSeparators() {
        List<PropertyValue> fieldSeparators = new ArrayList<>();

        // The tab is labelled "<TAB>" because the character itself would not be visible in a
        // selection list.
        fieldSeparators.add(new PropertyValue("<TAB>", "\t"));
        fieldSeparators.add(new PropertyValue(",", ","));
        fieldSeparators.add(new PropertyValue(";", ";"));
        fieldSeparators.add(new PropertyValue("#", "#"));

        return fieldSeparators;
    }

    @JsonIgnore
    public List<PropertyValue> getCharacterSets() {
        return getAllCharacterSets();
    }

    /**
     * Order follows the iteration order of UploadFileForm.CHARSET_NAMES; each entry's key becomes
     * the label and its value the value.
     */
    public static List<PropertyValue> getAllCharacterSets() {
        List<PropertyValue> charsets = new ArrayList<>();

        for (Map.Entry<String, String> entry : UploadFileForm.CHARSET_NAMES.entrySet()) {
            charsets.add(new PropertyValue(entry.getKey(), entry.getValue()));
        }

        return charsets;
    }

}
