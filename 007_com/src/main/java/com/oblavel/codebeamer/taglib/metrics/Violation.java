package com.oblavel.codebeamer.taglib.metrics;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A Java representation of a violation for the given file
 */
public class Violation implements Comparable, Serializable {
    /**
     * fileName and message must be set before compareTo is used, because it dereferences both.
     */
    private String fileName = null;
    private int lineNumber = 0;
    private int columnNumber = 0;
    private String priority = null;
    private String severity = null;
    private String message = null;
    private String ruleset = null;
    private String rule = null;

    /**
     * Create a new violation
     */
    public Violation() {
        super();
    }

    /**
     * Compare two violations
     *
     * @param v The object to compare to
     * @return As specified by the {@link java.lang.Comparable#compareTo} interface
     */
    public int compareTo(final Object v) {
        Violation violation = (Violation) v;
        // The case-insensitive compare comes first so names group alphabetically, and the
        // case-sensitive compare then breaks ties, so "A.java" and "a.java" stay distinct.
        int c = fileName.compareToIgnoreCase(violation.getFileName());
        if (c != 0) return c;
        c = fileName.compareTo(violation.getFileName());
        if (c != 0) return c;

        // Subtracting ints can overflow for values far apart; line and column numbers are expected
        // to be small non-negative values.
        c = lineNumber - violation.getLineNumber();
        if (c != 0) return c;

        c = columnNumber - violation.getColumnNumber();
        if (c != 0) return c;

        // A null severity sorts as "" so it comes before any named severity.
        String s = (severity == null) ? "" : severity;
        String otherSeverity = (violation.getSeverity() == null) ? "" : violation.getSeverity();
        c = s.compareTo(otherSeverity);
        if (c != 0) return c;

        // Priority, ruleset and rule are not compared, so violations differing only in those
        // compare as equal.
        c = message.compareTo(violation.getMessage());
        return c;
    }

    /**
     * @return The filename associated with this violation
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String name) {
        fileName = name;
    }

    /**
     * @return The line number for this violation
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(final int lineno) {
        lineNumber = lineno;
    }

    /**
     * @return The column number for this violation
     */
    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(final int colno) {
        columnNumber = colno;
    }

    /**
     * @return The message for this violation
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(final String str) {
        message = (str == null) ? null : str.trim();
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(final String str) {
        priority = str;
    }

    /**
     * @return The rule that was violated
     */
    public String getRule() {
        return rule;
    }

    public void setRule(final String str) {
        rule = str;
    }

    /**
     * @return The ruleset that the rule was defined in
     */
    public String getRuleset() {
        return ruleset;
    }

    public void setRuleset(final String str) {
        ruleset = str;
    }

    /**
     * @return The severity of the violation, e.g. Errors, Warnings or Infos
     */
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(final String str) {
        severity = str;
        if ((severity == null) || (severity.length() == 0)) return;

        // Normalize the severity name by its first letter
        switch (severity.charAt(0)) {
            case 'e':
                severity = "Errors";
                break;
            case 'w':
                severity = "Warnings";
                break;
            case 'i':
                severity = "Infos";
                break;
        }
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
