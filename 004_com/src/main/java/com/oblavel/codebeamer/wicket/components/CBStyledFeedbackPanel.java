/*
 * Splits feedback messages into three feedback panels, one each for the error, warning and info
 * levels, and shows each panel only while it has messages. Each panel's filter comes from
 * createFilter and reads the outer optional filter stored on this instance, so one outer filter
 * restricts all three panels. A message at any other level, such as FATAL or DEBUG, matches none
 * of them. anyMessage reports whether any of the three panels has a message.
 */
package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * FeedbackPanel with errors, warnings, information on separated panels
 *
 */
public class CBStyledFeedbackPanel extends Panel {

    /**
     * May be null, in which case the level alone decides which panel shows a message.
     */
    private IFeedbackMessageFilter feedbackMessageFilter;

    private FeedbackPanel errorMessages;
    private FeedbackPanel warningMessages;
    private FeedbackPanel informationMessages;

    public CBStyledFeedbackPanel(String id) {
        this(id, null);
    }

    public CBStyledFeedbackPanel(String id, IFeedbackMessageFilter feedbackMessageFilter) {
        super(id);

        this.feedbackMessageFilter = feedbackMessageFilter;

        errorMessages = new SubPanel("errorMessages", FeedbackMessage.ERROR);
        add(errorMessages);

        warningMessages = new SubPanel("warningMessages", FeedbackMessage.WARNING);
        add(warningMessages);

        informationMessages = new SubPanel("informationMessages", FeedbackMessage.INFO);
        add(informationMessages);
    }

    /**
     * FeedbackPanel with specified level
     *
     */
    private class SubPanel extends FeedbackPanel {

        public SubPanel(String id, int level) {
            super(id, createFilter(level));
        }

        /**
         * Here anyMessage resolves to the inherited FeedbackPanel method, not the outer one, so
         * each panel hides when its own level has no messages.
         */
        @Override
        public boolean isVisible() {
            return anyMessage();
        }
    }

    /**
     * Returns feedback filter with a specific level
     *
     * @param level
     * @return
     */
    private IFeedbackMessageFilter createFilter(final int level) {
        return new IFeedbackMessageFilter() {

            @Override
            public boolean accept(FeedbackMessage message) {
                // The outer filter can only reject: a warning it refuses is dropped from every
                // panel, while one it accepts still goes only to the warning panel.
                if (feedbackMessageFilter != null && !feedbackMessageFilter.accept(message)) {
                    // not accepted outside
                    return false;
                }

                // Exact match, so each message lands in at most one panel.
                return message.getLevel() == level;
            }
        };
    }

    /**
     * @return true, if any message
     */
    public final boolean anyMessage() {
        // Relies on the three panels set in the constructor.
        return errorMessages.anyMessage() || warningMessages.anyMessage() || informationMessages.anyMessage();
    }

}
