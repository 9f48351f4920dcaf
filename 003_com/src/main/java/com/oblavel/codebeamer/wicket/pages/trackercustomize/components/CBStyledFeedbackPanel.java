/*
 * Splits feedback messages into error, warning and info sub panels. Each sub panel is a
 * FeedbackPanel whose filter first applies the optional filter given to the constructor and then
 * keeps only its own level. A sub panel is visible only while it holds a message. Example: a
 * WARNING message that passes the outer filter shows only in warningMessages, while a message of
 * any other level, such as DEBUG, shows in none of them.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * CBStyledFeedbackPanel - shows the error, warning and information messages in separate sub panels.
 * 
 */
public class CBStyledFeedbackPanel extends Panel {
    /**
     * May be null; when set, any message it rejects is shown by no sub panel.
     */
    private IFeedbackMessageFilter feedbackMessageFilter;

	private class SubPanel extends FeedbackPanel {

		public SubPanel(String id, int level) {
			super(id, CBStyledFeedbackPanel.this.createFilter(level));
		}

		@Override
		public boolean isVisible() {
			// Hides the sub panel when its level has no messages.
			return anyMessage();
		}
	}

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

	private IFeedbackMessageFilter createFilter(final int level) {
		return new IFeedbackMessageFilter() {
			
			public boolean accept(FeedbackMessage message) {
				if (feedbackMessageFilter!=null) {
					if (feedbackMessageFilter.accept(message)==false) {
						return false;
					}
				}
				return message.getLevel() == level;
			}
				
		};
	}

	public final boolean anyMessage() {
		// True if any of the three levels holds a message that passed the filters.
		return errorMessages.anyMessage() || warningMessages.anyMessage() || informationMessages.anyMessage();
	}
}
