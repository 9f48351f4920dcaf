/*
 * Holds the symbol search form's parameters and normalizes them as they are bound: strings are
 * trimmed, a dotted symbol name is split into class and symbol, the arguments become a SQL
 * comparison fragment, and a file id of -1 becomes null. The controller reads these normalized
 * values through the getters and passes them to the DAO query.
 */
package com.oblavel.codebeamer.servlet.sources.searchsymbols;

import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SearchAndViewSymbolCommand {
    /**
     * log4j logger
     */
    private static final Logger logger = Logger.getLogger(SearchAndViewSymbolCommand.class);

    /**
     * Starts empty and its setter uses trimToEmpty, so getType never returns null; the controller
     * calls trim() on it without a null check.
     */
    private String type = "";
    private String symbolName;
    private String className;
    private String packageName;

    private String arguments;

    private Integer file_id;

    private String proj_id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = StringUtils.trimToEmpty(type);
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = StringUtils.trimToNull(symbolName);

        // if it is in the form of longClass.Symbol, then split it in two parts
        if (symbolName != null && symbolName.indexOf('.') != -1) {
            StringTokenizer st = new StringTokenizer(symbolName, ".", false);

            this.className = st.nextToken();
            this.symbolName = st.nextToken();

        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = StringUtils.trimToNull(className);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = StringUtils.trimToNull(packageName);
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = StringUtils.trimToNull(arguments);

        logger.debug("arguments=" + this.arguments);

        // The stored value is a SQL fragment, not the raw text: "int, String" becomes "='int,
        // String'" and "a'b" becomes "='a''b'". A blank input stays null.
        if (this.arguments != null) {
            if (this.arguments.length() == 0) {
                this.arguments = "IS NULL";
            } else {
                // single quotes are doubled so the value stays inside the SQL literal
                this.arguments = "='" + StringUtils.replace(this.arguments, "'", "''") + "'";
            }
        }
    }

    public Integer getFile_id() {
        return this.file_id;
    }

    public void setFile_id(Integer file_id) {
        this.file_id = file_id;

        // A file id of -1 is stored as null, so the controller passes null to the DAO instead of
        // -1.
        if (new Integer(-1).equals(file_id)) {
            this.file_id = null;
        }
    }

    public String getProj_id() {
        return proj_id;
    }

    public void setProj_id(String proj_id) {
        this.proj_id = proj_id;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
