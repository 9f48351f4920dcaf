/*
 * Serves a popup that compares a tracker's current configuration with one stored revision, field
 * by field, and lets the user copy chosen field values back from that revision. Both handlers rely
 * on the enum TrackerFieldAction. Each of its constants can detect a difference in one tracker
 * field, render both sides as text, read the raw value and write it onto a tracker. getDiff loads
 * the current tracker and the revision, builds one FieldDiff per constant and puts a TrackerDiff
 * summary into the view model. sync clones the current tracker, copies each field named by its
 * constant name from the revision, and saves the clone through TrackerManager.
 */
package com.oblavel.codebeamer.controller.trackerdiff;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TrackerDiffController {
	/**
	 * Both handlers share this path; the POST mapping on sync names a method, so POST requests go
	 * to sync.
	 */
	private static final String DIFF_URL = "/trackerdiff/trackerdiff.spr";

	private static final String DIFF_VIEW_NAME = "/diff/trackerdiff.jsp";

	@Autowired
	private TrackerManager trackerManager;
	
	/** Resolving all messages in the code */
	@Autowired
	private SimpleMessageResolver messageResolver;
	

	/**
	 * Contains all property of the tracker which need to be displayed in the diff tooltip and which we should sync from a
	 * given version.
	 */
	private static enum TrackerFieldAction implements TrackerFieldValueChangeValidator, TrackerFieldLabelKeyResolver, TrackerFieldValueResolver, TrackerFieldValueUpdater {
		TRACKER_TEMPLATE_UPDATED("tracker.template.choose.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				// Boxed ids are compared by intValue because == on Integer objects compares
				// identity. The result is true when exactly one side is null or both are set and
				// unequal: 5 vs null gives true, null vs null gives false, 7 vs 7 gives false.
				return (source.getTemplateId() != null || target.getTemplateId() != null) && (source.getTemplateId() == null || target.getTemplateId() == null || source.getTemplateId().intValue() != target.getTemplateId().intValue());
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				// A null template id is shown as the localized "Not Set" text, not as an empty
				// string.
				return TrackerFieldAction.obtainStringValue(tracker.getTemplateId(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.getTemplateId();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setTemplateId((Integer) value);
			}
		},
		TRACKER_NAME_UPDATED("tracker.name.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				// StringUtils.equals treats two nulls as equal, but null vs "" counts as a
				// difference even though both render as "".
				return !StringUtils.equals(source.getName(), target.getName());
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(tracker.getName(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.getName();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setName((String) value);
			}
		},
		TRACKER_KEY_NAME_UPDATED("tracker.keyName.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				return !StringUtils.equals(source.getKeyName(), target.getKeyName());
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(tracker.getKeyName(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.getKeyName();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setKeyName((String) value);
			}
		},
		TRACKER_DEFAULT_LAYOUT_UPDATED("tracker.defaultViewType.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				// Layouts are compared only by name, so two different layouts with the same name
				// count as unchanged; a missing layout compares as a null name.
				String sourceName = source.getDefaultLayout() == null ? null : source.getDefaultLayout().getName();
				String targetName = target.getDefaultLayout() == null ? null : target.getDefaultLayout().getName();
				return !StringUtils.equals(sourceName, targetName);
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				if (tracker.getDefaultLayout() == null) {
					// A missing layout renders as an empty string, while the Boolean and Integer
					// fields render a null as "Not Set".
					return "";
				}
				return TrackerFieldAction.obtainStringValue(tracker.getDefaultLayout().getName(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				// The layout object itself is returned, so sync assigns the revision's layout
				// instance to the clone.
				return tracker.getDefaultLayout();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setDefaultLayout((NamedDto) value);
			}
		},
		TRACKER_DESCRIPTION_UPDATED("tracker.description.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				return !StringUtils.equals(source.getDescription(), target.getDescription());
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(tracker.getDescription(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.getDescription();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setDescription((String) value);
			}
		},
		TRACKER_AVAILABLE_AS_TEMPLATE_UPDATED("tracker.template.enabled") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				return source.isTemplate() != target.isTemplate();
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(Boolean.valueOf(tracker.isTemplate()), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				// The primitive is autoboxed to Boolean, which matches the Boolean cast in
				// updateValue.
				return tracker.isTemplate();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setTemplate((Boolean) value);
			}
		},
		TRACKER_WORKFLOW_ACTIVE_UPDATED("tracker.workflow.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				return source.isUsingWorkflow() != target.isUsingWorkflow();
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(Boolean.valueOf(tracker.isUsingWorkflow()), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.isUsingWorkflow();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				tracker.setUsingWorkflow((Boolean) value);
			}
		},
		TRACKER_VISIBILITY_UPDATED("tracker.visibility.label") {
			@Override
			public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target) {
				// This uses the same null-aware test as the template id, applied to a Boolean:
				// null vs false is a difference, and null vs null is not.
				return (source.getVisible() != null || target.getVisible() != null) && (source.getVisible() == null || target.getVisible() == null || source.getVisible().booleanValue() != target.getVisible().booleanValue());
			}

			@Override
			public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver) {
				return TrackerFieldAction.obtainStringValue(tracker.getVisible(), messageResolver);
			}

			@Override
			public Object obtainValue(TrackerDto tracker) {
				return tracker.getVisible();
			}

			@Override
			public void updateValue(TrackerDto tracker, Object value) {
				// The value may be null, because getVisible can return null and sync passes it
				// through unchanged.
				tracker.setVisible((Boolean) value);
			}
		};

		/** The label key of the field */
		private String labelKey;

		/**
		 * Instantiates a new tracker field action.
		 *
		 * @param labelKey the label key
		 */
		private TrackerFieldAction(String labelKey) {
			// Each constant carries the message key used as the row label on both sides of its
			// FieldDiff.
			this.labelKey = labelKey;
		}

		/**
		 * The three helper overloads are chosen by the compile-time type of the argument. The
		 * Boolean version has three outcomes: null maps to "Not Set", and true or false map to
		 * localized labels with English defaults.
		 */
		private static String obtainStringValue(Boolean value, SimpleMessageResolver messageResolver) {
			String stringValue = null;

			if(value == null) {
				stringValue = messageResolver.getMessage("tracker.configuration.history.plugin.field.value.empty", null, "Not Set");
			} else if (value) {
				stringValue = messageResolver.getMessage("boolean.true.label", null, "True");
			} else {
				stringValue = messageResolver.getMessage("boolean.false.label", null, "False");
			}

			return stringValue;
		}

		private static String obtainStringValue(Integer value, SimpleMessageResolver messageResolver) {
			String stringValue = null;

			if(value == null) {
				stringValue = messageResolver.getMessage("tracker.configuration.history.plugin.field.value.empty", null, "Not Set");
			} else {
				// Non-null ids are shown as plain decimal text, with no lookup of what the id
				// refers to.
				stringValue = String.valueOf(value);
			}

			return stringValue;
		}

		private static String obtainStringValue(String value, SimpleMessageResolver messageResolver) {
			String stringValue = null;

			// Both null and empty strings become "", so the string fields never show "Not Set".
			if(StringUtils.isEmpty(value)) {
				stringValue = "";
			} else {
				stringValue = value;
			}

			return stringValue;
		}

		@Override
		public String obtainLabelKey() {
			return this.labelKey;
		}
	}

	/**
	 * Updates a tracker field (synchronization).
	 */
	private static interface TrackerFieldValueUpdater {
		/**
		 * sync always passes the value returned by the same constant's obtainValue, so each
		 * constant's cast matches its own getter's type.
		 */
		public void updateValue(TrackerDto tracker, Object value);
	}

	/**
	 * Obtains a tracker field value.
	 */
	private static interface TrackerFieldValueResolver {
		public String obtainStringValue(TrackerDto tracker, SimpleMessageResolver messageResolver);
		
		public Object obtainValue(TrackerDto tracker);
	}

	/**
	 * Obtains a tracker field label.
	 */
	private static interface TrackerFieldLabelKeyResolver {
		public String obtainLabelKey();
	}

	/**
	 * Checks if a tracker field differs or not.
	 */
	private static interface TrackerFieldValueChangeValidator {
		public boolean isDifferentFieldValue(TrackerDto source, TrackerDto target);
	}

	/**
	 * Gets the diff markup data.
	 *
	 * @param request the request
	 * @param trackerId the tracker id
	 * @param version the version
	 * @param headVersion the head version
	 * @param model the model
	 * @return the diff
	 */
	@RequestMapping(value = DIFF_URL)
	public ModelAndView getDiff(HttpServletRequest request,
			@RequestParam("trackerId") final Integer trackerId,
			@RequestParam("version") final Integer version,
			@RequestParam("headVersion") final Integer headVersion,
			final Model model) throws IllegalArgumentException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		ModelAndView modelAndView = new ModelAndView(DIFF_VIEW_NAME);

		// The current tracker is the target side of the diff, and the stored revision is the
		// source.
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		try {
			// The return value is ignored. Any exception from the check sets "enabled" to false,
			// and a normal return sets it to true.
			trackerManager.isUserAdministrator(user, tracker);
			modelAndView.addObject("enabled", Boolean.TRUE);
		} catch(Exception ex) {
			modelAndView.addObject("enabled", Boolean.FALSE);
		}

		// If no tracker is found, no "diff" entry is added, but the view is still rendered with a
		// null "tracker".
		if (tracker != null) {

			final ArtifactRevision<TrackerDto> versionTracker = trackerManager.findArtifactRevision(ControllerUtils.getCurrentUser(request), trackerId, version);
			int diffCount = 0;
			List<FieldDiff> fieldsDiff = new ArrayList<FieldDiff>();
			FieldDiff fieldDiff = null;

			// One FieldDiff is built per constant, in declaration order, so reordering the enum
			// reorders the rows. With all eight constants, if only the name and description
			// differ, diffCount is 2 and the total is 8.
			for(TrackerFieldAction action : TrackerFieldAction.values()) {
				fieldDiff = createFieldDiff(action, versionTracker.getDto(), tracker);

				fieldsDiff.add(fieldDiff);
				if (fieldDiff.getDifferent()) {
					diffCount++;
				}
			}

			 // The summary holds the differing and total counts, the current name, the
			 // modification times of the current tracker and the revision, and the requested
			 // version.
			 modelAndView.addObject("diff",
											new TrackerDiff(Boolean.TRUE, diffCount, fieldsDiff.size(), tracker.getName(),
													tracker.getLastModifiedAt(), versionTracker.getDto().getLastModifiedAt(),
													version, fieldsDiff));
		}

		modelAndView.addObject("tracker", tracker);

		return modelAndView;
	}

	/**
	 * Creates the field diff.
	 *
	 * @param action the action
	 * @param source the source
	 * @param target the target
	 * @return the field diff
	 */
	private FieldDiff createFieldDiff(final TrackerFieldAction action, final TrackerDto source, final TrackerDto target) {
		// The constant's name becomes the field id that sync turns back into a constant with
		// valueOf. The label key appears once for each side, with the current tracker's text first
		// and the revision's text second.
		return new FieldDiff(
				action.name(), Boolean.TRUE, Boolean.TRUE,
				action.isDifferentFieldValue(source, target), action.obtainLabelKey(),
				action.obtainStringValue(target, messageResolver),
				action.obtainLabelKey(), action.obtainStringValue(source, messageResolver));
	}

	/**
	 * Syncs a tracker to an historical (specific) version.
	 *
	 * @param request the domain request
	 * @param response the domain response
	 * @param trackerId the tracker id
	 * @param trackerVersion the tracker version
	 * @param trackerFieldIds the tracker field ids
	 * @param model the model
	 * @return the string
	 */
	@RequestMapping(value = DIFF_URL, method = RequestMethod.POST)
	public String sync(final HttpServletRequest request, final HttpServletResponse response,
				@RequestParam("trackerId") final Integer trackerId,
				@RequestParam("trackerVersion") final Integer trackerVersion,
				@RequestParam("trackerFieldIds") final String[] trackerFieldIds,
				final Model model) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		// Unlike in getDiff, any exception from the admin check propagates here, so the update
		// below runs only when the check returns normally.
		trackerManager.isUserAdministrator(user, tracker);
		
		// The revision is looked up again from the submitted version, so the values copied come
		// from storage, not from the rendered diff.
		final ArtifactRevision<TrackerDto> versionTracker = trackerManager.findArtifactRevision(ControllerUtils.getCurrentUser(request), trackerId, trackerVersion);
		TrackerDto newTracker = null;

		// If the tracker, the revision or its DTO is missing, nothing is saved, yet the same
		// close-popup view is still returned.
		if (tracker != null && versionTracker != null && versionTracker.getDto() != null) {
			// Changes are made on a clone, so the loaded tracker object is not modified before the
			// save.
			newTracker = (TrackerDto) tracker.clone();
			TrackerFieldAction action = null;

			for(String trackerFieldId : trackerFieldIds) {
				// valueOf needs the exact constant name and throws IllegalArgumentException for an
				// unknown id. A repeated id just copies the same value again.
				action = TrackerFieldAction.valueOf(trackerFieldId);

				// The raw value is read from the revision and written to the clone through the
				// same constant, so the types match.
				action.updateValue(newTracker, action.obtainValue(versionTracker.getDto()));
			}

			// All selected fields are saved together in a single update call.
			trackerManager.update(user, newTracker, request);
		}

		// The popup is closed whether or not an update took place.
		return "/menu/closePopup.jsp";
	}
}
