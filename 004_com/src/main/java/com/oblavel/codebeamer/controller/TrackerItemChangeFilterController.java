/*
 * Shows and saves the form for a tracker item change filter, a TrackerViewDto of type
 * ISSUE_CHANGES_FILTER whose raw criteria hold old/new value conditions per field. referenceData
 * checks the filter and tracker for the current user, fills the form by parsing the stored
 * criteria through FormCriteriaPopulator callbacks, and supplies the comparable fields and action
 * URL. onSubmit repeats the checks, encodes the form back into criteria with the same populator,
 * then creates or updates the view. Both submit and cancel redirect through getTargetView to the
 * saved referrer, but only if it is local. The two DAOs and formUrl must be set through their
 * setters before requests arrive.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.TrackerItemChangeFilterForm;
import com.oblavel.codebeamer.controller.support.FormParseHandlerSupport;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemChangeExpression;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Edits {@link TrackerViewDto} entities where typeId == {@link TrackerViewDto#ISSUE_CHANGES_FILTER}.
 */
public class TrackerItemChangeFilterController extends CancellableFormController {

	// -----------------------------------------------------------------------------------------------------------------
	// DECLARATIONS
	// -----------------------------------------------------------------------------------------------------------------

	private TrackerLayoutDao trackerLayoutDao;
	private TrackerViewDao trackerViewDao;

	// -----------------------------------------------------------------------------------------------------------------
	// IMPLEMENTATION
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * @param trackerLayoutDao the trackerLayoutDao to set
	 */
	public void setTrackerLayoutDao( final TrackerLayoutDao trackerLayoutDao ) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * @param trackerViewDao the trackerViewDao to set
	 */
	public void setTrackerViewDao( final TrackerViewDao trackerViewDao ) {
		this.trackerViewDao = trackerViewDao;
	}
	
	/**
	 * Path placed between the request's context path and the tracker_id query when building the
	 * form's action URL.
	 */
	private String formUrl;
	
	public void setFormUrl( final String formUrl ) {
		this.formUrl = formUrl;
	}

	/**
	 * Besides filling the model, this method writes the stored name, visibility and conditions of
	 * an existing filter into the form.
	 */
	@Override
	protected Map referenceData(final HttpServletRequest request, final Object command, final Errors errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemChangeFilterForm form = (TrackerItemChangeFilterForm) command;
		final EntityCache cache = EntityCache.getInstance(user);

		// find the change filter being edited
		TrackerViewDto changeFilter = null;
		// A null id means a new filter. An id that the user cannot load, or that names a view of
		// another type, ends the request with an IllegalArgumentException.
		if (form.getChangeFilterId() != null) {
			changeFilter = trackerViewDao.findById(user, form.getChangeFilterId());

			if (changeFilter == null) {
				throw new IllegalArgumentException("User " + user + " has not access to change filter #" + form.getChangeFilterId());
			} else if (!TrackerViewDto.ISSUE_CHANGES_FILTER.equals(changeFilter.getTypeId())) {
				throw new IllegalArgumentException("Tracker View #" + form.getChangeFilterId() + " is not a tracker item change filter");
			}
		}

		final TrackerDto tracker = cache.getTracker(form.getTracker_id());
		if (tracker == null) {
			throw new IllegalArgumentException("User " + user + " has not access to tracker #" + form.getTracker_id());
		}

		// The first display captures the page that opened the form. A later submit or cancel then
		// returns there, not to the form itself, whose own request would be the Referer.
		if (StringUtils.isBlank(form.getReferrer())) {
			form.setReferrer(request.getHeader("referer"));
		}

		TrackerLayoutDto trackerLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
		final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(trackerLayout.getFields().size());
		// Only fields that TrackerItemPropertyComparator.doCompare accepts are offered for change
		// conditions.
		for (final TrackerLayoutLabelDto field : trackerLayout.getFields()) {
			if (TrackerItemPropertyComparator.doCompare(field)) {
				fields.add(field);
			}
		}

		// initialize the form
		if (changeFilter != null) {
			form.setFilterName(changeFilter.getName());
			form.setPublicView(changeFilter.isPublic());

			// The parser calls addCondition once per stored condition, which marks the field as
			// selected and copies its negations and values into the form.
			if (StringUtils.isNotBlank(changeFilter.getRawCriteria())) {
				TrackerItemChangeExpression.parse(trackerLayout, changeFilter.getRawCriteria(), new FormCriteriaPopulator(user, request.getLocale(), form));
			}
		}

		// With context path "/cb", formUrl "/f" and tracker 42, the action URL is
		// "/cb/f?tracker_id=42".
		final StringBuilder actionUrl = new StringBuilder(80).append(request.getContextPath()).append(formUrl).append("?tracker_id=").append(tracker.getId());

		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("trackerId", tracker.getId());
		result.put("changeFilter", changeFilter);
		result.put("categoryMode", Boolean.valueOf(tracker.isCategory()));
		result.put("actionUrl", actionUrl.toString());
		result.put("fields", fields);
		result.put("canDefinePublicView", Boolean.valueOf(cache.isProjectAdmin(tracker.getProject().getId())));
		// True when the filter being edited is stored under a different tracker's id than the one
		// in the form.
		result.put("inheritedFilter", changeFilter != null && !tracker.getId().equals(changeFilter.getEntityId()));

		// The empty key shows the "Any" label, and "NULL" is both the unset value and shown as
		// "--".
		final Map<String, String> labelMap = new HashMap<String, String>(4);
		labelMap.put("", "tracker.filter.Any.label");
		labelMap.put("NULL", "--");
		result.put("chooseReferences_labelMap", labelMap);
		result.put("chooseReferences_unsetValue", "NULL");
		return result;
	}

