/*
 * Collects each output line of a git command into a list, optionally trimming them and dropping
 * blank ones, and joins them with newlines in getOutput.
 */
package com.oblavel.codebeamer.scm.provider.git;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GeneralGitCommandConsumer implements OutputStreamLineConsumer {

    private List<String> lines = new ArrayList<String>();
    private boolean trim;

    public GeneralGitCommandConsumer() {
        super();
    }

    public GeneralGitCommandConsumer(boolean trim) {
        super();
        this.trim = trim;
    }

    @Override
    public void consumeLine(String line) {
        String trimmed = line;
        // With trimming, whitespace-only lines become null and are skipped; null lines are skipped
        // in both modes.
        if (trim) {
            trimmed = StringUtils.trimToNull(trimmed);
        }
        if (trimmed != null) {
            getLines().add(trimmed);
        }
    }

    @Override
    public void finished() {}

    public String getOutput() {
        return StringUtils.join(lines, "\n");
    }

    /**
     * Replaces the target list; consumeLine adds through getLines, so new lines go to the list set
     * here.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public List<String> getLines() {
        return lines;
    }

}
