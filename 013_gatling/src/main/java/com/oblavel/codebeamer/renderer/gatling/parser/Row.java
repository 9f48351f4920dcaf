/*
 * Ordered record of column name to value, shared by the parser and the renderers; the order of the
 * add calls sets the column order of every list or array it returns.
 */
package com.oblavel.codebeamer.renderer.gatling.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class Row {
    private LinkedHashMap<String, String> cols = new LinkedHashMap<>();

    /**
     * Adding a name that is already present replaces its value but keeps its original position.
     */
    public Row add(String colName, String data) {
        cols.put(colName, data);
        return this;
    }

    public List<String> getCols() {
        return new ArrayList<>(cols.values());
    }

    public String[] getColsAsArray() {
        return getCols().toArray(new String[getCols().size()]);
    }

    public Object[] getColsAsObjectArray() {
        return getCols().toArray(new String[getCols().size()]);
    }

    public String getCol(String colName) {
        return cols.get(colName);
    }

    /**
     * Returns the values in the order of the given names, with null for any name not present.
     */
    public List<String> getCols( String... colNames ) {
        return Arrays.asList(colNames).stream().map(c -> cols.get(c)).collect(Collectors.toList());
    }
}
