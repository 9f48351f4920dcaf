package com.oblavel.codebeamer.wiki.plugins.searchbox;

/**
 * Searchable types encoded as flags, so they can be combined.
 *
 */
enum SearchableType {
    /**
     * Codes are bit flags; toString yields the number so a set of them can be combined by the
     * caller.
     */
    USER(1), PROJECT(2),
    TRACKER(4),
    FORUM(16),
    ATTACHMENT(32),
    DOCUMENT(64),
    WIKI(8192),
    SRC_COMMIT(1024),
    LABEL(2048),
    REPOSITORY(4096),
    /**
     * ALL carries its own fixed code rather than being derived from the other flags.
     */
    ALL(64479);

    private int code;

    SearchableType(int code) { this.code = code; }

    public String toString() {
        return String.valueOf(this.code);
    }
}
