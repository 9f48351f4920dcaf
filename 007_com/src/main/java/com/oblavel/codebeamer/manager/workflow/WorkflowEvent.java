package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import javax.servlet.http.HttpServletRequest;

/**
 * Event passed to workflow action methods, which also carries a field resolver and the tracker layout.
 */
public class WorkflowEvent<T extends ArtifactDto> extends BaseEvent<T, TrackerItemDto, ActionData> {
	/**
	 * The resolver may belong to a different user than the executing action. bind uses it only
	 * when its user matches the handler's user.
	 */
	private TrackerItemFieldHandler resolver;
	/**
	 * The layout can be bound directly as a parameter of a workflow action method, and it may be
	 * null.
	 */
	private TrackerLayoutDto layout;

	public WorkflowEvent(boolean isPreEvent, T source, TrackerItemDto item, UserDto user, HttpServletRequest request, ActionData<?> data, TrackerLayoutDto layout, TrackerItemFieldHandler resolver) {
		super(isPreEvent, source, item, user, request, data);
		this.resolver = resolver;
		this.layout = layout;
	}

	/**
	 * The field resolver of the event.
	 */
	public TrackerItemFieldHandler getResolver() {
		return resolver;
	}

	/**
	 * The tracker layout of the event.
	 */
	public TrackerLayoutDto getLayout() {
		return layout;
	}

}