	/**
	 * The filter and tracker ids come from the submitted form, so the access and type checks are
	 * repeated here. All validation problems are collected before hasErrors decides between
	 * redisplaying the form and saving.
	 */
	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemChangeFilterForm form = (TrackerItemChangeFilterForm) command;
		final EntityCache cache = EntityCache.getInstance(user);

		// find the change filter being edited
		TrackerViewDto changeFilter = null;
		if (form.getChangeFilterId() != null) {
			changeFilter = trackerViewDao.findById(user, form.getChangeFilterId());

			if (changeFilter == null) {
				throw new IllegalArgumentException("User " + user + " has not access to change filter #" + form.getChangeFilterId());
			} else if (!TrackerViewDto.ISSUE_CHANGES_FILTER.equals(changeFilter.getTypeId())) {
				throw new IllegalArgumentException("Tracker View #" + form.getChangeFilterId() + " is not a tracker item change filter");
			}
		}

		final TrackerDto tracker = cache.getTracker(form.getTracker_id());
		if (tracker == null) {
			throw new IllegalArgumentException("User " + user + " has not access to tracker #" + form.getTracker_id());
		}

		if (StringUtils.isBlank(form.getFilterName())) {
			errors.rejectValue("filterName", "tracker.notification.changeFilter.name.required", "A unique name for this filter is required.");
		}

		// Only a project admin may save the filter as a public view.
		if (form.isPublicView() && !cache.isProjectAdmin(tracker.getProject().getId())) {
			errors.rejectValue("publicView", "tracker.public.view.permission.denied");
		}

		// create a new tracker view to save
		if (changeFilter != null) {
			// Working on a clone means the loaded instance is not changed, even when validation
			// fails and the form is redisplayed.
			changeFilter = (TrackerViewDto) changeFilter.clone();
		} else {
			changeFilter = new TrackerViewDto();
			changeFilter.setCreatedAt(new Date());
		}

		changeFilter.setTypeId(TrackerViewDto.ISSUE_CHANGES_FILTER);
		changeFilter.setName(form.getFilterName());
		// The criteria are encoded from the tracker's basic layout. A blank result means no field
		// was selected.
		changeFilter.setRawCriteria(new FormCriteriaPopulator(user, request.getLocale(), form).getFilterExpression(trackerLayoutDao.getBasicLayout(tracker.getId())));

