/*
 * Parses a unified diff that may cover several files and keeps per-file stats, and optionally
 * per-file text, in insertion-ordered maps keyed by file name without a leading slash. Each
 * onNewFile call stores the previous file's data and starts fresh, and parse stores the last file
 * once the superclass finishes. While collection is on, onLine appends content lines and buffers
 * other annotations until a later content line arrives.
 */
package com.oblavel.codebeamer.utils.diff;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UniDiffParserMultiFiles extends UniDiffParser {

    private static final Logger logger = Logger.getLogger(UniDiffParserMultiFiles.class);

    String currentFileName = null;

    final Map<String, DiffStats> filesToStats = new LinkedHashMap<>();

    final Map<String, String> filesToContent = new LinkedHashMap<>();


    private boolean collectFileContent = false;

    private StringBuilder content = new StringBuilder(128);

    private String lineEnd = "\n";

    private StringBuilder otherAnnotations = new StringBuilder(128);

    public boolean isCollectFileContent() {
        return collectFileContent;
    }

    public UniDiffParserMultiFiles setCollectFileContent(boolean collectFileContent) {
        this.collectFileContent = collectFileContent;
        return this;
    }

    @Override
    public void parse(String _unidiff) {
        super.parse(_unidiff);
        saveDataOfCurrentFile();
        if (logger.isDebugEnabled()) {
            logger.debug("Files found in diff:" + getFileNames());
        }
    }

    /**
     * FileHeader lines are not in this set, so they never appear in the collected text.
     */
    private static final EnumSet<LineType> contentLines = EnumSet.of(LineType.Empty, LineType.Added, LineType.Removed, LineType.Unchanged, LineType.EndOfFile, LineType.Index);

    @Override
    protected void onLine(String line, LineType lineType) {
        if (collectFileContent) {
            if (contentLines.contains(lineType)) {
                if (otherAnnotations.length() > 0) {
                    content.append(otherAnnotations);
                    otherAnnotations.setLength(0);
                }
                content.append(line).append(lineEnd);
            } else if (LineType.OtherAnnotation.equals(lineType) && content.length() > 0) {
                otherAnnotations.append(line).append(lineEnd);
            }
        }
    }

    @Override
    protected void onNewFile(String fileName, String line) {
        saveDataOfCurrentFile();
        this.currentFileName = cutLeadingSlash(fileName);
    }

    private String cutLeadingSlash(String fileName) {
        return fileName.startsWith("/") ? fileName.substring(1) : fileName;
    }

    private void saveDataOfCurrentFile() {
        if (currentFileName != null) {
            // A file name seen twice overwrites its earlier entry, which keeps its first position.
            // The stats field is then replaced by a new object rather than reset, so each file
            // starts counting from zero.
            filesToStats.put(currentFileName, getStats());
            if (collectFileContent) {
                filesToContent.put(currentFileName, content.toString());
            }
        }
        currentFileName = null;
        stats = new DiffStats();
        otherAnnotations.setLength(0);
        content.setLength(0);
    }

    public List<String> getFileNames() {
        return new ArrayList<>(filesToStats.keySet());
    }

    public Map<String, DiffStats> getFilesToStats() {
        return filesToStats;
    }

    public Map<String, String> getFilesToContent() {
        return filesToContent;
    }

    public DiffStats summarize() {
        return summarize(getFilesToStats());
    }

    /**
     * Null maps and null entries are skipped, so a null or empty map yields a new DiffStats with
     * nothing added.
     */
    private static DiffStats summarize(Map<String, DiffStats> filesToStats) {
        DiffStats stats = new DiffStats();
        if (filesToStats != null) {
            for (String key : filesToStats.keySet()) {
                final DiffStats s = filesToStats.get(key);
                if (s != null) {
                    stats.add(s);
                }
            }
        }
        return stats;
    }

    public String getLineEnd() {
        return lineEnd;
    }

    public UniDiffParserMultiFiles setLineEnd(String lineEnd) {
        this.lineEnd = lineEnd;
        return this;
    }
}
