/*
 * Serves the browser's autocomplete and small AJAX requests, and returns either hand-built or
 * Jackson-serialized JSON strings. Every suggestion request takes the same path. Candidates are
 * gathered for the field or selector kind. filterReferences then keeps those that the shared
 * defaultAdapters chain says match the typed text and that NotYetSelectedIdentifiable has not seen
 * selected. The list is cut to MAX_REFERENCE_SUGGESTION_RESULTS, and the same chain renders each
 * survivor into an EntityAutoCompleteJSON bean. For each object the first adapter that accepts it
 * does both the matching and the rendering. The other methods pass labels, subscriptions, ratings,
 * version issues and message codes to managers and wrap the results as JSON.
 */
package com.oblavel.codebeamer.ajax;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ObjectRatingManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.taglib.ColoredEntityIconTag;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;

import info.bliki.commons.validator.routines.EmailValidator;

import java.io.IOException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AjaxServiceImpl implements AjaxService {
	private static Logger log = Logger.getLogger(AjaxServiceImpl.class);

	/** Maximum number of suggestions returned by the autocomplete calls. */
	private static final int MAX_REFERENCE_SUGGESTION_RESULTS = 15;

	/** Should we use case sensitive search for references. */
	private boolean REFERENCE_SUGGESTION_CASE_SENSITIVE = false;

	/**
	 * When the typed filter equals this text, ignoring case while the flag above is false, the
	 * current user is put at the front of reference and user suggestions.
	 */
	public static final String FILTER_ME = "me";

	/**
	 * One autocomplete entry. Jackson serializes it through its getters, so the JSON keys follow
	 * the getter names and the fallbacks in getDetailedHTML and getTooltip apply to the output.
	 * The adapters in the outer class write shortHTML, detailedHTML and several flags directly as
	 * fields.
	 */
	public static class EntityAutoCompleteJSON {
        /** detailed rendering */
		private String detailedHTML;
        /**
         * Escaped plain label. It is the fallback for the detailed view and the tooltip, and
         * renderReferencesForAutoComplete drops any entry where it stays null.
         */
        private String shortHTML;
		private String tooltip;
        /** entity id */
        private String id;
        /**
         * When true, the defaultAdapters wrapper puts an entity icon in front of detailedHTML. The
         * user adapter turns it off because it renders its own photo.
         */
        private boolean showEntityTypeIcon = true;
        /**
         * Set only by the tracker item adapter. When it is non-null,
         * renderReferencesForAutoComplete copies the field's suspect and dependency settings and a
         * version number into this entry.
         */
        private Integer trackerItemId = null;
        private String branchName = null;
        /**
         * These four default to FALSE rather than null, so the JSON carries a boolean even for
         * entries that never receive field settings.
         */
        private Boolean propagateSuspects = Boolean.FALSE;
        private Boolean reverseSuspect = Boolean.FALSE;
        private Boolean bidirectionalSuspect = Boolean.FALSE;
        private Boolean propagateDependencies = Boolean.FALSE;

        /**
         * Filled from referenceSettingManager for tracker item entries only; null for every other
         * entry.
         */
        private Integer version = null;

		// selectable/disabled allow the server to fine-tune the autocompletion results.
        // If it is set to false then the element is disabled/can not be selected.
		private boolean selectable = true;
		/**
		 * disabled is set for users who are not activated. selectable is turned off only by
		 * renderEmail, for a filter that fails e-mail validation.
		 */
		private boolean disabled = false;

		/**
		 * Falls back to the short form, so entries that set only shortHTML still show something in
		 * the list.
		 */
		public String getDetailedHTML() {
			if (detailedHTML == null) {
				return shortHTML;
			} else {
				return detailedHTML;
			}
		}

		public void setDetailedHTML(String detailedHTML) {
			this.detailedHTML = detailedHTML;
		}

		/**
		 * Every read passes the stored value through EntityReferenceManager.abbreviate. The JSON
		 * output and the sort in renderReferencesForAutoComplete therefore both see the
		 * abbreviated value, not the raw field.
		 */
		public String getShortHTML() {
			return EntityReferenceManager.abbreviate(shortHTML);
		}

		public void setShortHTML(String shortHTML) {
			this.shortHTML = shortHTML;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Without an explicit tooltip, the raw shortHTML field is returned, not the abbreviated
		 * value from getShortHTML.
		 */
		public String getTooltip() {
			if (tooltip == null) {
				return shortHTML;
			} else {
				return tooltip;
			}
		}

		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}

		public boolean isShowEntityTypeIcon() {
			return showEntityTypeIcon;
		}

		public void setShowEntityTypeIcon(boolean showEntityTypeIcon) {
			this.showEntityTypeIcon = showEntityTypeIcon;
		}

		public Integer getTrackerItemId() {
			return trackerItemId;
		}

		public void setTrackerItemId(Integer trackerItemId) {
			this.trackerItemId = trackerItemId;
		}

		public String getBranchName() {
			return branchName;
		}

		public void setBranchName(String branchName) {
			this.branchName = branchName;
		}

		public Boolean getPropagateSuspects() {
			return propagateSuspects;
		}

		public void setPropagateSuspects(Boolean propagateSuspects) {
			this.propagateSuspects = propagateSuspects;
		}

		public Boolean getReverseSuspect() {
			return reverseSuspect;
		}

		public void setReverseSuspect(Boolean reverseSuspect) {
			this.reverseSuspect = reverseSuspect;
		}

	    public Boolean getBidirectionalSuspect() {
			return bidirectionalSuspect;
		}

		public void setBidirectionalSuspect(Boolean bidirectionalSuspect) {
			this.bidirectionalSuspect = bidirectionalSuspect;
		}

		public Boolean getPropagateDependencies() {
			return propagateDependencies;
		}

		public void setPropagateDependencies(Boolean propagateDependencies) {
			this.propagateDependencies = propagateDependencies;
		}

		public Integer getVersion() {
			return version;
		}

		public void setVersion(Integer version) {
			this.version = version;
		}

		public boolean isSelectable() {
			return selectable;
		}

		public void setSelectable(boolean selectable) {
			this.selectable = selectable;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		@Override
		public String toString() {
			// Prints the raw fields, not the getter fallbacks, so a null detailed form shows as
			// null here.
			return "EntityAutoCompleteJSON[id='" + id + "', short='" + shortHTML + "', detailed='" + detailedHTML + "']";
		}
	}


	/**
	 * Injected after construction. The adapters built in the constructor use these managers only
	 * when they match or render, and by then injection is done.
	 */
	@Autowired
	private UserManager userManager;
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private SubscriptionManager subscriptionManager;
	@Autowired
	private ObjectRatingManager objectRatingManager;
	@Autowired
	private EntityReferenceManager entityReferenceManager;
	@Autowired
	private ReferenceSettingManager referenceSettingManager;
	@Autowired
	private EntityLabelManager entityLabelManager;
	@Autowired
	private TrackerItemManager trackerItemManager;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	/**
	 * Accepts only the references that are not yet selected.
	 */
	class NotYetSelectedIdentifiable implements Predicate {
		/**
		 * Raw id strings from the comma-separated selection. Null means nothing is selected, and
		 * evaluate then accepts every candidate. getReferenceFieldSuggestions also reads this set
		 * directly to build the item ids to exclude.
		 */
		private Set<String> selectedItemIds = null;
		/** Value of unset reference. */
		private String unsetValue = null;

		/**
		 * @param selectedItemsId all selectedItems
		 */
		public NotYetSelectedIdentifiable(String selectedItemsId) {
			// Example: "7,9" gives {"7","9"}. String.split keeps inner empty tokens, so "7,,9"
			// also adds an empty string to the set.
			if (selectedItemsId != null) {
				selectedItemIds = new HashSet<String>(Arrays.asList(selectedItemsId.split("\\,")));
			}
		}

		/**
		 * getId returns this value when a candidate's own id comes out null, so an unset entry is
		 * compared against the selection by the command's unset value.
		 */
		public void setUnsetValue(String unsetValue) {
			this.unsetValue = unsetValue;
		}

		/**
		 * Rejects a candidate only when a selection exists and the key from getId is in it. A
		 * candidate whose key cannot be derived is always kept. Example: with selection {"7","9"},
		 * a LabelValueBean valued "9" gives false and one valued "8" gives true.
		 */
		public boolean evaluate(Object object) {
			if (selectedItemIds == null) {
				return true; //nothing selected
			} else {
				String refId = getId(object);
				if (refId == null) {
					return true;
				} else {
					// if this value is already selected then skip it
					if (selectedItemIds.contains(refId)) {
						if (log.isDebugEnabled()) {
							log.debug("Skipping ajax reference, because its is already selected:" + object);
						}
						return false;
					} else { //not yet selected
						return true;
					}
				}
			}
		}

		/**
		 * The comparison key depends on the type, checked in this order: a layout field's filter,
		 * a bean's value, an identifiable's stripped reference id (or its name when it has no id),
		 * then a group's reference id taken from its attributes. Any other type yields null and so
		 * always passes evaluate.
		 */
		protected String getId(Object object) {
        	if (object instanceof TrackerLayoutLabelDto) {
        		TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
        		return field.getFilter();
        	} else if (object instanceof LabelValueBean) {
        		LabelValueBean labelValueBean = (LabelValueBean) object;
        		return labelValueBean.getValue();
        	} else if (object instanceof IdentifiableDto) {
        		IdentifiableDto dto = (IdentifiableDto)object;
				if (dto.getId() != null) {
	        		return StringUtils.defaultString(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(dto)), unsetValue);
				} else if (dto instanceof NamedDto) {
					return StringUtils.defaultString(((NamedDto) dto).getName(), unsetValue);
				} else {
					return null;
				}
			} else if (object instanceof UserGroup) {
        		UserGroup group = (UserGroup) object;
        		return StringUtils.defaultString(ReferenceHandlerSupport.getReferenceId(group.getAttributes()), unsetValue);
        	}  else {
        		return null;
        	}
        }
	}

	/**
	 * Sends each call to the first registered adapter whose accepts returns true. Registration
	 * order therefore decides which adapter handles an object that several would accept, such as
	 * any NamedDto subtype. The chain accepts an object when any member does.
	 */
	static class ReferenceAdapterChainOfResponsibility implements IReferenceAutocompleteAdapter {
		/**
		 * Searched in insertion order. The constructor adds the catch-all NamedDto and
		 * LabelValueBean adapters after the type-specific ones.
		 */
		private List<IReferenceAutocompleteAdapter> adapters = new ArrayList<IReferenceAutocompleteAdapter>();

		public void addAdapter(IReferenceAutocompleteAdapter adapter) {
			adapters.add(adapter);
		}

		/**
		 * Remembers the adapter chosen for a recent object, so the render that follows a match on
		 * the same candidate skips the scan. Guava's weakKeys compares keys by identity, so an
		 * equal but distinct object is scanned again. At most 100 entries are kept, and each
		 * expires one minute after its last access.
		 */
		private Cache<Object, IReferenceAutocompleteAdapter> adapterCache =
				CacheBuilder.newBuilder().maximumSize(100)
				.expireAfterAccess(1, TimeUnit.MINUTES).weakKeys().build();

		/**
		 * Returns null when no adapter accepts. Misses are not cached, so an unknown type is
		 * rescanned on every call.
		 */
		private IReferenceAutocompleteAdapter firstAccepts(Object object) {
			IReferenceAutocompleteAdapter adapterCached = adapterCache.getIfPresent(object);
			if (adapterCached != null) {
				return adapterCached;
			} else {
				for (IReferenceAutocompleteAdapter adapter: adapters) {
					if (adapter.accepts(object)) {
						adapterCache.put(object, adapter);
						return adapter;
					}
				}
				return null;
			}
		}

		@Override
		public boolean accepts(Object object) {
			return firstAccepts(object) != null;
		}

		@Override
		public boolean matches(Object object, String autoCompleteFilter, Locale locale) {
			IReferenceAutocompleteAdapter adapter = firstAccepts(object);
			// An object that no adapter accepts never matches, so filterReferences drops it.
			return adapter != null && adapter.matches(object, autoCompleteFilter, locale);
		}

		@Override
		public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
			IReferenceAutocompleteAdapter adapter = firstAccepts(object);
			// The adapter type is raw, so the object is passed without a cast check; accepts has
			// already tested its type.
			return adapter == null ? null :
				adapter.render(object, autoCompleteFilter, contextPath, locale, user, sourceTracker);
		}
	}

	/**
	 * matches decides whether an entity passes the typed filter, and render builds its entry. The
	 * chain calls both with plain Objects, so accepts must guard the type first.
	 */
	interface IReferenceAutocompleteAdapter<T> {
		boolean accepts(Object object);
		boolean matches(T object, String autoCompleteFilter, Locale locale);
		EntityAutoCompleteJSON render(T object, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker);
	}

	/**
	 * The one chain this class uses everywhere. It is extended so that after any adapter renders,
	 * a missing id is filled from an identifiable object's stripped reference id. If the entry
	 * keeps its icon, detailedHTML is also wrapped in a two-cell table with the entity icon.
	 */
	private ReferenceAdapterChainOfResponsibility defaultAdapters = new ReferenceAdapterChainOfResponsibility() {
		public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
			EntityAutoCompleteJSON rendered = super.render(object, autoCompleteFilter, contextPath, locale, user, sourceTracker);
			if (rendered != null) {
				if (rendered.getId() == null && object instanceof IdentifiableDto) {
					rendered.setId(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId((IdentifiableDto) object)));
				}
				// renderIcon returns an empty string for types without an icon, and then
				// detailedHTML is left unwrapped.
				if (rendered.isShowEntityTypeIcon()) {
					String iconImage = renderIcon(object, contextPath);
					if (StringUtils.isNotEmpty(iconImage)) {
						rendered.detailedHTML = "<table><tr><td class='icon'>" + iconImage + "</td><td>" + rendered.detailedHTML + "</td></tr></table>";
					}
				}
			}
			return rendered;
		}
	};

	/**
	 * Registers the adapters in the order the chain consults them. defaultAdapters already exists
	 * here because field initializers run before the constructor body.
	 */
	public AjaxServiceImpl() {
		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<UserDto>() {

			public boolean accepts(Object object) {
				return object instanceof UserDto;
			}

			@Override
			public boolean matches(UserDto user, String autoCompleteFilter, Locale locale) {
				// A user matches when the filter occurs in the account name, first name, last name
				// or e-mail. For example, "smi" matches a last name "Smith". Null parts never
				// match.
				boolean match = false;
				match |= checkMatch(user.getName(), autoCompleteFilter);
				match |= checkMatch(user.getFirstName(), autoCompleteFilter);
				match |= checkMatch(user.getLastName(), autoCompleteFilter);
				match |= checkMatch(user.getEmail(), autoCompleteFilter);
				return match;
			}

			@Override
			public EntityAutoCompleteJSON render(UserDto user, String autoCompleteFilter, String contextPath, Locale locale, UserDto currentUser, TrackerDto sourceTracker) {
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
				// A user without a database id takes eauthid as its id. getUserFieldSuggestions
				// stores the unset value there for its unset user.
				rendered.setId(user.getId() != null ? ReferenceHandlerSupport.getReferenceId(user) : user.getEauthid());
				rendered.shortHTML = userManager.getAliasName(user);

				// The photo path from userPhotoManager is prefixed with the context path, so it
				// resolves under the application's mount point.
				String userPhotoURL = contextPath + userPhotoManager.getUserPhotoUrl(user.getId(), false);
				rendered.showEntityTypeIcon = false;
				// The alias, real name and e-mail go through escapeHtmlAttribute for the
				// single-quoted data attributes and through highlightMatch for the visible cells.
				// For an inactive user the alias is wrapped in a disabledUser span.
				rendered.detailedHTML = "<table data-id='" + user.getId() + "' data-username='" + escapeHtmlAttribute(userManager.getAliasName(user))+ "' data-fullname='" + escapeHtmlAttribute(user.getRealName())+ "' data-lastlogin='" + ( user.getLastLogin() == null ? "" : user.getLastLogin()) + "' data-email='" + escapeHtmlAttribute(user.getEmail()) + "'><tr><td class='userIcon'><img src='"+userPhotoURL+"'></td><td>" + (!user.isActivated() ? "<span class='disabledUser'>" : "") + highlightMatch(userManager.getAliasName(user), autoCompleteFilter) + (!user.isActivated() ? "</span>" : "") + "<br>" + highlightMatch(user.getRealName(), autoCompleteFilter) + "<br><small>" + highlightMatch(user.getEmail(), autoCompleteFilter) + "</small></td></tr></table>";
				// Inactive users are marked disabled here, not removed. Removing them is left to
				// getUserFieldSuggestions, and only when disabled users are excluded.
				rendered.disabled = !user.isActivated();
				return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<RoleDto>() {

			public boolean accepts(Object object) {
				return object instanceof RoleDto;
			}

			@Override
			public boolean matches(RoleDto role, String autoCompleteFilter, Locale locale) {
                String label = role.getName();
                // Only a stored role with a locale gets a translated label from
                // "role.<name>.label". The id-less unset role keeps its literal name, which render
                // repeats so that matching and display agree.
                if (role.getId() != null && locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }
				return checkMatch(label, autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(RoleDto role, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
                String label = role.getName();
                if (role.getId() != null && locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	// The unset role has no id, so its description carries the unset value and becomes
            	// the id, and its short form is "--".
            	rendered.setId(role.getId() != null ? ReferenceHandlerSupport.getReferenceId(role) : role.getDescription());
            	rendered.shortHTML = role.getId() != null ? StringEscapeUtils.escapeHtml(label) : "--";

				StringBuilder buffer = new StringBuilder(128);
				buffer.append(highlightMatch(label, autoCompleteFilter));
				// Example detail for a stored role: "Developer (Role, Writes code)". The
				// description part is added only for stored roles with a non-blank description.
				buffer.append(" <span class='subtext'>(").append(getText(locale, "role.label", "Role"));

            	if (role.getId() != null) {
                	String descr = role.getDescription();
                	if (StringUtils.isNotBlank(descr)) {
                    	buffer.append(", ").append(StringEscapeUtils.escapeHtml(descr));
                	}
            	}
            	buffer.append(")</span>");

            	rendered.detailedHTML = buffer.toString();
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerDto>() {

			public boolean accepts(Object object) {
				return object instanceof TrackerDto;
			}

			@Override
			public boolean matches(TrackerDto tracker, String autoCompleteFilter, Locale locale) {
				// With a locale, the name comes from trackerManager.getName, so filtering here and
				// display in render use the same localized label.
				String label = (locale == null) ? tracker.getName() : trackerManager.getName(locale, tracker);
				return checkMatch(label, autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(TrackerDto tracker, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
				String label = (locale == null) ? tracker.getName() : trackerManager.getName(locale, tracker);

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(ReferenceHandlerSupport.getReferenceId(tracker));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(label);

				StringBuffer buffer = new StringBuffer(highlightMatch(label, autoCompleteFilter));
				// The project name is appended in parentheses as subtext only when it is present.
				if (tracker != null && tracker.getProject() != null && tracker.getProject().getName() != null) {
					buffer.append(" <span class='subtext'>(").append(StringEscapeUtils.escapeHtml(tracker.getProject().getName())).append(")</span>");
				}
				rendered.detailedHTML = buffer.toString();
				return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerItemDto>() {

			public boolean accepts(Object object) {
				return object instanceof TrackerItemDto;
			}

			@Override
			public boolean matches(TrackerItemDto item, String autoCompleteFilter, Locale locale) {
				return checkMatch(item.getName(), autoCompleteFilter)
					|| checkMatch(item.getKeyAndId(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(TrackerItemDto item, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
				StringBuilder buf = new StringBuilder(120);
            	String rawName = item.getName();
            	// An item without a summary is labelled "[ISSUE:<id>]" followed by the localized
            	// no-summary text, so it still has a visible name.
            	if (rawName == null || StringUtils.isEmpty(rawName)) {
        			rawName = "[ISSUE:" + item.getId() + "] " + messageSource.getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale);
            	}
            	String name = StringEscapeUtils.escapeHtml(rawName);

            	boolean isBranchItem = item.isBranchItem();
            	// Branch items get an extra CSS class on this outer span. The span is closed only
            	// after the subtext.
            	buf.append("<span"+(isBranchItem ? " class=\"referenceSuggestionBranchItem\"" : "")+">");
            	buf.append(highlightMatch(rawName, autoCompleteFilter));

            	// The source tracker counts as the current branch only when it is itself a branch.
            	BranchDto currentBranch = (sourceTracker != null && sourceTracker.isBranch()) ? BranchDto.narrow(sourceTracker) : null;

            	String branchName = "";
            	// A branch item shows its own branch name unless it lies on the current branch.
            	// Otherwise, when editing on a branch and the item sits in that branch's tracker,
            	// a master badge is shown instead. Names longer than 30 characters are shortened
            	// in the middle with "~".
            	if(item.isBranchItem() && ((currentBranch != null && !item.getBranch().getId().equals(currentBranch.getId())) || (currentBranch == null))) {
            		branchName = item.getBranch().getName();
            		buf.append("<span title=\""+StringEscapeUtils.escapeHtml(branchName)+"\" class=\"referenceSuggestionBranchBadge\">"+StringEscapeUtils.escapeHtml(StringUtils.abbreviateMiddle(branchName, "~", 30))+"</span>");
            	} else if(currentBranch != null && item.getTracker().getId().equals(currentBranch.getTrackerIdOfBranch())) {
            		// This should be master branch
            		branchName = messageSource.getMessage("tracker.branching.master.label", null, locale);
            		buf.append("<span class=\"referenceSuggestionBranchBadge masterBranchBadge\">"+StringEscapeUtils.escapeHtml(branchName)+"</span>");
            	}

            	// The subtext lists the project, then the tracker name with branch from
            	// trackerManager, then the highlighted key and id, with SEPARATOR between them.
            	buf.append(" <span class='subtext'>(");
            	if(item.getProject() != null) {
            		buf.append(StringEscapeUtils.escapeHtml(item.getProject().getName()));
            	}
            	if(item.getTracker() != null) {
            		buf.append(SEPARATOR);
            		buf.append(StringEscapeUtils.escapeHtml(trackerManager.getBranchNameWithMasterTracker(user, item.getTracker(), locale)));
            	}
            	buf.append(SEPARATOR);
                buf.append(highlightMatch(item.getKeyAndId(), autoCompleteFilter));
                buf.append(")</span>");
                buf.append("</span>");

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(item)));
				rendered.shortHTML = name;
				rendered.detailedHTML = buf.toString();
				rendered.trackerItemId = item.getId();

				// The branch name is empty unless a branch badge was drawn. It is abbreviated and
				// escaped the same way as the badge text.
				rendered.setBranchName(StringEscapeUtils.escapeHtml(StringUtils.abbreviateMiddle(branchName, "~", 30)));
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerChoiceOptionDto>() {

			public boolean accepts(Object object) {
				return object instanceof TrackerChoiceOptionDto;
			}

			@Override
			public boolean matches(TrackerChoiceOptionDto option, String autoCompleteFilter, Locale locale) {
				// Matching and display share getLabel, so typing part of the unset label finds the
				// unset option.
				String label = getLabel(option, locale);
				return checkMatch(label, autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(TrackerChoiceOptionDto option, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
				String label = getLabel(option, locale);

           		EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	// An option without an id is the unset option: its name becomes the id and "--"
            	// the short form.
            	rendered.setId(option.getId() != null ? ReferenceHandlerSupport.getReferenceId(option) : option.getName());
				rendered.shortHTML = option.getId() != null ? StringEscapeUtils.escapeHtml(label) : "--";

				rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
				return rendered;
			}

			// With a locale, stored options are translated through "tracker.choice.<name>.label".
			// Null or id-less options get the unset label, localized only when a locale is given.
			protected String getLabel(TrackerChoiceOptionDto option, Locale locale) {
				if (option == null || option.getId() == null) {
					return "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
           		} else {
                    return (locale == null) ? option.getName() : getText(locale, "tracker.choice." + option.getName() + ".label", option.getName());
                }
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerLayoutLabelDto>() {

			public boolean accepts(Object object) {
				return object instanceof TrackerLayoutLabelDto;
			}

			@Override
			public boolean matches(TrackerLayoutLabelDto field, String autoCompleteFilter, Locale locale) {
				// Labels are localized through "tracker.field.<label>.label" only when a locale is
				// given. getUserFieldSuggestions passes none, so there the raw label is both
				// matched and shown.
				String label = (locale == null) ? field.getLabel() : getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel());
				return checkMatch(label, autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(TrackerLayoutLabelDto field, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
				String label = (locale == null) ? field.getLabel() : getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel());

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	// The filter string serves as the id, which is the same key
            	// NotYetSelectedIdentifiable.getId uses for layout fields.
            	rendered.setId(field.getFilter());
            	rendered.shortHTML = StringEscapeUtils.escapeHtml(label);
            	rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<ScmRepositoryDto>() {

			public boolean accepts(Object object) {
				return object instanceof ScmRepositoryDto;
			}

			@Override
			public boolean matches(ScmRepositoryDto repository, String autoCompleteFilter, Locale locale) {
				// Repositories match on their name only. The detail adds the project and a type
				// name localized through "scmtype.<type>.displayname".
				return checkMatch(repository.getName(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(ScmRepositoryDto repository, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {

            	StringBuilder buf = new StringBuilder(120);
                buf.append(highlightMatch(repository.getName(), autoCompleteFilter));
            	buf.append(" <span class='subtext'>(");
            	if(repository.getProject() != null) {
            		buf.append(StringEscapeUtils.escapeHtml(repository.getProject().getName()));
                	buf.append(SEPARATOR);
            	}
                String iName = (locale == null) ? repository.getType().getName() : getText(locale, "scmtype." + repository.getType().getName() + ".displayname", repository.getType().getName());
            	buf.append(StringEscapeUtils.escapeHtml(iName));
                buf.append(")</span>");

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(ReferenceHandlerSupport.getReferenceId(repository));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(repository.getName());
				rendered.detailedHTML = buf.toString();
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<ReferenceDto>() {

			public boolean accepts(Object object) {
				return object instanceof ReferenceDto;
			}

			@Override
			public boolean matches(ReferenceDto object, String autoCompleteFilter, Locale locale) {
				// Every ReferenceDto is treated as the unset entry. It is matched against the
				// unset label rather than its own name, and its name, set to the unset value,
				// becomes the id.
				String label =  "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
				return checkMatch(label, autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(ReferenceDto object, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
				String label =  "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(object.getName()); // the unset value serves as the id
            	rendered.shortHTML = "--";
            	rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<NamedDto>() {

			public boolean accepts(Object object) {
				return object instanceof NamedDto;
			}

			@Override
			public boolean matches(NamedDto object, String autoCompleteFilter, Locale locale) {
				// Catch-all for named entities that no earlier adapter accepted; they match on the
				// name alone.
				return checkMatch(object.getName(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(NamedDto namedDto, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
            	// Project-aware entities get the project name as subtext. Otherwise, artifacts for
            	// which isA(18) holds get a "Group" subtext with their description, and anything
            	// else shows only the highlighted name.
            	ProjectDto project = namedDto instanceof ProjectAwareDto ? ((ProjectAwareDto)namedDto).getProject() : null;

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(namedDto)));
            	rendered.shortHTML = StringEscapeUtils.escapeHtml(namedDto.getName());

            	if (project != null) {
					StringBuilder buf = new StringBuilder(80);
					buf.append(highlightMatch(namedDto.getName(), autoCompleteFilter));
					if (project != null && project.getName() != null) {
						buf.append(" <span class='subtext'>(");
						buf.append(SEPARATOR);
						buf.append(StringEscapeUtils.escapeHtml(project.getName()));
						buf.append(")</span>");
					}
					rendered.detailedHTML = buf.toString();
            	} else if (namedDto instanceof ArtifactDto && ((ArtifactDto) namedDto).isA(18)) {
            		ArtifactDto group = (ArtifactDto) namedDto;

                    // An id-less group takes its id from the "unsetValue" string property and
                    // shows "--". getUserFieldSuggestions sets that property on its unset group.
                    if (group.getId() == null) {
                    	rendered.setId(group.getString("unsetValue"));
                    	rendered.shortHTML = "--";
                    }

            		StringBuilder buffer = new StringBuilder(128);
            		buffer.append(highlightMatch(group.getName(), autoCompleteFilter));
            		buffer.append(" <span class='subtext'>(").append(getText(locale, "group.label", "Group"));

            		if (StringUtils.isNotBlank(group.getDescription())) {
            			buffer.append(", ").append(StringEscapeUtils.escapeHtml(group.getDescription()));
            		}
            		buffer.append(")</span>");

                	rendered.detailedHTML = buffer.toString();
            	} else {
            	    rendered.detailedHTML = highlightMatch(namedDto.getName(), autoCompleteFilter);
            	}
            	return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<LabelValueBean>() {

			@Override
			public boolean accepts(Object object) {
				return object instanceof LabelValueBean;
			}

			@Override
			public boolean matches(LabelValueBean object, String autoCompleteFilter, Locale locale) {
				return checkMatch(object.getLabel(), autoCompleteFilter)
					|| checkMatch(object.getValue(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(LabelValueBean object, String autoCompleteFilter, String contextPath, Locale locale, UserDto user, TrackerDto sourceTracker) {
            	// A label starting with "--" marks the unset entry: it shows "--" as short form
            	// and its bare label as detail. For the bean ("Germany","DE"), the detail is
            	// "Germany (DE)", and the filter "de" matches it through the value.
            	boolean nullValue = StringUtils.startsWith(object.getLabel(), "--");

				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
            	rendered.setId(object.getValue());
            	rendered.shortHTML = nullValue ? "--" : StringEscapeUtils.escapeHtml(object.getLabel());
            	rendered.detailedHTML = highlightMatch(nullValue ? object.getLabel() : (object.getLabel() + " ("+ object.getValue() + ")"), autoCompleteFilter);
            	return rendered;
			}
		});
	}

	@Override
	public String getLabelSuggestions(final UserDto user, final String label) {
		List<String> labelSuggestions = entityLabelManager.findLabelSuggestions(user, label);

		StringBuilder buffer = new StringBuilder();
		buffer.append("{\"resultset\":[");
		for (Iterator<String> it = labelSuggestions.iterator(); it.hasNext();) {
			String labelName = it.next();
			buffer.append("{\"name\":\"" + StringEscapeUtils.escapeJava(labelName) + "\"}");
			if (it.hasNext()) {
				buffer.append(",");
			}
		}
		buffer.append("]}");

		if (log.isDebugEnabled()) {
			log.debug("Found <"+buffer+"> for <" + label + ">");
		}

		return buffer.toString();
	}

	@Override
	public void setNotification(final UserDto user, final Integer entityTypeId, final Integer entityId, final boolean subscribed) {
		log.info((subscribed ? "Subscribing" : "Unsubscribing") + " entity type=" + entityTypeId + " ID=" + entityId + " for " + user);
		// The entity id reaches the subscription manager wrapped in a RoleDto. The subscribed flag
		// is passed through unchanged.
		subscriptionManager.updateSubscription(user, entityTypeId, new RoleDto(entityId), subscribed);
	}

	@Override
	public ObjectRatingStatsDto setObjectRating(final UserDto user, final Integer entityTypeId, final Integer entityId, final Integer rating, final String comment, boolean ratingType) {
		// update the rating
		log.info("User " + user + " is setting rating on entityTypeId=" + entityTypeId + ", entityId=" + entityId + " to rating=" + rating + ", comment=<" + comment + ">");

		ObjectRatingDto ratingDto = new ObjectRatingDto(entityTypeId, entityId, user, rating);
		ratingDto.setComment(comment);
		ratingDto.setRatingType(ratingType);
		objectRatingManager.setRating(ratingDto);

		// The stats are read after setRating, so they include the rating just stored.
		return objectRatingManager.findRatingStatsForEntity(entityTypeId, entityId);
	}

	/**
	 * Picks one of three modes from the command. Work item and report modes go to their own
	 * methods. Otherwise suggestions come from the tracker field named by the command. Both mode
	 * flags must be non-null, because equals is called on them.
	 */
	@Override
	public String getReferenceFieldSuggestions(UserDto currentUser, String autoCompleteFilter, SelectReferenceCommand command, String contextPath, Locale locale) throws JsonGenerationException, JsonMappingException, IOException {
		if(command.getWorkItemMode().equals(Boolean.TRUE)) {
			// This is workItem mode
			return getWorkItemSuggestions(currentUser, autoCompleteFilter, command.getWorkItemTrackerIds(), contextPath, locale);
		} else if (command.getReportMode().equals(Boolean.TRUE)){
			return getReportSuggestions(currentUser, autoCompleteFilter, contextPath, locale);
		} else {
			// This is normal tracker item mode
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);

			TrackerDto tracker = resolver.getEntityCache().getTracker(command.getTracker_id());
			// The field and its per-status defaults come from the tracker's basic layout. Defaults
			// exist only when a status id is given and the layout holds an entry for the field.
			// Their filter narrows the values offered below.
			TrackerLayoutDto layout = resolver.getBasicLayout(command.getTracker_id());
			TrackerLayoutLabelDto field = layout != null ? layout.getField(command.getLabelId()) : null;
			TrackerLayoutLabelDto defaults = (field != null && command.getStatus_id()!=null) ?  layout.getDefaultsPerField(command.getStatus_id()).get(field.getId()) : null;
			// Context and selection arrive URL-encoded. The context is needed only by fields that
			// depend on another field's value.
			String context = command.getContext() != null ? URLCoder.decode(command.getContext()) : null;
			NotYetSelectedIdentifiable notYetSelected = new NotYetSelectedIdentifiable(command.getSelectedItems() != null ?  URLCoder.decode(command.getSelectedItems()) : null);
			ReferenceDto<ReferableDto> nullReference = null;

			Collection<?> suggestions = Collections.emptyList();

			// With showUnset, the unset value lets NotYetSelectedIdentifiable recognise an unset
			// entry that is already chosen. It also names a bare ReferenceDto, which reference
			// fields place ahead of their candidates.
			if (command.isShowUnset()) {
				notYetSelected.setUnsetValue(command.getUnsetValue());
				// create a 'null' reference to unset value
				nullReference = new ReferenceDto<ReferableDto>();
				nullReference.setName(command.getUnsetValue());
			}

			if (field != null) {
				// Reference-like fields (the parent field and dynamic choices) produce entity
				// candidates. Language and country fields produce code lists. All other fields
				// produce choice options.
				if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()) || field.isDynamicChoice()) { // parent label is handled as a reference not a choice, dynamic choices require dynamic object resolving
	                Collection<? extends ReferableDto> possibleReferences = Collections.emptyList();

                    if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId())) {
                        // the not deleted items of the tracker that have at least one child with flag bit 1 unset
                        Criteria criteria = new Criteria();
                        criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));
                        criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, false));
                        criteria.add(new Criterion("EXISTS (SELECT 1 FROM task CLD WHERE CLD.type_id = TASK.type_id AND CLD.parent_id = TASK.id AND " + trackerItemManager.getDatabaseProvider().getCheckBitsClause("CLD.flags", 1) + " = 0)"));
                        // All such items are loaded; the typed text is applied afterwards, in
                        // memory, by filterReferences.
                        possibleReferences = trackerItemManager.getTrackerItemDao().findByCriteria(currentUser, criteria);
	                } else if (field.getDependsOn() != null && context != null) {
	                    // For a dependent field, getPossibleValues returns the values allowed for
	                    // this context, and "*" stands for any value. Defaults are intersected
	                    // with that set, "*" alone falls back to a full reference search, and
	                    // otherwise the allowed values themselves are decoded. Example: defaults
	                    // A,B,C with allowed {A,C} keep A and C.
	                    Set<String> possible = trackerItemManager.getPossibleValues(currentUser, tracker, field.getId(), context);
				        // A null or empty allowed set leaves the candidates empty, so at most the
				        // unset entry can appear.
				        if (possible != null && possible.size() > 0) {
				            List<? extends NamedDto> filterList = null;
				            if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                                if ((filterList = resolver.decodeChoiceValues(field, defaults.getFilter())) != null && filterList.size() > 0) {
                                    for (Iterator<? extends NamedDto> it = filterList.iterator(); it.hasNext();) {
                                        NamedDto dto = it.next();
                                        if (!possible.contains("*") && !possible.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(dto)))) {
                                            it.remove();
                                        }
                                    }
                                }
                            } else if (possible.contains("*")) {
                                possibleReferences = findReferences(currentUser, field != null ? field.getReferenceFilters() : null, new LocalString(autoCompleteFilter, locale));
                            } else {
                                filterList = resolver.decodeChoiceValues(field, StringUtils.join(possible, ','));
                            }

                            // Decoded values that are not ReferableDto are dropped, because the
                            // candidate list holds referables only.
                            if (filterList != null && filterList.size() > 0) {
                                List<ReferableDto> filteredReferables = new ArrayList<ReferableDto>(filterList.size());
                                for (NamedDto dto : filterList) {
                                    if (dto instanceof ReferableDto) {
                                        filteredReferables.add((ReferableDto) dto);
                                    }
                                }
                                possibleReferences = filteredReferables;
				            }
					    }
					} else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
						 List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, defaults.getFilter());
                         if (filterList != null && filterList.size() > 0) {
                             List<ReferableDto> filteredReferables = new ArrayList<ReferableDto>(filterList.size());
                             for (NamedDto dto : filterList) {
                                 if (dto instanceof ReferableDto) {
                                     filteredReferables.add((ReferableDto) dto);
                                 }
                             }
                             possibleReferences = filteredReferables;
                         }
					} else {
						// Selected ids that parse as integers are passed to the item search
						// itself, so already selected items do not take places in the limited
						// result. Other selected ids are only filtered out later.
						Set<Integer> excludeIds = Collections.emptySet();

						if (notYetSelected.selectedItemIds != null) {
							excludeIds = new HashSet<Integer>();
							for (String selectedItemIdString : notYetSelected.selectedItemIds) {
								Integer itemId = Common.tryToCreateInteger(selectedItemIdString);
								if (itemId != null) {
									excludeIds.add(itemId);
								}
							}
						}

                        // The item search is used only when every reference filter targets tracker
                        // items. No filters at all, or any other target type, sends the typed text
                        // to findReferences instead.
                        boolean onlyItemReference = true;
                        if (field.getReferenceFilters() != null) {
                            for (ReferenceFilterDto referenceFilter : field.getReferenceFilters()) {
                                if (!EntityCache.TRACKER_ITEM_TYPE.equals(referenceFilter.getTypeId())) {
                                    onlyItemReference = false;
                                    break;
                                }
                            }
                        } else {
                            onlyItemReference = false;
                        }

                        if (onlyItemReference) {
                            PaginatedDtoList<TrackerItemDto> resultRefs = findItemReferences(currentUser, autoCompleteFilter, locale, field, excludeIds);
                            possibleReferences = new ArrayList<TrackerItemDto>(resultRefs.getList());
                        } else {
                            possibleReferences = findReferences(currentUser, field.getReferenceFilters(), new LocalString(autoCompleteFilter, locale));
                        }
					}

					// The null reference, when present and matching the filter, is placed ahead of
					// the candidates.
					List<ReferableDto> matchingReferences = filterReferences(possibleReferences, autoCompleteFilter, locale, notYetSelected, nullReference);

					// add the 'me' item as the first item in the list
					if (shouldUser_me_Included(currentUser, autoCompleteFilter, possibleReferences, notYetSelected, matchingReferences)) {
						matchingReferences.add(0, currentUser);
					}

                    // move the current user to be the first item
                    if (matchingReferences.contains(currentUser)) {
                		matchingReferences.remove(currentUser);
                		matchingReferences.add(0, currentUser);
                	}

					// Cut to the first MAX_REFERENCE_SUGGESTION_RESULTS entries before rendering.
					suggestions = limitNumReferences(matchingReferences);
				} else if (field.isLanguageField() || field.isCountryField()) {
	                Map<String, String> optionMap = Collections.emptyMap();

	                // The same intersection as for references: defaults filtered by the allowed
	                // codes, "*" alone giving the full list, otherwise the allowed codes
	                // themselves.
	                if (field.getDependsOn() != null && context != null) {
	                    Set<String> possible = trackerItemManager.getPossibleValues(currentUser, tracker, field.getId(), context);
                        if (possible != null && possible.size() > 0) {
                            Set<String> checked = null;
                            if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                                checked = new HashSet<String>(possible.size());
                                
                                for (StringTokenizer parser = new StringTokenizer(defaults.getFilter(), ","); parser.hasMoreTokens(); ) {
                                    String token = StringUtils.trimToNull(parser.nextToken());
                                    if (token != null && (possible.contains("*") || possible.contains(token))) {
                                        checked.add(token);
                                    }
                                }
                            } else if (possible.contains("*")) {
                                if (field.isLanguageField()) {
                                    optionMap = CountryOptions.getLanguages(locale);
                                } else {
                                    optionMap = CountryOptions.getCountries(locale);
                                }
                            } else {
                                checked = possible;
                            }

                            if (checked != null && checked.size() > 0) {
                                // Keys are display names and values are codes. The locale Collator
                                // orders the options by localized name, and two codes with the
                                // same display name collapse into the one put last.
                                optionMap = new TreeMap<String, String>(Collator.getInstance(locale));
                                
                                for (String token : checked) {
                                    if (token != null) {
                                        if (field.isLanguageField()) {
                                            optionMap.put(userManager.getLanguageName(token, locale), token);
                                        } else {
                                            optionMap.put(userManager.getCountryName(token, locale), token);
                                        }
                                    }
                                }
                            }
                        }
                     } else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                         optionMap = new TreeMap<String, String>(Collator.getInstance(locale));
                         
                         for (StringTokenizer parser = new StringTokenizer(defaults.getFilter(), ","); parser.hasMoreTokens(); ) {
                             String token = StringUtils.trimToNull(parser.nextToken());
                             if (token != null) {
                                 if (field.isLanguageField()) {
                                     optionMap.put(userManager.getLanguageName(token, locale), token);
                                 } else {
                                     optionMap.put(userManager.getCountryName(token, locale), token);
                                 }
                             }
                         }
                     } else if (field.isLanguageField()) {
                         optionMap = CountryOptions.getLanguages(locale);
                     } else {
                         optionMap = CountryOptions.getCountries(locale);
                     }
	                
                     List<LabelValueBean> possibleOptions = Collections.emptyList();

                     if (optionMap != null && optionMap.size() > 0) {
                         possibleOptions = new ArrayList<LabelValueBean>(optionMap.size());

                         for(Map.Entry<String, String> option : optionMap.entrySet()) {
                             // Each entry becomes a LabelValueBean of name and code, so the
                             // LabelValueBean adapter matches on either part and shows "name
                             // (code)".
                             possibleOptions.add(new LabelValueBean(option.getKey(), option.getValue()));
                         }
                     }

                     // The unset bean's label starts with "--", which the LabelValueBean adapter
                     // uses to render it as the unset entry.
                     suggestions = filterReferences(possibleOptions, autoCompleteFilter, locale, notYetSelected, command.isShowUnset() ? new LabelValueBean("-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)")), command.getUnsetValue()) : null);
				} else {
	                List<TrackerChoiceOptionDto> possibleOptions = Collections.emptyList();

	                if (field.getDependsOn() != null && context != null) {
	                    Set<String> possible = trackerItemManager.getPossibleValues(currentUser, tracker, field.getId(), context);
				        if (possible != null && possible.size() > 0) {
	                        List<? extends NamedDto> optionList = null;
	                        if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
	                            if ((optionList = resolver.decodeChoiceValues(field, defaults.getFilter())) != null && optionList.size() > 0) {
	                                for (Iterator<? extends NamedDto> it = optionList.iterator(); it.hasNext();) {
	                                    NamedDto dto = it.next();
	                                    if (!possible.contains("*") && !possible.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(dto)))) {
	                                        it.remove();
	                                    }
	                                }
	                            }
	                    	} else if (possible.contains("*")) {
	                            // With "*", every option of the field is offered.
	                            Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
	                            if (optionMap != null && optionMap.size() > 0) {
	                                possibleOptions = new ArrayList<TrackerChoiceOptionDto>(optionMap.size() / 2); // only the options with Integer keys are taken

	                                for(Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
	                                    if (entry.getKey() instanceof Integer) {
	                                        possibleOptions.add(entry.getValue());
	                                    }
	                                }
	                            }
	                        } else {
	                            optionList = resolver.decodeChoiceValues(field, StringUtils.join(possible, ','));
	                        }

	                        if (optionList != null && optionList.size() > 0) {
	                            possibleOptions = new ArrayList<TrackerChoiceOptionDto>(optionList.size());

	                            for (NamedDto dto : optionList) {
	                                if (dto instanceof TrackerChoiceOptionDto) {
	                                    possibleOptions.add((TrackerChoiceOptionDto) dto);
	                                }
	                            }
	                        }
		            	}
					} else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
	                    List<? extends NamedDto> optionList = resolver.decodeChoiceValues(field, defaults.getFilter());
	                    if (optionList != null && optionList.size() > 0) {
	                        possibleOptions = new ArrayList<TrackerChoiceOptionDto>(optionList.size());

	                        for (NamedDto dto : optionList) {
	                            if (dto instanceof TrackerChoiceOptionDto) {
	                                possibleOptions.add((TrackerChoiceOptionDto) dto);
	                            }
	                        }
	                    }
					} else {
					    Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
	
	                    if (optionMap != null && optionMap.size() > 0) {
	                        // When editing an existing item in a workflow tracker, the status
	                        // field offers only the targets of transitions from the current
	                        // status. With no such transitions the list stays empty, leaving at
	                        // most the unset option. Targets missing from the option map are
	                        // skipped.
	                        if (command.getTask_id() != null && tracker.isUsingWorkflow() && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
	                            List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(command.getTracker_id(), command.getStatus_id());
	                            if (transitions != null && transitions.size() > 0) {
	                                // A set, so two transitions to the same status give one
	                                // option. Its iteration order decides the option order before
	                                // rendering sorts.
	                                Set<Integer> targetStatusIds = new HashSet<Integer>(transitions.size());

	                                for(WorkflowTransitionDto transition : transitions) {
	                                    if (transition.getToStatus() != null) {
	                                        targetStatusIds.add(transition.getToStatus().getId());
	                                    }
	                                }

	                                possibleOptions = new ArrayList<TrackerChoiceOptionDto>(targetStatusIds.size());

	                                for (Integer statusId : targetStatusIds) {
	                                    TrackerChoiceOptionDto status = optionMap.get(statusId);
	                                    if (status != null) {
	                                        possibleOptions.add(status);
	                                    }
	                                }
	                            }
	                        } else {
	                            possibleOptions = new ArrayList<TrackerChoiceOptionDto>(optionMap.size() / 2); // only the options with Integer keys are taken

	                            for(Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
	                                if (entry.getKey() instanceof Integer) {
	                                    possibleOptions.add(entry.getValue());
	                                }
	                            }
	                        }
	                    }
				    }

					// removing the hidden options
                    if (possibleOptions.size() > 0) {
			            for (Iterator<TrackerChoiceOptionDto> it = possibleOptions.iterator(); it.hasNext(); ) {
			               TrackerChoiceOptionDto option = it.next();
			               // Options that are not visible are dropped unless already selected. The
			               // lookup calls toString on the option id, so every option reaching this
			               // loop must have one.
			               if (!option.isVisible() && !command.getSelectedItemMap().containsKey(option.getId().toString())) { // removing only if it is not selected
			                   it.remove();
			                }
			            }
                    }

                    // The id-less option created here is rendered by the choice adapter as the
                    // unset entry, with its name used as id.
                    suggestions = filterReferences(possibleOptions, autoCompleteFilter, locale, notYetSelected, command.isShowUnset() ? new TrackerChoiceOptionDto(null, null, null, command.getUnsetValue()) : null);	        
				}
			}

			// remove the reference to self
			if(!suggestions.isEmpty() && command.getTask_id() != null) {
				// Drops the item being edited, so it is never offered as a reference to itself.
				// Removal goes through the iterator, which works on both the ArrayList and the
				// subList views produced above.
				for(Iterator<?> it = suggestions.iterator(); it.hasNext();) {
					Object o = it.next();
					if(o != null && (o instanceof TrackerItemDto) && command.getTask_id().equals(((TrackerItemDto)o).getId())) {
						it.remove();
					}
				}
			}
			// Rendered sorted by short form, and with the field, so item entries receive its
			// suspect and version settings. checkDefault then offers the command's default only
			// when nothing else was found.
			List<EntityAutoCompleteJSON> renderedResponseReferences = renderReferencesForAutoComplete(currentUser, suggestions, autoCompleteFilter, contextPath, locale, false, field, tracker);
			renderedResponseReferences = checkDefault(command.getDefaultValue(), command.getSetToDefaultLabel(), notYetSelected, renderedResponseReferences, autoCompleteFilter, contextPath, currentUser);

			ObjectMapper jsonMapper = new ObjectMapper();
			String json = jsonMapper.writeValueAsString(renderedResponseReferences);
			// Jackson's array is wrapped in a resultset object by string concatenation, the same
			// shape getLabelSuggestions builds.
			json = "{\"resultset\":" + json + "}";
			if (log.isDebugEnabled()) {
				log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> and field <" + field + "> response json <"+json+">");
			} else {
				log.info("Found " + renderedResponseReferences.size() +" results for \"" + autoCompleteFilter + "\"");
			}

			return json;
		}
	}
	
	/**
	 * An empty PaginatedDtoList sized by MAX_REFERENCE_SUGGESTION_RESULTS is passed to evaluate.
	 * So are the field's reference filters, the typed text with its locale, and the ids to
	 * exclude.
	 */
	protected PaginatedDtoList<TrackerItemDto> findItemReferences(UserDto currentUser, String autoCompleteFilter, Locale locale, TrackerLayoutLabelDto field, Set<Integer> excludeIds) {
		PaginatedDtoList<?> page = new PaginatedDtoList<Object>(1, MAX_REFERENCE_SUGGESTION_RESULTS, Collections.emptyList(), 0);
		return trackerItemManager.evaluate(currentUser, field.getReferenceFilters(), new LocalString(autoCompleteFilter, locale), page, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, excludeIds);
	}

	@Override
	public String getWorkItemSuggestions(UserDto user, String autoCompleteFilter, String trackerIds, String contextPath, Locale locale) throws IOException {
		// Loads every non-deleted item the user can see, restricted to the given trackers when at
		// least one id parses. The typed text is matched afterwards by filterReferences, and the
		// list is then cut to 15.
		Criteria criteria = new Criteria();

		criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, false));

		// If no id parses, as with "x,y", no tracker restriction is added.
		trackerIds = URLCoder.decode(trackerIds);
		if(trackerIds != null && !trackerIds.isEmpty()) {
			List<Integer> trackerIdList = convertIdStringList(trackerIds);
			if(!trackerIdList.isEmpty()) {
				criteria.add(Restrictions.in("TASK.type_id", trackerIdList));
			}
		}

		List<? extends ReferableDto> possibleTrackerItems = trackerItemManager.getTrackerItemDao().findByCriteria(user, criteria);

		// An empty unset array and a null predicate mean no unset entry and no selection check.
		List<? extends ReferableDto> suggestions = filterReferences(possibleTrackerItems, autoCompleteFilter, locale, null, new ReferableDto[0]);
		suggestions = limitNumReferences(suggestions);
		// workItemMode true keeps field settings off the entries. The result is sorted by short
		// form.
		List<EntityAutoCompleteJSON> renderedResponseReferences = renderReferencesForAutoComplete(user, suggestions, autoCompleteFilter, contextPath, locale, false, null, true, false, null);


		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(renderedResponseReferences);
		json = "{\"resultset\":" + json + "}";
		if (log.isDebugEnabled()) {
			log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> response json <"+json+">");
		} else {
			log.info("Found " + renderedResponseReferences.size() +" results for \"" + autoCompleteFilter + "\"");
		}

		return json;
	}

	public String getReportSuggestions(UserDto user, String autoCompleteFilter, String contextPath, Locale locale) throws IOException {
		// These candidates skip filterReferences, so only the lookup in cbQLManager decides which
		// queries match the filter.
		List<? extends ReferableDto> possibleItems = cbQLManager.findQueryByFilter(user, autoCompleteFilter, null, null, true, true, true, 1, 500).getList();
		List<? extends ReferableDto> suggestions = limitNumReferences(possibleItems);
		// reportMode true keeps field settings off the entries. The result is sorted by short
		// form.
		List<EntityAutoCompleteJSON> renderedResponseReferences = renderReferencesForAutoComplete(user, suggestions, autoCompleteFilter, contextPath, locale, false, null, false,true, null);

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(renderedResponseReferences);
		json = "{\"resultset\":" + json + "}";
		if (log.isDebugEnabled()) {
			log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> response json <"+json+">");
		} else {
			log.info("Found " + renderedResponseReferences.size() +" results for \"" + autoCompleteFilter + "\"");
		}

		return json;
	}

	/** Should add "me" special string if available. */
	private boolean shouldUser_me_Included(UserDto currentUser, String autoCompleteFilter, Collection<? extends ReferableDto> possibleReferences, NotYetSelectedIdentifiable notYetSelected, List<? extends ReferableDto> matchingReferences) {
		// should add currentUser if the autoFilter string of "me" is included
		boolean me_filter = (REFERENCE_SUGGESTION_CASE_SENSITIVE) ? FILTER_ME.equals(autoCompleteFilter) :
				FILTER_ME.equalsIgnoreCase(autoCompleteFilter);
		// Typing "Me" adds the current user only if the candidates contain that user, the filter
		// did not already match them, and they are not already selected. Both contains checks rely
		// on UserDto equality.
		boolean shouldMeBeIncluded = me_filter &&
				// the possible references should contain the current user
				possibleReferences.contains(currentUser) &&
				// the current user is not yet added into the set
				!matchingReferences.contains(currentUser) &&
				// and the current user is not yet selected
				notYetSelected.evaluate(currentUser);
		return shouldMeBeIncluded;
	}

	/**
	 * Updates the role descriptions if possible.
	 */
	private void updateRoleDescriptions(List<RoleDto> roles, UserDto user, UserSelectorCommand command, Locale locale) {
		// Project-specific descriptions apply only when a single project id is given, with no
		// comma. Then the first non-empty description of a project role with the same id wins.
		// Failing that, the text for "role.<name>.tooltip" is used, defaulting to the current
		// description. With several projects or none, every role gets the tooltip text. The
		// RoleDto objects themselves are changed.
		if (CollectionUtils.isNotEmpty(roles)) {
			// check if the description can be updated based on the project roles
	        String projectIds = command.getProject_list();
	        if (StringUtils.isNotEmpty(projectIds) && projectIds.indexOf(',') == -1) {
		        Integer projectId = Common.tryToCreateInteger(projectIds);
		        List<ProjectRole> projectRoles = ProjectManager.getInstance().getProjectRoles(user, projectId);
		        for (RoleDto role : roles) {
		        	boolean isDescriptionUpdated = false;
		        	for (ProjectRole projectRole : projectRoles) {
		        		String projectRoleDescription = projectRole.getAttributes().getDescription();
		        		int projectRoleId = projectRole.getAttributes().getGenericReferenceId();

		        		if (StringUtils.isNotEmpty(projectRoleDescription) && role.getId() != null && projectRoleId == role.getId().intValue()) {
		        			role.setDescription(projectRoleDescription); //the default description is overwritten
		        			isDescriptionUpdated = true;
		        			break; //with the first description
		        		}
		        	}

		        	if (!isDescriptionUpdated) {
			        	role.setDescription(getText(locale, "role."+role.getName()+".tooltip", role.getDescription()));
		        	}
		        }
	        } else {
		        for (RoleDto role : roles) {
		        	role.setDescription(getText(locale, "role."+role.getName()+".tooltip", role.getDescription()));
		        }
	        }
		}
	}

	/**
	 * Combines member fields, roles, groups and users into one list. An unset user is offered when
	 * users are selectable. Otherwise an unset role is offered, plus an unset group when role
	 * selection is also off. Final order: unset user, the current-user placeholder, the requester,
	 * fields, roles, groups, then the remaining users.
	 */
	@Override
	public String getUserFieldSuggestions(final UserDto currentUser
			, final UserSelectorCommand command
			, final String autoCompleteFilter
			, String selectedItems
			, Collection<UserDto> users
			, Collection<ArtifactDto> groups
			, Collection<RoleDto> roles
			, Collection<TrackerLayoutLabelDto> memberFields
			, String contextPath
			, Locale locale
	) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto unsetUser = null;
		UserDto activeUser = null; // normally not used
		UserDto systemUser = null; // normally not used

		NotYetSelectedIdentifiable notYetSelected = new NotYetSelectedIdentifiable(selectedItems);
		if (command.isShowUnset()) {
			notYetSelected.setUnsetValue(command.getUnsetValue());
		}

		// Fields and groups are matched with a null locale, so their labels are compared
		// untranslated; roles are matched with the locale.
		List<TrackerLayoutLabelDto> matchingFields = filterReferences(memberFields, autoCompleteFilter, null, notYetSelected);

		List<ArtifactDto> matchingGroups = Collections.emptyList();

		if (groups != null) {
			ArtifactDto unsetGroup = null;
			if (command.isShowUnset() && !command.isAllowUserSelection() && !command.isAllowRoleSelection()) {
				// The label "-- / <unset> / <None>" lets typing "--" or part of either word find
				// the unset group.
				unsetGroup = new ArtifactDto(Integer.valueOf(18), null, "-- / " + getText(locale, "tracker.view.op.unset", "unset (null)") + " / " + getText(locale, "role.None.label", "None"));
				unsetGroup.setString("unsetValue", command.getUnsetValue());
			}

			matchingGroups = filterReferences(groups, autoCompleteFilter, null, notYetSelected, unsetGroup);
		}

		List<RoleDto> matchingRoles = Collections.emptyList();

		if (roles != null) {
			RoleDto unsetRole = null;
			if (command.isShowUnset() && !command.isAllowUserSelection()) {
				unsetRole = new RoleDto(null, "-- / " + getText(locale, "tracker.view.op.unset", "unset (null)") + " / " + getText(locale, "role.None.label", "None"));
				unsetRole.setDescription(command.getUnsetValue());
			}

			matchingRoles = filterReferences(roles, autoCompleteFilter, locale, notYetSelected, unsetRole);
		}

		updateRoleDescriptions(matchingRoles, currentUser, command, locale);

		List<UserDto> matchingUsers = Collections.emptyList();
		if (command.isAllowUserSelection()) {
			if (command.isShowUnset()) {
				// The unset user matches on "Nobody", on "-- / " or on the unset text. Its eauthid
				// carries the unset value, which the user adapter uses as its id.
				unsetUser = new UserDto(null, getText(locale, "project.members.choose.nobody", "Nobody"));
	            unsetUser.setFirstName("-- / ");
	            unsetUser.setLastName(getText(locale, "tracker.view.op.unset", "unset (null)"));
	            unsetUser.setEauthid(command.getUnsetValue());
			}

			if (command.isShow_current_user()) {
	            // Placeholder with id -1. Ids at or below zero survive the inactive-user removal
	            // below.
	            activeUser = new UserDto(-1, getText(locale, "project.members.choose.current", "Current user"));
			}

			// Offered only to system administrators, and only when the resolver returns a user.
			if (command.isShowSystemUser() && EntityCache.getInstance(currentUser).isSystemAdmin() && (systemUser = systemUserResolverManager.getSystemUser()) != null) {
	        	// clone so the resolver's object is not modified
	        	systemUser = (UserDto) systemUser.clone();
	        	systemUser.setActivated(true); // force the user to be active to pass through the filter
	        }

			matchingUsers = filterReferences(users, autoCompleteFilter, null, notYetSelected, unsetUser, activeUser, systemUser);

			// add the 'me' item as the first item in the list
			if (shouldUser_me_Included(currentUser, autoCompleteFilter, users, notYetSelected, matchingUsers)) {
				matchingUsers.add(0, currentUser);
			}

			if (!command.isIncludeDisabledUsers()) {
	        	// removing non-active users
	        	for (Iterator<UserDto> it = matchingUsers.iterator(); it.hasNext();) {
	        		UserDto user = it.next();
	        		// Removes inactive real users, that is those with positive ids. The unset user
	        		// and the placeholder are kept.
	        		if (user.getId() != null && user.getId().intValue() > 0 && !user.isActivated()) {
	        			it.remove();
	        		}
	        	}
	        }

			// sort the users by how well they match the filter
			sortUsers(matchingUsers, autoCompleteFilter);
		}

		// Rendering is called with ignoreSort, so this order is what the response carries. Only
		// users are cut to 15; fields, roles and groups are not limited.
		List<IdentifiableDto> joined = new ArrayList<IdentifiableDto>(50);
		if (unsetUser != null && matchingUsers.contains(unsetUser)) { // moving the unset entity to the front
			matchingUsers.remove(unsetUser);
			joined.add(unsetUser);
		}

		if (activeUser != null && matchingUsers.contains(activeUser)) { // moving the current user entity to the front
			matchingUsers.remove(activeUser);
			joined.add(activeUser);
		}

		if (matchingUsers.contains(currentUser)) { // moving the me user to the front
			matchingUsers.remove(currentUser);
			joined.add(currentUser);
		}

		// joining all the references
		joined.addAll(matchingFields);
		joined.addAll(matchingRoles);
		joined.addAll(matchingGroups);
		joined.addAll(limitNumReferences(matchingUsers));

		// No field is passed, so no suspect or version settings are added.
		List<EntityAutoCompleteJSON> result = renderReferencesForAutoComplete(currentUser, joined, autoCompleteFilter, contextPath, locale, true, null, null);
		result = checkDefault(command.getDefaultValue(), command.getSetToDefaultLabel(), notYetSelected, result, autoCompleteFilter, contextPath, currentUser);

		// When e-mail is accepted, its entry is put first even for a filter that is not an
		// address; such an entry is shown but not selectable. An empty result may be the immutable
		// empty list, so a fresh ArrayList is created before adding.
		if (command.isAcceptEmail()){
			EntityAutoCompleteJSON email = renderEmail(autoCompleteFilter, locale);

			if (result.isEmpty()) {
				result = new ArrayList<EntityAutoCompleteJSON>(1);
			}

			result.add(0, email);
		}

		ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(result);
        json = "{\"resultset\":" + json + "}";

        if (log.isDebugEnabled()) {
            log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> response json <"+json+">");
        } else {
            log.info("Found " + result.size() +" results for \"" + autoCompleteFilter + "\"");
        }

        return json;
	}

	/**
	 * The raw filter is the id and the escaped filter the short form. An invalid address gets an
	 * extra "invalid" CSS class and a localized warning.
	 */
	protected EntityAutoCompleteJSON renderEmail(String autoCompleteFilter, Locale locale) {
		EntityAutoCompleteJSON email = new EntityAutoCompleteJSON();
		boolean isValid = EmailValidator.getInstance().isValid(autoCompleteFilter);

		String emailLabel = getText(locale, "comment.subscription.email.label", "E-mail")+":";
		String invalidWarning = isValid ? "" :
			"<span class=\"userSelectorEmailInvalid\">("+getText(locale, "comment.subscription.invalid.email.warning", "this E-mail address is invalid")+")</span>";

		String detailedHTML = "<span class=\"userSelectorEmailContainer\">"
			+ "<span class=\"userSelectorEmailLabel\">" + emailLabel + "</span>"
			+ "<span class=\"userSelectorEmail" + (isValid ? "" : " invalid") + "\">" + StringEscapeUtils.escapeHtml(autoCompleteFilter) + "</span>"
			+ invalidWarning
			+ "</span>";

		email.setDetailedHTML(detailedHTML);
		email.setShortHTML(StringEscapeUtils.escapeHtml(autoCompleteFilter));
		email.setId(autoCompleteFilter);
		email.setSelectable(isValid);
		return email;
	}

	/**
	 * Only an empty result is replaced. The default becomes a LabelValueBean of label and value;
	 * it must not be selected yet and must match the filter on label or value, and it is rendered
	 * with a null locale. Otherwise the list passes through unchanged.
	 */
	protected List<EntityAutoCompleteJSON> checkDefault(String defaultValue,
			String defaultLabel, Predicate notYetSelected,
			List<EntityAutoCompleteJSON> result, String autoCompleteFilter,
			String contextPath, UserDto user) {
		if (CollectionUtils.isEmpty(result)) {
			if (defaultValue != null && StringUtils.isNotBlank(defaultLabel)) {
				LabelValueBean defaultValueBean = new LabelValueBean(defaultLabel, defaultValue);
				if (notYetSelected.evaluate(defaultValueBean)
						&& defaultAdapters.matches(defaultValueBean, autoCompleteFilter, null)) {
					EntityAutoCompleteJSON entity =
							defaultAdapters.render(defaultValueBean, autoCompleteFilter, contextPath, null, user,null);
					if (entity != null) {
						result = new ArrayList<EntityAutoCompleteJSON>(Collections.singletonList(entity));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Sort the matching users by how well their name matches the filter.
	 */
	private void sortUsers(List<UserDto> matchingUsers, final String autoCompleteFilter) {
		// Rank 1 when the account name starts with the filter ignoring case, 2 when it contains
		// it, 3 when the last name contains it, else 4. Collections.sort is stable, so ties keep
		// their earlier order. For "jo": "john" is 1, "bjorn" is 2, last name "Jones" is 3. A null
		// filter throws at toLowerCase.
		final String autoCompleteFilterLowerCase = autoCompleteFilter.toLowerCase();
		Collections.sort(matchingUsers, new Comparator<UserDto>() {
			public int compare(UserDto o1, UserDto o2) {
				int strength1 = getMatchStrength(o1);
				int strength2 = getMatchStrength(o2);
				return strength1 - strength2;
			}

			private int getMatchStrength(UserDto o) {

				String name = o.getName();

				if (name != null) {
					if (name.toLowerCase().startsWith(autoCompleteFilterLowerCase)) {
						return 1;
					}

					if (checkMatch(name, autoCompleteFilter)) {
						return 2;
					}
				}

				if (checkMatch(o.getLastName(), autoCompleteFilter)) {
					return 3;
				}

				return 4;
			}
		});
	}

	/**
	 * Returns only some count of references
	 */
	private <T> List<T> limitNumReferences(List<T> references) {
		// subList returns a view of the caller's list, so later removals through the result change
		// that list as well.
		if (references != null && references.size() > MAX_REFERENCE_SUGGESTION_RESULTS) {
			log.info("Limiting " + references.size() +" results to " + MAX_REFERENCE_SUGGESTION_RESULTS);
			references = references.subList(0, MAX_REFERENCE_SUGGESTION_RESULTS);
		}

		return references;
	}

	/**
	 * Sends the filters and the localized text to entityReferenceManager, which does both the
	 * lookup and the text matching.
	 */
	protected List<? extends ReferableDto> findReferences(final UserDto user, final Collection<? extends ReferenceFilterDto> filters, final LocalString matches) {
		return entityReferenceManager.evaluate(user, filters, matches);
	}

	/**
	 * Unset values come first, skipping nulls, followed by the candidates in their original order.
	 * Both must match through defaultAdapters and pass otherfilter when one is given. With no
	 * unset arguments and no candidates the immutable empty list is returned. A single null unset
	 * argument still forms a one-element array, so the result is then a mutable ArrayList.
	 */
	private <T> List<T> filterReferences(Collection<? extends T> possibleReferences, String autoCompleteFilter, Locale locale, Predicate otherfilter, T... unsetValue) {
		List<T> result = Collections.emptyList();

		if (unsetValue != null && unsetValue.length > 0 || (possibleReferences != null && possibleReferences.size() > 0)) {
			result = new ArrayList<T>((unsetValue != null ? unsetValue.length : 0) + (possibleReferences != null ? possibleReferences.size() : 0));

			if (unsetValue != null && unsetValue.length > 0) {
				for (T object: unsetValue) {
					if (object != null
						&& defaultAdapters.matches(object, autoCompleteFilter, locale)
						&& (otherfilter == null || otherfilter.evaluate(object))
					) {
						result.add(object);
					}
				}
			}

			if (possibleReferences != null && possibleReferences.size() > 0) {
				for (T object : possibleReferences) {
					boolean match = defaultAdapters.matches(object, autoCompleteFilter, locale);
					if (match && otherfilter != null) {
						match = otherfilter.evaluate(object);
					}

					if (match) {
						result.add(object);
					}
				}
			}
		}

		return result;
	}

	/**
	 * commons-lang contains returns false when either side is null, so a null filter matches
	 * nothing, while an empty filter matches every non-null string.
	 */
	private boolean checkMatch(String str, final String autoCompleteFilter) {
		return REFERENCE_SUGGESTION_CASE_SENSITIVE ?
				StringUtils.contains(str, autoCompleteFilter) :
				StringUtils.containsIgnoreCase(str, autoCompleteFilter);
	}

	/**
	 * Delegates with both mode flags false, so field settings apply to item entries.
	 */
	private List<EntityAutoCompleteJSON> renderReferencesForAutoComplete(final UserDto user, Collection<?> possibleReferences, final String autoCompleteFilter, final String contextPath, final Locale locale, boolean ignoreSort, TrackerLayoutLabelDto field, TrackerDto sourceTracker) {
		return renderReferencesForAutoComplete(user, possibleReferences, autoCompleteFilter, contextPath, locale, ignoreSort, field, false, false, sourceTracker);
	}

	/**
	 * Entries that cannot be rendered, or have no id or no short form, are skipped with a debug
	 * log. Unless ignoreSort is set, results are sorted by getShortHTML with String.compareTo.
	 * That comparison is case-sensitive, so "Zed" sorts before "alice".
	 */
	private List<EntityAutoCompleteJSON> renderReferencesForAutoComplete(final UserDto user, Collection<?> possibleReferences, final String autoCompleteFilter, final String contextPath, final Locale locale, boolean ignoreSort, TrackerLayoutLabelDto field, boolean workItemMode, boolean reportMode,TrackerDto sourceTracker) {
		List<EntityAutoCompleteJSON> result = Collections.emptyList();
		if (possibleReferences != null && possibleReferences.size() > 0) {
			result = new ArrayList<EntityAutoCompleteJSON>(possibleReferences.size());

			for (Object object : possibleReferences) {
				EntityAutoCompleteJSON jsonbean = defaultAdapters.render(object, autoCompleteFilter, contextPath, locale, user, sourceTracker);

				if (jsonbean != null) {
					if (jsonbean.getId() == null) {
						log.debug("Skipping ajax-render for object, because has no id:" + object);
					} else if (jsonbean.shortHTML != null) {
						result.add(jsonbean);

						// Field settings are added only to item entries of a normal field request;
						// null settings become FALSE.
						if (field != null && jsonbean.getTrackerItemId() != null && (!workItemMode && !reportMode)) {
							jsonbean.setPropagateSuspects(field.getPropagateSuspected() == null ? Boolean.FALSE : field.getPropagateSuspected());
							jsonbean.setReverseSuspect(field.getReversedSuspect() == null ? Boolean.FALSE : field.getReversedSuspect());
							jsonbean.setBidirectionalSuspect(field.getBidirectionalSuspect() == null ? Boolean.FALSE : field.getBidirectionalSuspect());
							jsonbean.setPropagateDependencies(field.getPropagateDependencies() == null ? Boolean.FALSE : field.getPropagateDependencies());

							jsonbean.setVersion( referenceSettingManager.getVersionNumberByFieldDefault(user, jsonbean.getTrackerItemId(), field));
						}
					} else {
						log.debug("Skipping ajax-render for object, because has no html rendered:" + object);
					}
				} else {
					log.debug("Skipping ajax-render for object, because can not render:" + object);
				}
			}
		}

		if (!ignoreSort) {
			Collections.sort(result, new Comparator<EntityAutoCompleteJSON>() {
				public int compare(EntityAutoCompleteJSON o1, EntityAutoCompleteJSON o2) {
					String name1 = o1 == null ? "" : (o1.getShortHTML() == null ? "" : o1.getShortHTML());
					String name2 = o2 == null ? "" : (o2.getShortHTML() == null ? "" : o2.getShortHTML());

					return name1.compareTo(name2);
				}
			});
		}

		return result;
	}

	/**
	 * Try to retrieve the text from the resource bundle.
	 */
	public String getText(final Locale locale, final String key, String text, final Object... args) {
		// With a message source and a locale, the bundle text is looked up, with the given text as
		// default. Otherwise the default itself is formatted with args by MessageFormat. Example:
		// no locale, "Hi {0}" and "Bob" give "Hi Bob". Without args the text is returned
		// unchanged.
		if (messageSource != null && locale != null) {
			text = messageSource.getMessage(key, args, text, locale);
		} else if (text != null && args != null && args.length > 0) {
			text = MessageFormat.format(text, args);
		}

		return text;
	}

	/** Separator between the parts of the subtext */
	private static final String SEPARATOR = StringEscapeUtils.escapeHtml(" - ");

	/**
	 * The span opened here and closed by HIGHIGHT_END wraps exactly the matched characters in
	 * highlightMatch.
	 */
	public static final String HIGHIGHT_START = "<span class='autocomplete-match-highlight'>";
	public static final String HIGHIGHT_END = "</span>";

	@Autowired
	private MessageSource messageSource;
	/**
	 * Built lazily by getMessageCodes and cleared by clearMessageCodesCache, so the next call
	 * after clearing rebuilds it from the message source.
	 */
	private JSONMessageCodes jsonMessageCodes;

	/**
	 * Wraps the first occurrence of the filter in a highlight span. The whole text is HTML-escaped.
	 */
	private String highlightMatch(String str, String autoCompleteFilter) {
		// An empty filter leaves the whole text escaped, and an empty or null text gives "--".
		// Example: "Hello World" with "wor" finds index 6 and end 9, giving "Hello ", the
		// highlight span around "Wor", then "ld". Each part is escaped separately, so no entity is
		// split by the span.
		if (StringUtils.isEmpty(autoCompleteFilter)) {
			return StringEscapeUtils.escapeHtml(str);
		}
		if (StringUtils.isEmpty(str)) {
			return "--";
		}

		int idx;

		if (!REFERENCE_SUGGESTION_CASE_SENSITIVE) {
			idx = str.toLowerCase().indexOf(autoCompleteFilter.toLowerCase());
		} else {
			idx = str.indexOf(autoCompleteFilter);
		}
		if (idx == -1) {
			return StringEscapeUtils.escapeHtml(str);
		}

		// end is clamped to the original length because the index was found in lower-cased copies.
		int end = Math.min(idx + autoCompleteFilter.length(), str.length());
		StringBuilder sb = new StringBuilder(str.length() + 64);
                sb.append(StringEscapeUtils.escapeHtml(str.substring(0, idx)));
                sb.append(HIGHIGHT_START
            + StringEscapeUtils.escapeHtml(str.substring(idx, end))
            + HIGHIGHT_END);
                sb.append(StringEscapeUtils.escapeHtml(str.substring(end)));

		return sb.toString();
	}

	/**
	 * commons-lang escapeHtml leaves apostrophes alone, so they are replaced with &#39; to fit the
	 * single-quoted data attributes of the user entry.
	 */
	private static String escapeHtmlAttribute(String value) {
		return StringUtils.replace(StringEscapeUtils.escapeHtml(value), "'", "&#39;");
	}

	private static final String SUBTEXT_START = " <span class='subtext'>(";
	private static final String SUBTEXT_END = ")</span>";

	/**
	 * Render specific icons in front of the text.
	 */
	private String renderIcon(Object object, String contextPath) {
		// Referable entities get their colored type icon and layout fields a fixed image. Anything
		// else gets an empty string, which makes the chain skip the icon table.
		if (object instanceof ReferableDto) {
			return ColoredEntityIconTag.renderIcon(contextPath, (BaseDto)object);
		} else if (object instanceof TrackerLayoutLabelDto) {
			return "<img src='" + contextPath + "/images/entity/role.gif'></img>";
		} else {
			return "";
		}
	}

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private VersionControllerSupport versionControllerSupport;

	@Autowired
	private UserPhotoManager userPhotoManager;

	@Autowired
	private SystemUserResolverManager systemUserResolverManager;

	@Autowired
	private CbQLManager cbQLManager;

	@Override
	public String getTrackerItemsByVersion(HttpServletRequest request, UserDto user, Integer versionId) {
		// An unknown version id leaves the list empty, and the renderer is still called with it.
		List<TrackerItemDto> trackerItems = Collections.emptyList();

		TrackerItemDto release = trackerItemManager.findById(user, versionId);
		if (release != null) {
			trackerItems = versionControllerSupport.getIssuesByReleaseOrdered(user, release);
		}

		return renderTrackerItemsForVersionsToJSON(request, trackerItems, issueStatusStyles);
	}

	/**
	 * Looks up the renderer bean by name from the request's Spring context on every call, turns
	 * the items into maps, and wraps Jackson's array in a trackerItems object. An IOException is
	 * rethrown as CodebeamerRuntimeException.
	 */
	public static String renderTrackerItemsForVersionsToJSON(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles) {
		VersionIssuesRenderer versionIssuesRenderer = (VersionIssuesRenderer) ControllerUtils.getSpringBean(request, "defaultVersionIssuesRenderer");
		List<Map<String, Object>> issuesAsMaps = versionIssuesRenderer.renderTrackerItemsForVersionsToMaps(request, trackerItems, issueStatusStyles);

		try {
			ObjectMapper jsonMapper = new ObjectMapper();
			return "{\"trackerItems\":" + jsonMapper.writeValueAsString(issuesAsMaps) + "}";
		} catch (IOException ex) {
			throw new CodebeamerRuntimeException(ex);
		}
	}

	public void clearMessageCodesCache() {
		jsonMessageCodes = null;
	}

	@Override
	public String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {
		// One cached instance serves every locale; the locale is passed on each call.
		if (jsonMessageCodes == null) {
			jsonMessageCodes = new JSONMessageCodes(messageSource);
		}

		return jsonMessageCodes.getMessageCodes(locale);
	}

	@Override
	public Map<String, IdentifiableDto> getObjectRatingStats(final UserDto user, final Integer entityTypeId, final Integer entityId) {
		// Returns two entries under fixed keys: the entity's rating stats and this user's own
		// rating.
		log.info("User " + user + " is getting rating on entityTypeId=" + entityTypeId + ", entityId=" + entityId + ">");

		Map<String, IdentifiableDto> result = new HashMap<String, IdentifiableDto>();

		result.put("objectRatingStats", objectRatingManager.findRatingStatsForEntity(entityTypeId, entityId));
		result.put("userRating", objectRatingManager.getRating(user, entityTypeId, entityId));

		return result;
	}

	/**
	 * @param idList String containing comma-separated integers
	 * @return List of Integers from the string.
	 */
	private List<Integer> convertIdStringList(String idList) {
		// StringUtils.split drops empty tokens, and Integer.valueOf rejects tokens with spaces, so
		// "1,,x, 3,4" gives [1,4]. A null input gives an empty list.
		List<Integer> ids = new ArrayList<Integer>();

		if(idList != null) {
			List<String> idStringList = Arrays.asList(StringUtils.split(idList, ","));
			for(String idString : idStringList) {
				try {
					ids.add(Integer.valueOf(idString));
				} catch(NumberFormatException e) {
					// skip non-integer string
				}
			}
		}

		return ids;
	}
}
