package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerLayoutDaoImpl trackerLayoutDao;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	public static class VisibleFields implements FilterPredicate<TrackerLayoutLabelDto> {

		private boolean excludeStatus;

		 public VisibleFields(boolean excludeStatus) {
			super();
			this.excludeStatus = excludeStatus;
		}

		@Override
		public final boolean evaluate(Object object) {
			// Both checks must pass: the general field predicate first, then the id rules in
			// apply, which subclasses narrow further.
			return TrackerItemFieldHandler.FieldPredicate.evaluate(object) && apply((TrackerLayoutLabelDto) object);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;

			// Fields without an id are never visible. Table fields and pseudo fields are excluded
			// by the default branch.
			if (field != null && field.getId() != null) {
					switch (field.getId()) {
					case 0:
					case 1:
					case 72:
					case 73:
					case 78:
					case 79:
					case 81:
					case 85:
					case 87:
							break;                       // not visible
					// Field 7 is shown unless the status field is excluded by the constructor
					// flag.
					case 7:
						result = !excludeStatus;
						break;
					default:
						result = !field.isTable() && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
						break;
				}
			}

			return result;
		}
	}

	public static class SetableFields extends VisibleFields {

		 public SetableFields(boolean excludeStatus) {
			super(excludeStatus);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;

			// Ids listed here are never settable; 83 is always settable even if VisibleFields
			// would hide it; every other id falls back to the visibility rules.
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
				case 4:
				case 6:
				case 11:
				case 12:
				case 18:
				case 29:
				case 74:
				case 75:
				case 76:
						break;                       // disabled
				case 83:
					result = true;
					break;
				default:
					result = super.apply(field);
					break;
				}
			}
			return result;
		}
	}

	public static class FieldsUpdatableOnTransition extends SetableFields {

		public FieldsUpdatableOnTransition(boolean excludeStatus) {
			super(excludeStatus);
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			boolean result = false;

			// Ids 3 and 84 are additionally removed; everything else follows SetableFields.
			if (field != null && field.getId() != null) {
				switch (field.getId()) {
				case 3:
				case 84:
						break;                       // disabled
				default:
					result = super.apply(field);
					break;
				}
			}
			return result;
		}
	}


    /**
     * Provides state transition configuration screen for workflow state transitions.
     */
    @RequestMapping(value = "/proj/tracker/stateTransition.spr", method = RequestMethod.GET)
    public String editStateTransition(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestParam(value = "transitionId", required = false) Integer transitionId,
    		@RequestParam(value = "referrer", required = false) String referrer,
    		Model model) throws AccessRightsException {

    		UserDto user = ControllerUtils.getCurrentUser(request);

    		// existing transition editing requires access to tracker
    		TrackerDto tracker = trackerManager.isUserAdministrator(user,
        			trackerManager.findById(user, trackerId));

    		WorkflowTransitionDto transition = workflowTransitionDao.findById(tracker.getId(), transitionId);

    		// A transition id that does not resolve in this tracker is reported as an access
    		// denial; a missing id means a new transition is being created.
    		if (transition == null && transitionId != null) {
    			throw new AccessRightsException(
    					trackerManager.getText(request,
    							"error.access.to.entity.denied",
    							"User {0} has no permission to access {1} with id = {2}",
    							(user != null ? user.getName() : "null"),
    							trackerManager.getText(request, "tracker.transition.label", "Transition"),
										transitionId));
    		}

		return showStateTransition(request, user, tracker, transition, referrer, model);
    }

    /**
     * Inserts, updates or deletes a workflow state transition.
     */
    @RequestMapping(value = "/proj/tracker/stateTransition.spr", method = RequestMethod.POST)
    public String crudStateTransition(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestParam(value = "transitionId", required = false) Integer transitionId,
    		@RequestParam(value = "transitionJSON", required = true) String transitionJSON,
    		@RequestParam(value = "referrer", required = false) String referrer,
    		Model model) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	TrackerDto tracker = trackerManager.findById(user, trackerId);	// existence check

    	WorkflowTransitionDto transition = workflowTransitionDao.findById(tracker.getId(), transitionId);	// existence check

    	// With _cancel present nothing is checked or changed beyond the existence lookups and the
    	// request only redirects to the referrer.
    	if (request.getParameter("_cancel") == null) {					// editing requires access to tracker
    		tracker = trackerManager.isUserAdministrator(user, tracker);

    		// A transition id that does not resolve in this tracker is reported as an access
    		// denial, not as a missing entity.
    		if (transition == null && transitionId != null) {
    			throw new AccessRightsException(
    					trackerManager.getText(request,
    							"error.access.to.entity.denied",
    							"User {0} has no permission to access {1} with id = {2}",
    							(user != null ? user.getName() : "null"),
    							trackerManager.getText(request, "tracker.transition.label", "Transition"),
										transitionId));
    		}

    		try {
	    		if (request.getParameter("DELETE") != null) {
    				workflowTransitionDao.delete(user, tracker.getId(), transitionId);
    			} else {
			    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

			    	List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());

			    	// The decoded changes are applied to a clone, so the instance returned by the
			    	// DAO is not modified if decoding or saving fails.
			    	if (transition != null) transition = transition.clone();

			    	transition = decode(request, user, tracker, transitions,
									transition, transitionJSON,
									resolver, new TrackerItemFieldValueDecorator(request));

			    	// A null result or any queued local message means decoding failed; the form is
			    	// shown again with the messages instead of saving.
			    	if (transition == null || !GlobalMessages.getLocalMessages(request).isEmpty()) {
			    		return showStateTransition(request, user, tracker, transition, referrer, model);
			    	}

		    		// The transition came from this tracker, so update it in place; otherwise it
		    		// is copied as a new transition owned by the current user, with id cleared so
		    		// create assigns a fresh one.
		    		if (trackerId.equals(transition.getTracker().getId())) {
		    			workflowTransitionDao.update(transition);
		    		} else {
		    			transition.setTracker(tracker);
		    			transition.setId(null);
		    			transition.setCreatedAt(new Date());
		    			transition.setOwner(user);

		    			workflowTransitionDao.create(transition);
		    		}

		    		// if the target status has no field permissions yet, copy those of the "new item" fields as default
		    		Collection<TrackerLayoutLabelDto> permissions = trackerLayoutDao.findPermissionsByTracker(tracker.getId(), transition.getToStatusId());
		    		// Only when the target status has no field permissions yet: the tracker's
		    		// permissions for a null status are copied to it, so existing per-status
		    		// settings are never overwritten.
		    		if (permissions == null || permissions.isEmpty()) {
		    			permissions = trackerLayoutDao.findPermissionsByTracker(trackerId, null);

				    	trackerLayoutDao.setPermissions(user, tracker, transition.getToStatusId(), permissions);
		    		}
    			}
	    	} catch (Throwable ex) {
	    		logger.warn(ex);
	    		GlobalMessages.getLocalMessages(request).error("errors.message", GlobalMessages.getMessage(ex, false));
	    		return showStateTransition(request, user, tracker, transition, referrer, model);
	    	}
    	}

		// A referrer with the "window.opener:" prefix closes the popup and sends the remainder to
		// the opener window; any other referrer becomes a plain redirect.
		referrer = ControllerUtils.safeReferrerURL(referrer, request);
		return StringUtils.startsWith(referrer, "window.opener:") ?
				ControllerUtils.createClosePopupUrl(StringUtils.substringAfter(referrer, "window.opener:")) : ("redirect:" + referrer);
    }



    /**
     * Validates a state transition guard condition (expression as JSON string)
     *
     * @param request
     * @param trackerId
     * @param expression
     */
    @ResponseView
    @RequestMapping(value = "/trackers/ajax/transition/validatePredicateExpression.spr", method = RequestMethod.POST)
    public void validateTransitionPredicateExpression(HttpServletRequest request,
    		@RequestParam("tracker_id") Integer trackerId,
    		@RequestBody JsonNode expression) {
    	UserDto user = ControllerUtils.getCurrentUser(request);

    	// Only a textual JSON body is compiled; any other body is accepted without a check.
    	if (expression != null && expression.isTextual()) {
	    	try {
		    	TrackerLayoutDto tracker = TrackerItemFieldHandler.getInstance(user).getBasicLayout(trackerId);
		    	// The compiled filter is discarded; any compile failure is rethrown as
		    	// IllegalArgumentException carrying the localized invalid-expression message.
		    	TrackerItemFilterEL.compile(tracker, expression.asText(), Boolean.class);	// just a compile test
	    	} catch (Throwable ex) {
	    		throw new IllegalArgumentException(trackerManager.getText(request, "tracker.transition.predicate.expression.invalid",
						"The boolean expression/formula, to define the transition condition, is invalid: {0}",
									ex.getMessage()), ex);
	    	}
    	}
	}


   /**
    * Returns a list of fields editable when creating a new item in the tracker
    */
   @RequestMapping(value = { "/trackers/ajax/transition/initialFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsToInitializeForNewItem")
   public List<TrackerLayoutLabelDto> getFieldsToInitializeForNewItem(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   @RequestParam(value = "excludeField", required = false) String excludeField) throws AccessRightsException {

    	UserDto user = ControllerUtils.getCurrentUser(request);
    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	// An unknown tracker yields an empty list rather than an error.
    	if (tracker != null) {
    		if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
    			throw new AccessRightsException("User cannot create items in tracker " + tracker);
    		}

			// A transient item with the current user as submitter is built only to work out the
			// available initial transitions and field access; it is never saved.
			final TrackerItemDto item = new TrackerItemDto();
			item.setTracker(tracker);
			item.setSubmitter(user);

    		// use the layout of the first applicable initial transition, if any, otherwise the item layout
			List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(request, user, item);
			// Only the first available initial transition is used for the layout when more than
			// one applies.
			final TrackerLayoutDto layout = (initialTransitions != null && initialTransitions.size() > 0
					? resolver.getTransitionLayout(trackerId, initialTransitions.get(0))
					: resolver.getItemLayout(item));

			// then get the input fields - but only those that user can access ...
			fields = getFieldsSubset(request.getLocale(), layout,
									new SetableFields(tracker.isUsingWorkflow()) {

										@Override
										public boolean apply(TrackerLayoutLabelDto field) {
												// The field named by excludeField, if given, is left
												// out, and access level 3 is required for each
												// remaining field.
												return super.apply(field) &&
														(excludeField == null || !excludeField.equals(field.getName())) &&
														resolver.hasAccess(item, layout, field, 3);
										}
			});


    		for (ListIterator<TrackerLayoutLabelDto> fit = fields.listIterator(); fit.hasNext(); ) {
   				TrackerLayoutLabelDto field = fit.next();

   				// Fields with a non-blank default value are replaced in the list by a linked label
   				// whose proxy carries the decoded default as "initialValue"; reference defaults
   				// are decoded to entities first, and a null decoding leaves the field unchanged.
   				if (StringUtils.isNotBlank(field.getDefaultValue())) {
   					Object initialValue = field.getDefaultValue();

					if (TrackerItemFieldHandler.fieldIsReference(field)) {
						initialValue = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, field.getDefaultValue(), null);
					}

	   				if (initialValue != null) {
	   					TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
	   					proxy.setAttribute("initialValue", initialValue);
	   					fit.set(new LinkedLayoutLabelDto(proxy, field));
	   				}
   				}
    		}
	    }

    	return fields;
    }


   /**
    * Returns a list of fields updatable when transitioning to the state
    */
   @RequestMapping(value = { "/trackers/ajax/transition/updatableFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsUpdatableOnTransition")
   public List<TrackerLayoutLabelDto> getFieldsUpdatableOnTransition(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   final @RequestParam(value = "statusId", required = false) Integer statusId,
		   final @RequestParam(value = "excludeStatus", required = false) Boolean excludeStatus) {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	if (tracker != null) {
    			// need to get the item layout template
    			final TrackerLayoutDto layout = resolver.getStatusLayout(trackerId, statusId);

    			// required access level: 1 if the status field is excluded, otherwise 2
    			final int status = (Boolean.TRUE.equals(excludeStatus) ? 1 : 2);

    			// then get the input fields - but only those that user can access ...
    			TrackerItemDto item = new TrackerItemDto();
    			item.setTracker(tracker);
    			item.setSubmitter(user);
    			item.setModifier(user);
    			item.setAssignedTo(Collections.singletonList(user));
    			item.setSupervisors(item.getAssignedTo());

				fields = getFieldsSubset(request.getLocale(), layout,
												new FieldsUpdatableOnTransition(Boolean.TRUE.equals(excludeStatus)) {

													@Override
													public boolean apply(TrackerLayoutLabelDto field) {
														// The status field is always kept, regardless of the
														// user's access to it.
														return super.apply(field) &&
															(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId()) ||
																	resolver.hasAccess(item, layout, field, status));
													}
				});
    	}

    	return fields;
    }



   /**
    * Returns a list of fields readable when transitioning to the state
    */
   @RequestMapping(value = { "/trackers/ajax/transition/readableFields.spr" }, method = RequestMethod.GET)
   @ResponseView("FieldsUpdatableOnTransition")
   public List<TrackerLayoutLabelDto> getFieldsReadableOnTransition(HttpServletRequest request,
		   final @RequestParam("tracker_id") Integer trackerId,
		   final @RequestParam(value = "fromStatusId", required = false) Integer fromStatusId,
		   final @RequestParam(value = "toStatusId", required = true) Integer toStatusId) {

    	UserDto user = ControllerUtils.getCurrentUser(request);

    	final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
    	final TrackerDto tracker = resolver.getEntityCache().getTracker(trackerId);

    	List<TrackerLayoutLabelDto> fields = Collections.emptyList();

    	if (tracker != null) {

    			// With no matching transition from fromStatusId to toStatusId, the layout of the
    			// target status is used instead.
    			WorkflowTransitionDto transition = workflowTransitionDao.findByAlternateKey(trackerId, WorkflowTransitionDto.Event.StateTransition, fromStatusId, toStatusId);

    			TrackerLayoutDto layout = (transition != null ? resolver.getTransitionLayout(trackerId, transition) : resolver.getStatusLayout(trackerId, toStatusId));

    			// then get the input fields - but only those that user can access ...
    			TrackerItemDto item = new TrackerItemDto();
    			item.setTracker(tracker);
    			item.setSubmitter(user);
    			item.setModifier(user);
    			item.setAssignedTo(Collections.singletonList(user));
    			item.setSupervisors(item.getAssignedTo());

				fields = getFieldsSubset(request.getLocale(), layout,
												new VisibleFields(false) {

													@Override
													public boolean apply(TrackerLayoutLabelDto field) {
														// Access level 1 is enough for a field to be listed
														// as readable.
														return super.apply(field) && resolver.hasAccess(item, layout, field, 1);
													}
				});
    	}

    	return fields;
    }


	/**
	 * Returns the reference configuration of a reference field
	 *
	 * @param request
	 * @param trackerId
	 * @param revision
	 * @param fieldId
	 * @return
	 */
	@RequestMapping(value = { "/trackers/ajax/referenceFieldConfig.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Object getTrackerReferenceFieldConfig(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam("fieldId") Integer fieldId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// An empty map is returned when the tracker revision, the field or its reference type
		// cannot be found.
		Object result = Collections.EMPTY_MAP;

		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);

		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(fieldId);

			if (field != null) {
				Integer refType = field.getReferenceType();

				if (refType != null) {
						result = getReferenceConfig(request, user, tracker, field, refType, field.getReferenceFilters());
				}
			}
		}

		return result;
	}


	/**
	 * Returns the list of reference types
	 *
	 * @param request
	 * @param trackerId
	 * @return
	 */
	@RequestMapping(value = { "/trackers/ajax/referenceTypes.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Set<LabelValueBean> getTrackerReferenceTypes(HttpServletRequest request, @RequestParam("tracker_id") Integer trackerId) {
		UserDto user = ControllerUtils.getCurrentUser(request);

   		Map<LabelValueBean, Set<TrackerDto>> referenceTypes =
   			trackerManager.getReferenceTypes(user, request.getLocale(), trackerId, false,
   					EnumSet.of(TrackerManager.SpecialTrackerFilter.Children,
   							TrackerManager.SpecialTrackerFilter.Invisible), null);

		return referenceTypes.keySet();

	}

	/**
	 * Get a collection of choice field options that can be used as filter
	 *
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = { "/trackers/ajax/choiceFieldOptions.spr" }, method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerChoiceFieldOptions(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam("fieldId") Integer fieldId) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);

		// A missing revision and a non-tracker artifact both produce the same access-denied
		// message, so nothing reveals which case applied.
		if (tracker == null || !(tracker.getDto() instanceof TrackerDto)) {
			// don't put any detail there ...
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied",
					"User \"{0}\" has no permission to access {1} with id = {2}",
					(user != null ? user.getName() : "null"),
					trackerManager.getText(request, "tracker.label", "Tracker"),
					trackerId));
		}

		TrackerLayoutLabelDto field = trackerManager.getBasicLayout(tracker).getField(fieldId);

		// A null field is reported as a missing id when no fieldId was given, otherwise as a field
		// that does not exist yet.
		if (field == null) {
			if (fieldId == null) {
				throw new IllegalArgumentException("Field Id is required");
			}
			throw new IllegalArgumentException("Field is not created yet.");
		}
		// User reference fields are rejected even though they also pass the choice field check.
		if (field.isUserReferenceField() || !field.isChoiceField()) {
			throw new IllegalArgumentException("Tracker " + tracker + ", field " + field + " is not a choice field");
		}
		return getTrackerChoiceFieldOptions(request, user, tracker, field);
	}
}
