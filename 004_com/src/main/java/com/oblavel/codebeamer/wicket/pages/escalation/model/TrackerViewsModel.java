package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Lazily loads, per request, the filter views of the tracker view type for one tracker and user,
 * through an injected view DAO. Only the user and tracker id are kept between requests.
 */
public class TrackerViewsModel extends LoadableDetachableModel<List<TrackerViewDto>> {
	
	@SpringBean
	private TrackerViewDao trackerViewDao;
	
	private Integer trackerId;
	
	private UserDto user;
	
	public TrackerViewsModel(UserDto user, Integer trackerId) {
		this.user = user;
		this.trackerId = trackerId;
		// Injects the @SpringBean DAO explicitly, since this model is not a component and load
		// needs it.
		InjectorHolder.getInjector().inject(this);
	}
	
	@Override
	protected List<TrackerViewDto> load() {
		List<TrackerViewDto> views = trackerViewDao.findAll(user, trackerId, TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS);

		return views;
	}

}
