package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.wikiplugins.TestRunParametersPlugin;
import com.oblavel.codebeamer.utils.Common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/** This entity tries to handle that part of the TestSet-like issues' description where the
 * Parameters used for running the test are hold.
 * Of course there are some obligatory structure that has to be fulfilled.
 * Moreover since the to store the current version info in a stable hash-code we cannot use the
 * order of the parameters (since some of them can be forced to appear in the Test-Set's context),
 * an extra row of hash-code is also required.
 *
 * The used parameters are stored in the description of the test-set like issues
 */
class TestRunParametersStoredInDescription {

    private static final Logger logger = Logger.getLogger(TestRunParametersStoredInDescription.class);

    private static final String START_OF_PARAMETER_ROW_AS_WIKI_LEGACY = "{{{";
    private static final String END_OF_PARAMETER_ROW_AS_WIKI_LEGACY = "}}}";
    /** This constant will appear in the 'used parameters' row - as a hint for humans reading it. */
    public static final String WIKI_COMMENT_FOR_PARAMETERIZED_TESTS = "// THIS_TEST_IS_PARAMETERIZED";

    private String description;
    public TestRunParametersStoredInDescription(String description) {
        setDescription(description);
    }

    /** In order to have cleaner handling of line-endings (and other possible sanitizations) let it be
     * to write to the setter
     * @param description the status of the description is like that was an output of the <code>getter()</code>
     */
    private void setDescription(String description) {
        this.description = description;
        // Null becomes an empty string, so the rest of the class never has to check for a null
        // description.
        this.description = StringUtils.defaultString(this.description);
        this.description = Common.fixLineEndings(this.description, true);
        // Runs only after line endings are fixed, because the block indexes found here are offsets
        // into the fixed text.
        findStartAndEndOfParametersInDescription();
    }

    /** @return the current hash of the parameters used for running the test-set. <code>null</code>
     * might be returned when the test-set is not parameterized.
     */
    public static String getUsedParameterHash(String description) {
        Pair<String, int[]> hashWithIndex = findUsedParameterHash(description);
        if (hashWithIndex == null) {
            return null;
        }

        return hashWithIndex.getLeft();
    }

    /** @return the used-parameter's <code>hash-code</code> AND the indexes inside the content of the
     * <code>description</code> that locates it. This is enough for appending new hash-code at the end (when no
     * previous found) or for overwriting the old one.
     */
    private static Pair<String, int[]> findUsedParameterHash(String description) {
        if (StringUtils.isEmpty(description)) {
            return null;
        }

        // Only the first marker is used, so a description holding the marker twice is matched at
        // its earlier occurrence.
        int idx = description.indexOf(WIKI_COMMENT_FOR_PARAMETERIZED_TESTS);
        if (idx == -1) {
            return null;
        }

        int end = idx + WIKI_COMMENT_FOR_PARAMETERIZED_TESTS.length();
        String part = description.substring(end);
        String trimmedPart = part.trim();
        end += part.indexOf(trimmedPart);
        part = trimmedPart;

        // The hash is the run of letters and digits right after the marker; any other character,
        // such as '-' or '_', ends it.
        StringBuilder hashFound = new StringBuilder();
        int i;
        for (i=0; i<part.length(); i++) {
            char c = part.charAt(i);
            if (!(Character.isDigit(c) || Character.isLetter(c))) {
                break;
            }
            hashFound.append(c);
        }

        // Skips the whitespace after the hash up to the first line break, so that the returned end
        // index also swallows the rest of that line.
        for (; i<part.length(); i++) {
            char c = part.charAt(i);
            if (!Character.isWhitespace(c)) {
                break;
            }
            if (c == '\n') {
                break;
            }
        }

        // An empty hash (marker followed at once by a non-alphanumeric character) is treated as
        // "not parameterized".
        if (hashFound.length() > 0) {
            // The end index is the last scanned position, measured from the position of the hash
            // in the description, so it never passes the description's length.
            int[] idxPair = new int[] { idx, end+i };
            return Pair.of(hashFound.toString(), idxPair);
        }

        return null;
    }

    private int paramBlockStart = -1;
    private int paramBlockEnd = -1;
    private String paramBody;

