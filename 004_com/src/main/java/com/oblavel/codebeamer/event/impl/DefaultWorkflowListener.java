package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A default workflow listener
 */
public class DefaultWorkflowListener extends Properties implements WorkflowListener {
	/**
	 * Base workflow listener; it reacts only to transitions whose action class matches its own id,
	 * and subclasses override the before and after hooks.
	 */
	private static final Logger log = Logger.getLogger(DefaultWorkflowListener.class);

	/** Default workflow listener id */
	public static final String DEFAULT_LISTENER_ID = "defaultWorkflowListener";

	/** {@inheritDoc} */
	public final String getId() {
		// Settings are kept as Properties entries, so id, label and icon are plain strings and
		// null when unset.
		return getProperty("id");
	}

	/** @param id workflow listener id */
	public final void setId(String id) {
		setProperty("id", id);
	}

	/** {@inheritDoc} */
	public final String getLabel() {
		// Falls back to the id when no label has been set.
		return getProperty("label", getId());
	}

	/** @param label workflow listener label */
	public final void setLabel(String label) {
		setProperty("label", label);
	}

	/** {@inheritDoc} */
	public final String getIconUrl() {
		return getProperty("iconUrl");
	}

	/** @param iconUrl workflow listener icon url */
	public final void setIconUrl(String iconUrl) {
		setProperty("iconUrl", iconUrl);
	}

	/** {@inheritDoc} */
	public final void transitionTaken(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
		if (event != null) {
			WorkflowTransitionDto transition = event.getSource();
			TrackerItemDto subject = event.getSecondarySource();
			// A transition with an empty action class is routed to the listener whose id is
			// "defaultWorkflowListener"; a listener with no id matches nothing.
			if (transition != null && subject != null && StringUtils.equals(getId(), StringUtils.defaultIfEmpty(transition.getActionClass(), DEFAULT_LISTENER_ID))) {
				// Pre-events go to beforeTransition, which may veto the transition; post-events go
				// to afterTransition, which cannot.
				if (event.isPreEvent()) {
					beforeTransition(event, transition, subject);
				} else {
					afterTransition(event, transition, subject);
				}
			}
		}
	}

	/**
	 * @param event workflow transition event
	 * @param transition workflow transition
	 * @param subject affected tracker item
	 * @throws VetoException when anything goes wrong
	 */
	protected void beforeTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto subject) throws VetoException {
		getLogger().debug("Before " + transition + " on " + subject);
	}

	/**
	 * @param event workflow transition event
	 * @param transition workflow transition
	 * @param subject affected tracker item
	 */
	protected void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto subject) {
		getLogger().debug("After " + transition + " on " + subject);
	}

	/**
	 * @return the logger of this class
	 */
	protected Logger getLogger() {
		// Subclasses can override this to log under their own category.
		return log;
	}
}