		if (StringUtils.isBlank(changeFilter.getRawCriteria())) {
			errors.rejectValue("selectedField", "tracker.notification.changeFilter.selectedField.required", "At least one field must be selected.");
		}

		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}

		// insert/update the tracker view
		if (changeFilter.getId() == null || !tracker.getId().equals(changeFilter.getEntityId()) || (changeFilter.isPublic() && !form.isPublicView())) {
			changeFilter.setUser(form.isPublicView() ? null : user);
			changeFilter.setEntityId(tracker.getId());
			trackerViewDao.create(changeFilter);
		} else {
			if (form.isPublicView()) {
				changeFilter.setUser(null);
			}
			trackerViewDao.update(changeFilter);
		}

		// The saved id is written back so getTargetView can append it to the redirect URL.
		form.setChangeFilterId(changeFilter.getId());

		// return to the original view
		return getTargetView(request, form);
	}

	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) throws Exception {
		// Nothing is saved. The redirect still carries the changeFilterId the form already had.
		return getTargetView(request, (TrackerItemChangeFilterForm) command);
	}

	/**
	 * Returns the target from command's referrer URL.
	 */
	protected ModelAndView getTargetView(final HttpServletRequest request, final TrackerItemChangeFilterForm form) {
		// A referrer that is blank or points off this host is dropped, and the redirect then goes
		// to "/user". For referrer "/proj/x?a=1" and filter 7, the target is
		// "/proj/x?a=1&changeFilterId=7".
		String referer = StringUtils.trimToNull(form.getReferrer());
		if (referer != null && !isLocalUrl(request, referer)) {
			referer = null;
		}

		if (referer != null && form.getChangeFilterId() != null) {
			final StringBuilder url = new StringBuilder(128);
			final boolean firstArg = !referer.contains("?");
			url.append(referer)
			.append(firstArg ? "?" : "&").append("changeFilterId=").append(form.getChangeFilterId());
			referer = url.toString();
		}

		return new ModelAndView("redirect:" + StringUtils.defaultIfEmpty(referer, "/user"));
	}

	/**
	 * Returns true if the URL is relative or points to the host of the current request.
	 */
	private static boolean isLocalUrl(final HttpServletRequest request, final String url) {
		try {
			final URI uri = new URI(url);
			// A path such as "/proj/tracker" has no scheme and no authority and is accepted.
			// "//other/x" has an authority but no scheme and fails the scheme test below. Only the
			// host is compared, case-insensitively, not the port, and an unparsable URL is
			// rejected.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			final String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Populates TrackerItemChangeFilterForm from TrackerItemChangeExpression's parsed filter expression.
	 */
	public static class FormCriteriaPopulator extends FormParseHandlerSupport implements TrackerItemChangeExpression.ParseHandler {

		/**
		 * The same form object is written by addCondition while parsing and read by
		 * getFilterExpression while encoding.
		 */
		private TrackerItemChangeFilterForm form;

		public FormCriteriaPopulator(final UserDto user, final Locale locale, final TrackerItemChangeFilterForm form) {
			super(user, locale);
			this.form = form;
		}

		/**
		 * The operators passed in are ignored. Negations are set only when true and values only
		 * when non-blank, so unset entries keep whatever the form held.
		 */
		public void addCondition( final TrackerLayoutLabelDto field, final boolean oldNot, final String oldOp, final String oldVal, final boolean newNot, final String newOp, final String newVal) {
			form.setSelectedField(field.getId(), Boolean.TRUE);

			if (oldNot) {
				form.setOldNot(field.getId(), Boolean.TRUE);
			}

			if (StringUtils.isNotBlank(oldVal)) {
				form.setOldValue(field.getId(), oldVal);
			}

			if (newNot) {
				form.setNewNot(field.getId(), Boolean.TRUE);
			}

			if (StringUtils.isNotBlank(newVal)) {
				form.setNewValue(field.getId(), newVal);
			}
		}

		/**
		 * Fields are encoded in layout order, each appending to the same builder, with null
		 * operators and with values trimmed to null when blank. When no field is selected, the
		 * result is an empty string, which onSubmit rejects.
		 */
		public String getFilterExpression(final TrackerLayoutDto tracker) {
			final StringBuilder rawCrit = new StringBuilder(128);
			for (final TrackerLayoutLabelDto field : tracker.getFields()) {
				if (form.getSelectedField(field.getId())) {
					final boolean oldNot = form.getOldNot(field.getId());
					final boolean newNot = form.getNewNot(field.getId());
					final String oldValue = StringUtils.trimToNull(form.getOldValue(field.getId()));
					final String newValue = StringUtils.trimToNull(form.getNewValue(field.getId()));
					TrackerItemChangeExpression.encode(field, oldNot, null, oldValue, newNot, null, newValue, rawCrit);
				}
			}

			return rawCrit.toString();
		}
	}

}
