/*
 * Collects a git command's output lines into a list, optionally trimming each and dropping lines
 * left empty, for reading as a list or as one newline-joined string.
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
    }

    public GeneralGitCommandConsumer(boolean trim) {
        this.trim = trim;
    }

    @Override
    public void consumeLine(String line) {
        String trimmed = line;
        // Without trim, blank lines are kept; with trim, "  " becomes null and is skipped.
        if (this.trim) {
            trimmed = StringUtils.trimToNull(trimmed);
        }

        if (trimmed != null) {
            getLines().add(trimmed);
        }
    }

    @Override
    public void finished() {

    }

    /**
     * An empty list joins to "", and there is no trailing newline.
     */
    public String getOutput() {
        return StringUtils.join(lines, "\n");
    }

    /**
     * @param lines the lines to set
     */
    public void setLines(List<String> lines) {
        // Later consumeLine calls append to whatever list is set here.
        this.lines = lines;
    }

    /**
     * @return the lines
     */
    public List<String> getLines() {
        return lines;
    }
}
