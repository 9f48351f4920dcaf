/*
 * Pulls a MAC address out of interface-listing text, preferring one that follows an "eth" name on
 * the same line, since "." does not cross line breaks, and otherwise taking the first MAC
 * anywhere.
 */
package com.oblavel.codebeamer.license;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacAddressUnixParser implements MacAddressParser {

    /**
     * Group 1 captures six or more colon-joined hex pairs, such as 00:1a:2B:3c:4D:5e.
     */
    private static final String HW_PATTERN = "(([0-9A-F][0-9A-F]:){5,}[0-9A-F][0-9A-F])";
    private static final Pattern pattern = Pattern.compile(HW_PATTERN, Pattern.CASE_INSENSITIVE);
    private static final Pattern ethPattern = Pattern.compile("eth.+" + HW_PATTERN, Pattern.CASE_INSENSITIVE);
    private String macAdddres;

    @Override
    public String getMacAddress() {
        // Upper-cases the address because the patterns accept either case.
        return macAdddres == null ? null : macAdddres.toUpperCase();
    }

    protected MacAddressUnixParser(String content) {

        Matcher matcher = ethPattern.matcher(content);
        if (matcher.find()) {
            macAdddres = matcher.group(1);
        } else {
            matcher = pattern.matcher(content);
            if (matcher.find()) {
                // Fallback if eth* with MAC was not found, but at least some other MAC was found.
                macAdddres = matcher.group(1);
            }
        }
    }
}
