/*
 * A feed-building stub whose methods only write debug log lines and ignore their arguments.
 */
package com.oblavel.codebeamer.workflow.impl;

import org.apache.log4j.Logger;

public class FeedGenerator {

    private static final Logger log = Logger.getLogger(FeedGenerator.class);

    /**
     * This is not static, so a caller must already hold a FeedGenerator to call it.
     */
    public FeedGenerator getInstance() {
        // Not implemented: always returns null.
        return null;
    }

    public void addChannel() {
        log.debug("Adding channel...");
    }

    public void addItem(String subject, String body, String url) {
        log.debug("Adding item...");
    }
}
