/*
 * Loads the views of one tracker for a given user through an injected view manager. Wicket caches
 * the list until detach and calls load again on the next access.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class TrackerViewsModel extends LoadableDetachableModel<List<TrackerViewDto>> {
    @SpringBean
    private TrackerViewManager trackerViewManager;
    private Integer trackerId;
    private UserDto user;

    public TrackerViewsModel(UserDto user, Integer trackerId) {
        // Fills trackerViewManager; load cannot run without it.
        InjectorHolder.getInjector().inject(this);
        this.user = user;
        this.trackerId = trackerId;
    }

    @Override
    protected List<TrackerViewDto> load() {
        List<TrackerViewDto> views = trackerViewManager.findByTracker(user, trackerId);
        return views;
    }
}
