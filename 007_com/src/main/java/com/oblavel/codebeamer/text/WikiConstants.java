package com.oblavel.codebeamer.text;

public interface WikiConstants {
    /** the whitespace which is hidden by the JSPWiki engine */
    public static final String HIDDEN_WHITESPACE = "~ ";

    /**
     * Two backslashes, the wiki markup for a forced line break.
     */
    public static final String BREAK = "\\\\";

    public static final String NEWLINE = "\n";
}