    /** Finds #TestRunParameters.usedParameters (in the description & the <code>usedParameters</code> expression) and
     * fills the {@link #paramBlockStart} and {@link #paramBlockEnd} fields.
     */
    protected void findStartAndEndOfParametersInDescription() {
        Pair<String, int[]> hashPos = findUsedParameterHash(description);
        if (hashPos == null) {
            return;
        }

        int hashStart = hashPos.getRight()[0];
        int hashEnd = hashPos.getRight()[1];
        String hashPart = StringUtils.substring(description, hashStart, hashEnd);
        if (logger.isDebugEnabled()) {
            logger.debug("The description already contains parameters, updating that part:<" + description + ">, hash-part:<" + hashPart + ">");
        }

        // The wiki plugin form is tried first; the "{{{ }}}" form is only searched when no
        // "[{TestRunParameters" appears before the hash.
        boolean found = findParameterBlockWithPrefixPostfix("[{TestRunParameters", "}]", hashEnd);
        if (found) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found TestRunParameters in new format, body:" + paramBody);
            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Try the legacy mode: {{{ ... params }}} ");
            }
            found = findParameterBlockWithPrefixPostfix(START_OF_PARAMETER_ROW_AS_WIKI_LEGACY, END_OF_PARAMETER_ROW_AS_WIKI_LEGACY, hashEnd);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("If the parameters found:" + found + ", parameters:<" + paramBody + ">");
        }
    }

    private boolean findParameterBlockWithPrefixPostfix(String prefix, String postFix, int hashEnd) {
        // Takes the last prefix before the hash end, so the block is the one closest to the marker
        // and its hash line.
        int blockStartIdx = StringUtils.lastIndexOf(description, prefix, hashEnd);
        if (blockStartIdx == -1) {
            return false;
        }

        paramBlockStart = blockStartIdx;
        paramBlockEnd = hashEnd;

        // The body runs from just after the prefix up to the hash end, so it also holds the
        // postfix, the marker and the hash; those are cut off below.
        paramBody = description.substring(paramBlockStart+prefix.length(), paramBlockEnd);
        paramBody = StringUtils.substringBeforeLast(paramBody, postFix);
        paramBody = StringUtils.trimToEmpty(paramBody);
        return true;
    }

    /** Removes the parameters form the description
     * @return the description <b>without</b> the <code>#TestRun.usedParameters</code> macro invocation
     *      in the description for later re-parameterization of the TestSet.
     */
    String removeUsedParameters() {
        return storeUsedParameters(null);
    }

    /** Updates the description replacing the <code>#TestRunParameters.usedParameters</code> macro invocation
     * (if there is any) or appending a new one to the end of the description for later re-parameterization
     * of the TestSet.
     *
     * @param currentParameters at the run of the test-set have been executed using this set (or <code>null</code>
     *      will delete these parameters)
     * @return the updated description (for storing it into the db)
     */
    String storeUsedParameters(Map<String, ?> currentParameters) {
        String paramsWikiBlock = "";
        String hash = null;

        // An empty map is handled like null: nothing is written and any existing block is removed.
        if (currentParameters != null && (!currentParameters.isEmpty())) {
            String parametersAsWiki = TestParameters.renderOneParameterRowAsWiki(currentParameters);
            hash = TestParameters.getParametersHash(currentParameters);
            // Layout is the parameter row, then the marker and the hash on their own line, which
            // is what findUsedParameterHash parses back.
            paramsWikiBlock = "\n" + parametersAsWiki + "\n" + WIKI_COMMENT_FOR_PARAMETERIZED_TESTS + " " + hash + "\n";
        }

        if (paramBlockStart != -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("The description already contains parameters, updating that part, start/end:" + this + ", description:<" + description + ">");
            }

            // Replaces the old block together with its marker and hash line; with an empty block
            // this deletes it.
            description = StringUtils.overlay(description, paramsWikiBlock, paramBlockStart, paramBlockEnd);
            // Must run after the overlay: it still uses paramBlockStart, which refers to text
            // before the replaced region and so is unchanged.
            removeLegacyHardcodedUsedParametersMessage();
        }
        else {
            if (!StringUtils.isEmpty(paramsWikiBlock)) {
                // Nothing is appended when there are no parameters, so removing from an
                // unparameterized description returns it unchanged.
                description = description + "\n" + paramsWikiBlock;
            }
        }

        return description;
    }

    private static final String[] usedParametersLegacyMessages = new String[] {
        "Used Parameters:", "Used Parameters", "Verwendete Parameter:", "Verwendete Parameter"
    };
    private void removeLegacyHardcodedUsedParametersMessage() {
        for (String msg : usedParametersLegacyMessages) {
            msg = "\n" + msg;
            // Searches only before the parameter block, so a matching phrase later in the text is
            // kept.
            int legacyIdx = StringUtils.lastIndexOf(description, msg, paramBlockStart);
            if (legacyIdx == -1) {
                continue;
            }

            int end = legacyIdx + msg.length();

            // Also removes the whitespace after the label, line breaks included, up to the next
            // non-whitespace character.
            while (end+1 < description.length()) {
                char c = description.charAt(end+1);
                if (!Character.isWhitespace(c)) {
                    break;
                }
                end++;
            }

            description = StringUtils.overlay(description, "", legacyIdx, end);
            if (logger.isDebugEnabled()) {
                logger.debug("Found & removing legacy message from description:<" + msg + ">");
            }
            // Only the first matching label in array order is removed; the colon forms come first
            // so the colon goes with them.
            break;
        } // end of messages loop
    }

    /** @return parses the current parameters as a return value - that found in the wiki (used for executing
     * the last time the test) */
    Map<String, String> parseUsedParameters() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The empty map made above is discarded; the result is whatever the plugin parser returns
        // for the body, which is null when no block was found.
        params = TestRunParametersPlugin.parseParametersFromPluginBody(paramBody);

        if (logger.isDebugEnabled()) {
            logger.debug("Parsed <" + paramBody + "> found parameters:" + params);
        }

        return params;
    }

    @Override
    public String toString() {
        return "TestRunParametersInDescription[start=" + paramBlockStart + ", end=" + paramBlockEnd + ", body=<" + paramBody + ">]";
    }
}
