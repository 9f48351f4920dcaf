/*
 * Loads the status choice options of one tracker through the Spring-injected tracker manager.
 * Wicket caches the list until the model is detached and loads it again on the next access.
 */
package com.oblavel.codebeamer.wicket.pages.escalation.model;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.injection.web.InjectorHolder;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class StatusesModel extends LoadableDetachableModel<List<TrackerChoiceOptionDto>> {
    private static final Logger logger = Logger.getLogger(StatusesModel.class);

    @SpringBean
    TrackerManager trackerManager;

    private Integer trackerId;

    public StatusesModel(final Integer trackerId) {
        this.trackerId = trackerId;
        // Injection fills trackerManager, which load needs on every reload after a detach.
        InjectorHolder.getInjector().inject(this);
    }

    @Override
    protected List<TrackerChoiceOptionDto> load() {
        logger.debug("Loading target statuses");
        return trackerManager.getStatusChoiceList(trackerId);
    }
}
