/*
 * Lazily loads the fields of one tracker's basic layout for a Wicket component through an injected
 * DAO, fetching on first access in a request and dropping the list on detach. Only the tracker id
 * is kept between requests.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * A model retrieving the fields of a tracker.
 * 
 */
public class FieldsListModel extends LoadableDetachableModel<List<TrackerLayoutLabelDto>> {

	private static final Logger logger = Logger.getLogger(FieldsListModel.class);

	@SpringBean
	TrackerLayoutDao trackerLayoutDao;

	private Integer trackerId;

	public FieldsListModel(final Integer trackerId) {
		// The model is not a component, so its @SpringBean field is filled by this explicit call;
		// load depends on it.
		InjectorHolder.getInjector().inject(this);
		this.trackerId = trackerId;
	}

	@Override
	protected List<TrackerLayoutLabelDto> load() {
		logger.debug("Loading tracker fields for " + trackerId);
		return trackerLayoutDao.getBasicLayout(trackerId).getFields();
	}

}
