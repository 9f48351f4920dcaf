/*
 * Lazily loads, per request, the status choices of one tracker from the tracker manager. As a
 * detachable Wicket model, it keeps only the tracker id between requests.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Returns the available target statuses of a tracker.
 * 
 */
public class StatusesModel extends LoadableDetachableModel<List<TrackerStatusOptionDto>> {

	private static final Logger logger = Logger.getLogger(StatusesModel.class);

	@SpringBean
	TrackerManager trackerManager;

	private Integer trackerId;

	public StatusesModel(Integer trackerId) {
		this.trackerId = trackerId;
		// Fills the @SpringBean field explicitly, since this model is not a component and load
		// needs trackerManager.
		InjectorHolder.getInjector().inject(this);
	}

	@Override
	protected List<TrackerStatusOptionDto> load() {
		logger.debug("Loading target statuses");
		return trackerManager.getStatusChoiceList(trackerId);
	}
}
