/*
 * Base for document view filters. Each filter turns a DocumentViewFilterForm into database
 * criteria and into a matching in-memory test on an item. The constructor captures the form, the
 * current user and the request, and subclasses read them through the protected getters.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public abstract class DocumentViewFilter {

	/**
	 * A predicate that accepts every item.
	 */
	protected static Predicate<TrackerItemDto> EMPTY_PREDICATE = new Predicate<TrackerItemDto>() {
		@Override
		public boolean apply(TrackerItemDto input) {
			return true;
		}
	};	
	
	private DocumentViewFilterForm form;
	private UserDto user;
	private HttpServletRequest request;
	
	public DocumentViewFilter(DocumentViewFilterForm form, HttpServletRequest request) {
		ControllerUtils.autoWire(this, request);
		this.user = ControllerUtils.getCurrentUser(request);
		this.form = form;
		this.request = request;
	}
	
	public abstract List<Criterion> getCriterion();
	public abstract boolean matches(TrackerItemDto item);	

	/**
	 * The set is captured and read on each apply, not copied, so later changes to it affect the
	 * result.
	 */
	protected Predicate<TrackerItemDto> getPredicateByIdSet(final Set<Integer> ids) {
		return new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto item) {
				return ids.contains(item.getId());		
			}
		};
	}

	protected DocumentViewFilterForm getForm() {
		return form;
	}

	protected UserDto getUser() {
		return user;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}
}
