package com.oblavel.codebeamer.servlet.docs;

import java.io.File;
import java.io.FileFilter;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Accepts visible files and directories whose lower-cased names match separate patterns. A null
 * pattern accepts everything of that kind.
 */
public class DocFileFilter implements FileFilter {
    /** filter for files */
    private RE fileRegexp = null;

    /** filter for directories */
    private RE dirRegexp = null;

    /**
     * Creates a new DocFileFilter object.
     */
    public DocFileFilter() {
        this(null, null);
    }

    /**
     * Creates a new DocFileFilter object.
     * 
     * @param filePattern the file filter
     */
    public DocFileFilter(String filePattern) {
        this(filePattern, null);
    }

    
    /**
     * Creates a new DocFileFilter object.
     * 
     * @param filePattern the file filter
     * @param dirPattern the directory filter
     */
    public DocFileFilter(String filePattern, String dirPattern) {
        fileRegexp = compileExp(filePattern);
        dirRegexp = compileExp(dirPattern);
    }

    
    /**
     * Prepares a regular expression from the specified input
     * 
     * @param exp expression to compile
     * 
     * @return the compiled expression, or null if nothing has to be filtered or the expression is invalid
     */
    private RE compileExp(String exp) {
        if (exp == null) {
            return null;
        }

        exp = exp.trim();
        // Turns a glob-style leading star into a valid regexp, for example "*.pdf" becomes
        // ".*.pdf". Only a leading star is converted, and the dot still matches any character.
        if (exp.startsWith("*")) {
            exp = '.' + exp;
        }

        // Blank or match-all patterns compile to null, the accept-all marker, which skips the
        // matching work.
        if ((exp.length() == 0) || exp.equals(".*")) {
            return null;
        }

        try {
            // The pattern is lower-cased like the names are, so matching ignores case. Invalid
            // syntax also yields null and quietly accepts everything.
            return new RE(exp.toLowerCase());
        } catch (RESyntaxException e) {
            return null;
        }
    }
    
    
    /**
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname) {
        // Hidden entries are always rejected, whatever the patterns; entries that are neither a
        // file nor a directory are rejected too.
        if (pathname.isHidden()) {
            return false;
        } else if (pathname.isFile()) {
            return ((fileRegexp == null) || fileRegexp.match(pathname.getName().toLowerCase()));
        } else if (pathname.isDirectory()) {
            return ((dirRegexp == null) || dirRegexp.match(pathname.getName().toLowerCase()));
        }

        return false;
    }
}
