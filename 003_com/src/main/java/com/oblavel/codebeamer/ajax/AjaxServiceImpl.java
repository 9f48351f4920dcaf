/*
 * Builds the JSON and text replies for the web UI's asynchronous requests: label suggestions,
 * reference and user/role auto-complete lists, subscription and rating updates, and change notices
 * from event polling. Auto-complete requests follow one path. Candidates are collected,
 * filterReferences keeps those the adapter chain matches and the not-yet-selected predicate lets
 * through, up to a cap. renderReferencesForAutoComplete then turns each one into an
 * EntityAutoCompleteJSON through the same chain, and json-lib serializes the list under a
 * "resultset" key. The constructor builds that chain once, and the managers and DAO are injected
 * through setters, which must run before the request methods are called.
 */
package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.ajax.events.AjaxEventService;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ObjectRatingManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.json.JSONSerializer;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Real AjaxService implementation.
 *
 */
public class AjaxServiceImpl implements AjaxService {

	private static Logger log = Logger.getLogger(AjaxServiceImpl.class);

	/**
	 * Maximum number of suggestions returned for auto-complete fields.
	 */
	public static final int MAX_REFERENCE_SUGGESTION_RESULTS = 15;

	/**
	 * Because this is false, checkMatch lowercases both sides, so a filter "adm" matches "Admin";
	 * highlightMatch ignores case whatever this is set to.
	 */
	private static final boolean REFERENCE_SUGGESTION_CASE_SENSITIVE = false;

	private UserManager userManager;

	private SubscriptionManager subscriptionManager;

	private ObjectRatingManager objectRatingManager;

	private EntityReferenceManager entityReferenceManager;

	private AssociationDao associationDao;

	private AjaxEventService ajaxEventService;

	private EntityLabelManager entityLabelManager;

	private ReferenceAdapterChainOfResponsibility defaultAdapters;

	/**
	 * Computes the reference ids for both the JSON id and the already-selected check, so the two
	 * are always compared in the same format.
	 */
	private ReferenceHandlerSupport referenceHandler = new ReferenceHandlerSupport();

	/**
	 * Wraps the part of a suggestion that matched the filter; highlightMatch escapes the
	 * surrounding text but not this markup.
	 */
	public static final String HIGHIGHT_START = "<span class='autocomplete-match-highlight'>";
	public static final String HIGHIGHT_END = "</span>";

	/**
	 * The json object containing the suggested reference data.
	 */
	public static class EntityAutoCompleteJSON {
		// the suggested entity data preformatted for HTML
		private String detailedHTML;
		/**
		 * Read directly by renderReferencesForAutoComplete, which drops entries where it is null;
		 * the getter returns an abbreviated form instead.
		 */
		private String shortHTML;
		// the reference id
		private String id;
		private String tooltip;

		/**
		 * json-lib serializes this bean through its getters, so these fallbacks decide what the
		 * client receives: without a detailed form the short HTML is sent.
		 */
		public String getDetailedHTML() {
			if (detailedHTML == null) {
				return shortHTML;
			}
			return detailedHTML;
		}

		public void setDetailedHTML(String detailedHTML) {
			this.detailedHTML = detailedHTML;
		}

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
		 * Falls back to the short HTML when no tooltip was set, which is always the case for the
		 * adapters shown here.
		 */
		public String getTooltip() {
			if (tooltip == null) {
				return shortHTML;
			}
			return tooltip;
		}

		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}

		@Override
		public String toString() {
			return "EntityAutoCompleteJSON[id='" + id + "', short='" + shortHTML + "', detailed='" + detailedHTML + "']";
		}
	}

	/**
	 * Keeps objects whose reference id is not in a comma-separated list of ids already chosen by
	 * the user. For example "3,7" gives the set {"3","7"}. A null list lets everything through,
	 * and so do objects that are not IdentifiableDto, because they have no id.
	 */
	class NotYetSelectedIdentifiable implements Predicate {

		private Set<String> selectedItemIds = null;

		public NotYetSelectedIdentifiable(String selectedItems) {
			if (selectedItems != null) {
				selectedItemIds = new HashSet<String>(Arrays.asList(selectedItems.split("\\,")));
			}
		}

		@Override
		public boolean evaluate(Object object) {
			if (selectedItemIds != null) {
				String refId = getId(object);
				if (refId != null && selectedItemIds.contains(refId)) {
					if (log.isDebugEnabled()) {
						log.debug("Skipping ajax reference, because its is already selected:" + object);
					}
					return false;
				}
			}
			return true;
		}

		protected String getId(Object object) {
			if (object instanceof IdentifiableDto) {
				String refId = referenceHandler.getReferenceId((IdentifiableDto) object);
				return refId;
			}
			return null;
		}
	}

	/**
	 * A strategy for one kind of candidate object: accepts decides whether it applies, matches
	 * tests the filter, and render builds the JSON entry.
	 */
	interface IReferenceAutocompleteAdapter {

		boolean accepts(Object object);

		boolean matches(Object object, String autoCompleteFilter);

		EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath);
	}

	/**
	 * Dispatches each call to the first registered adapter that accepts the object, so an object
	 * of several accepted types is handled by the one added earliest. Callers must pass matches
	 * and render only objects some adapter accepts, because firstAccepts returns null otherwise.
	 */
	static class ReferenceAdapterChainOfResponsibility implements IReferenceAutocompleteAdapter {
		private List<IReferenceAutocompleteAdapter> adapters = new ArrayList<IReferenceAutocompleteAdapter>();

		public void addAdapter(IReferenceAutocompleteAdapter adapter) {
			adapters.add(adapter);
		}

		// the last matching adapter
		private Object lastObject = null;
		/**
		 * A one-entry cache, compared by identity, so that matches and render on the same object
		 * do not repeat the accepts scan. It is shared, mutable state and is not synchronized.
		 */
		private IReferenceAutocompleteAdapter lastAdapter = null;

		private IReferenceAutocompleteAdapter firstAccepts(Object object) {
			if (lastObject == object) {
				return lastAdapter;
			}
			lastObject = object;
			lastAdapter = null;
			for (IReferenceAutocompleteAdapter adapter : adapters) {
				if (adapter.accepts(object)) {
					lastAdapter = adapter;
					return adapter;
				}
			}
			return null;
		}

		@Override
		public boolean accepts(Object object) {
			return (firstAccepts(object) != null);
		}

		@Override
		public boolean matches(Object object, String autoCompleteFilter) {
			return firstAccepts(object).matches(object, autoCompleteFilter);
		}

		@Override
		public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
			return firstAccepts(object).render(object, autoCompleteFilter, contextPath);
		}
	}

	/**
	 * Registration order matters here: the NamedDto adapter is added last as the general case,
	 * after the user, role and role-in-project adapters.
	 */
	public AjaxServiceImpl() {
		// initializes the default chain of adapters

		defaultAdapters = new ReferenceAdapterChainOfResponsibility() {
			@Override
			public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
				EntityAutoCompleteJSON rendered = super.render(object, autoCompleteFilter, contextPath);
				if (rendered != null) {
					// set reference id, if not set already
					if (rendered.getId() == null && object instanceof IdentifiableDto) {
						rendered.setId(referenceHandler.getReferenceId((IdentifiableDto) object));
					}
					// set the icon url
					String iconImage = renderIcon(object, contextPath);
					if (StringUtils.isNotEmpty(iconImage)) {
						rendered.detailedHTML = iconImage + rendered.detailedHTML;
					}
				}
				return rendered;
			}
		};

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter() {
			@Override
			public boolean accepts(Object object) {
				return (object instanceof UserDto);
			}

			@Override
			public boolean matches(Object object, String autoCompleteFilter) {
				UserDto user = (UserDto) object;
				boolean match = false;
				// Accumulates with OR so that a hit on the login name, first name, last name or
				// email is enough to match.
				match |= checkMatch(user.getName(), autoCompleteFilter);
				match |= checkMatch(user.getFirstName(), autoCompleteFilter);
				match |= checkMatch(user.getLastName(), autoCompleteFilter);
				match |= checkMatch(user.getEmail(), autoCompleteFilter);
				return match;
			}

			@Override
			public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
				UserDto user = (UserDto) object;
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
				rendered.setId(referenceHandler.getReferenceId(user));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(user.getName());
				// Two-line entry: the alias on the first line, then the real name with the email
				// in small text, each with its match highlighted.
				rendered.detailedHTML =
					highlightMatch(userManager.getAliasName(user), autoCompleteFilter) +
					"<br/>" +
					highlightMatch(user.getRealName(), autoCompleteFilter) +
					" <small>(" +
					highlightMatch(user.getEmail(), autoCompleteFilter) +
					")</small>";
				return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter() {
			@Override
			public boolean accepts(Object object) {
				return (object instanceof RoleDto);
			}

			@Override
			public boolean matches(Object object, String autoCompleteFilter) {
				RoleDto role = (RoleDto) object;
				return checkMatch(role.getDescription(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
				RoleDto role = (RoleDto) object;
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
				rendered.setId(referenceHandler.getReferenceId(role));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(role.getDescription());
				rendered.detailedHTML = highlightMatch(role.getDescription(), autoCompleteFilter);
				return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter() {
			@Override
			public boolean accepts(Object object) {
				// Accepts the entries of the role-to-project map built in getUserFieldSuggestions
				// for multi-project requests.
				return (object instanceof Map.Entry && ((Map.Entry)object).getKey() instanceof RoleDto);
			}

			@Override
			public boolean matches(Object object, String autoCompleteFilter) {
				@SuppressWarnings("unchecked")
				Map.Entry<RoleDto, ProjectDto> role = (Map.Entry<RoleDto, ProjectDto>) object;
				return checkMatch(role.getKey().getDescription(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
				@SuppressWarnings("unchecked")
				Map.Entry<RoleDto, ProjectDto> entry = (Map.Entry<RoleDto, ProjectDto>) object;
				RoleDto role = entry.getKey();
				ProjectDto project = entry.getValue();
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
				rendered.setId(referenceHandler.getReferenceId(role));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(role.getDescription());
				// Adds the role's icon itself, because the wrapper's renderIcon receives the entry
				// and not the role. The project name is appended so equal role names from
				// different projects can be told apart.
				rendered.detailedHTML = renderIcon(role, contextPath) + highlightMatch(role.getDescription(), autoCompleteFilter)
						+ " <small>(" + StringEscapeUtils.escapeHtml(project.getName()) + ")</small>";
				return rendered;
			}
		});

		defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter() {
			@Override
			public boolean accepts(Object object) {
				return (object instanceof NamedDto);
			}

			@Override
			public boolean matches(Object object, String autoCompleteFilter) {
				NamedDto namedDto = (NamedDto) object;
				return checkMatch(namedDto.getName(), autoCompleteFilter);
			}

			@Override
			public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath) {
				NamedDto namedDto = (NamedDto) object;
				EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
				rendered.setId(referenceHandler.getReferenceId(namedDto));
				rendered.shortHTML = StringEscapeUtils.escapeHtml(namedDto.getName());
				rendered.detailedHTML = highlightMatch(namedDto.getName(), autoCompleteFilter);
				return rendered;
			}
		});
	}

	@Override
	public String getLabelSuggestions(UserDto user, String label) {
		// find labels matching the term
		List<String> labelSuggestions = entityLabelManager.findLabelSuggestions(user, label);

		// render resultset as JSON
		StringBuilder buffer = new StringBuilder();
		// Built by hand rather than with json-lib, so each name is escaped below before it is
		// placed between quotes.
		buffer.append("{\"resultset\":[");
		for (Iterator<String> it = labelSuggestions.iterator(); it.hasNext(); ) {
			String labelName = it.next();
			// escape backslashes and quotes so the label stays inside the JSON string
			String escapedName = StringUtils.replace(StringUtils.replace(labelName, "\\", "\\\\"), "\"", "\\\"");
			buffer.append("{\"name\":\"" + escapedName + "\"}");
			if (it.hasNext()) {
				buffer.append(",");
			}
		}
		buffer.append("]}");

		if (log.isDebugEnabled()) {
			log.debug("Found <" + buffer + "> for <" + label + ">");
		}

		// return labels found as JSON
		return buffer.toString();
	}

	@Override
	public void setNotification(UserDto user, Integer entityTypeId, Integer entityId, boolean subscribed) {
		log.info((subscribed ? "Subscribing" : "Unsubscribing") + " entity type=" + entityTypeId + " ID=" + entityId + " for " + user);
		// The entity id is wrapped in a RoleDto to form the subscription target passed to the
		// manager.
		subscriptionManager.updateSubscription(user, entityTypeId, new RoleDto(entityId), subscribed);
	}

	@Override
	public ObjectRatingStatsDto setObjectRating(UserDto user, Integer entityTypeId, Integer entityId, Integer rating) {
		log.info("User " + user + " is setting rating on entityTypeId=" + entityTypeId + ", entityId=" + entityId + " to rating=" + rating);
		ObjectRatingDto ratingDto = new ObjectRatingDto(entityTypeId, entityId, user, rating);
		objectRatingManager.setRating(ratingDto);
		// Re-reads the aggregate after storing, so the caller receives statistics that already
		// include this user's rating.
		ObjectRatingStatsDto newStats = objectRatingManager.findRatingStatsForEntity(entityTypeId, entityId);
		return newStats;
	}

	@Override
	public String getReferenceFieldSuggestions(UserDto user, String autoCompleteFilter, SelectReferenceCommand command, String contextPath) {

		// Candidates come from the association type named by the command; matches and
		// not-yet-selected items are capped at MAX_REFERENCE_SUGGESTION_RESULTS before rendering.
		Collection<ReferableDto> possibleReferences = findReferences(user, command.getAssocTypeId());
		possibleReferences = filterReferences(possibleReferences, autoCompleteFilter, new NotYetSelectedIdentifiable(command.getSelectedItems()), MAX_REFERENCE_SUGGESTION_RESULTS);
		List<EntityAutoCompleteJSON> renderedResponseReferences = renderReferencesForAutoComplete(possibleReferences, autoCompleteFilter, contextPath);
		String json = JSONSerializer.toJSON(renderedResponseReferences).toString();
		json = "{\"resultset\":" + json + "}";

		if (log.isInfoEnabled()) {
			log.info("Returning autocomplete for filter='" + autoCompleteFilter + "' and association-type:'" + command.getAssocTypeId() + "' response json:" + json);
		}

		return json;
	}

	@Override
	public String getUserFieldSuggestions(UserDto user, String autoCompleteFilter, String selectedItems, Collection<UserDto> users, Map<ProjectDto, Set<RoleDto>> projectRoles, String contextPath) {
		NotYetSelectedIdentifiable notYetSelected = new NotYetSelectedIdentifiable(selectedItems);
		List<EntityAutoCompleteJSON> matchingRoles = Collections.emptyList();
		// Roles are suggested only when project roles are supplied, and are listed before the
		// users in the final result.
		if (projectRoles != null && projectRoles.size() > 0) {
			// With a single project, the loop runs once and its roles are filtered and capped.
			// They are rendered by the plain role adapter, without a project name.
			if (projectRoles.size() == 1) {
				List<RoleDto> roles = Collections.emptyList();
				for (Iterator<Map.Entry<ProjectDto, Set<RoleDto>>> projectIterator = projectRoles.entrySet().iterator();
					 projectIterator.hasNext(); ) {
					Map.Entry<ProjectDto, Set<RoleDto>> project = projectIterator.next();
					roles = filterReferences(project.getValue(), autoCompleteFilter, notYetSelected, MAX_REFERENCE_SUGGESTION_RESULTS);
				}
				matchingRoles = renderReferencesForAutoComplete(roles, autoCompleteFilter, contextPath);
			} else {
				// With several projects, matching roles are keyed in a TreeMap, so RoleDto
				// ordering sorts them. A role present in more than one project keeps only the last
				// project put. This branch does not apply the result cap.
				Map<RoleDto, ProjectDto> roles = new TreeMap<RoleDto, ProjectDto>();
				for (Map.Entry<ProjectDto, Set<RoleDto>> project : projectRoles.entrySet()) {
					for (RoleDto role : project.getValue()) {
						if (defaultAdapters.matches(role, autoCompleteFilter)
							&& notYetSelected.evaluate(role)) {
							roles.put(role, project.getKey());
						}
					}
				}
				matchingRoles = renderReferencesForAutoComplete(roles.entrySet(), autoCompleteFilter, contextPath);
			}
		}

		// Users are capped separately, so a reply can hold up to fifteen users plus the matching
		// roles.
		users = filterReferences(users, autoCompleteFilter, notYetSelected, MAX_REFERENCE_SUGGESTION_RESULTS);
		List<EntityAutoCompleteJSON> result = renderReferencesForAutoComplete(users, autoCompleteFilter, contextPath);
		if (matchingRoles.size() > 0) {
			if (result.isEmpty()) {
				result = matchingRoles;
			}
			else {
				List<EntityAutoCompleteJSON> joined = new ArrayList<EntityAutoCompleteJSON>(matchingRoles.size() + result.size());
				joined.addAll(matchingRoles);
				joined.addAll(result);
				result = joined;
			}
		}

		String json = JSONSerializer.toJSON(result).toString();
		json = "{\"resultset\":" + json + "}";

		if (log.isInfoEnabled()) {
			log.info("Returning autocomplete for filter='" + autoCompleteFilter + "', response json:" + json);
		}
		return json;
	}

	@Override
	public String queryEvents(UserDto user, Integer groupType, Integer id, Long since) {
		List<BaseEvent> events = ajaxEventService.findEvents(groupType, id, user, since);
		boolean updated = false;
		UserDto updatedBy = null;
		boolean deleted = false;
		UserDto deletedBy = null;
		// Later events overwrite earlier ones, so the user reported is the one from the last event
		// of each type in the list.
		for (BaseEvent event : events) {
			// event type 1: update
			if (event.getEventType() == 1) {
				updated = true;
				updatedBy = event.getUser();
			}
			// event type 2: delete
			if (event.getEventType() == 2) {
				deleted = true;
				deletedBy = event.getUser();
			}
		}

		// Deletion takes precedence over update. Without either event the reply is an empty
		// string.
		if (deleted) {
			return "Deleted by " + deletedBy.getName();
		} else if (updated) {
			return "Updated by " + updatedBy.getName();
		}

		return "";
	}

	/**
	 * Resolves the association type by id, then asks the reference manager which entities the user
	 * may reference through it.
	 */
	protected Collection<ReferableDto> findReferences(UserDto user, Integer associationTypeId) {
		// resolve the association type
		AssociationTypeDto associationType = associationDao.getTypeById(associationTypeId);

		// find possible references
		Collection<ReferableDto> possibleReferences = entityReferenceManager.evaluate(user, associationType);
		if (log.isDebugEnabled()) {
			log.debug("AssociationType " + associationType + " returned #" + possibleReferences.size() + " references.");
		}
		return possibleReferences;
	}

	/**
	 * Returns the matching objects in the collection's iteration order, stopping once maxresults
	 * is reached. For a null or empty input, or no match, it returns an immutable empty list.
	 * otherfilter runs only on objects the chain already matched.
	 */
	private <T> List<T> filterReferences(Collection<T> possibleReferences, String autoCompleteFilter, Predicate otherfilter, int maxresults) {
		// pre-filter matching references
		List<T> result = Collections.emptyList();
		if (possibleReferences != null && possibleReferences.size() > 0) {
			result = new ArrayList<T>(Math.min(possibleReferences.size(), maxresults));
			for (T object : possibleReferences) {
				boolean match = defaultAdapters.matches(object, autoCompleteFilter);
				if (match && otherfilter != null) {
					match = otherfilter.evaluate(object);
				}
				if (match) {
					result.add(object);
					if (result.size() >= maxresults) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Substring test. A null string or null filter never matches, while an empty filter matches
	 * every non-null string, because indexOf("") is 0.
	 */
	private boolean checkMatch(String str, String autoCompleteFilter) {
		if (str != null && autoCompleteFilter != null) {
			if (!REFERENCE_SUGGESTION_CASE_SENSITIVE) {
				str = str.toLowerCase();
				autoCompleteFilter = autoCompleteFilter.toLowerCase();
			}
			return str.indexOf(autoCompleteFilter) != -1;
		}
		return false;
	}

	/**
	 * @param possibleReferences the references to be rendered
	 */
	@SuppressWarnings("unchecked")
	private List<EntityAutoCompleteJSON> renderReferencesForAutoComplete(Collection<?> possibleReferences, String autoCompleteFilter, String contextPath) {
		// Stays the immutable empty list when there is nothing to render; callers only read it or
		// replace it.
		List<EntityAutoCompleteJSON> result = Collections.emptyList();
		//  render JSON objects for remaining references
		if (possibleReferences != null && possibleReferences.size() > 0) {
			result = new ArrayList<EntityAutoCompleteJSON>(possibleReferences.size());
			for (Object object : possibleReferences) {
				EntityAutoCompleteJSON jsonbean = defaultAdapters.render(object, autoCompleteFilter, contextPath);
				if (jsonbean != null) {
					// skip references without id
					if (jsonbean.getId() == null) {
						log.debug("Skipping ajax-render for object, because has no id:" + object);
						continue;
					}
					// skip empty references
					if (jsonbean.shortHTML == null) {
						log.debug("Skipping ajax-render for object, because has no html rendered:" + object);
						continue;
					}
					result.add(jsonbean);
				}
				else {
					log.debug("Skipping ajax-render for object, because can not render:" + object);
				}
			}
		}
		return result;
	}

	/**
	 * Escapes the text and highlights the first case-insensitive occurrence of the filter. For
	 * "John Smith" and "smi", idx is 5 and end is 8, giving "John " plus the highlighted "Smi"
	 * plus "th". An empty filter returns the escaped text, and an empty string returns "--".
	 */
	private String highlightMatch(String str, String autoCompleteFilter) {
		if (StringUtils.isEmpty(autoCompleteFilter)) {
			return StringEscapeUtils.escapeHtml(str);
		}
		if (StringUtils.isEmpty(str)) {
			return "--";
		}
		int idx = str.toLowerCase().indexOf(autoCompleteFilter.toLowerCase());
		if (idx == -1) {
			return StringEscapeUtils.escapeHtml(str);
		}
		// Clamped to the string length. Offsets come from the lowercased string but are applied to
		// the original, and the two lengths can differ.
		int end = Math.min(idx + autoCompleteFilter.length(), str.length());
		StringBuilder sb = new StringBuilder();
		sb.append(StringEscapeUtils.escapeHtml(str.substring(0, idx)));
		sb.append(HIGHIGHT_START).append(StringEscapeUtils.escapeHtml(str.substring(idx, end))).append(HIGHIGHT_END);
		sb.append(StringEscapeUtils.escapeHtml(str.substring(end)));
		return sb.toString();
	}

	/**
	 * Builds an image tag from the context path and the entity's icon URL, followed by a
	 * non-breaking space. Returns "" when the object is not a ReferableDto or has no icon URL.
	 */
	private String renderIcon(Object object, String contextPath) {
		if (object instanceof ReferableDto) {
			String iconurl = ((ReferableDto)object).getIconUrl();
			if (iconurl != null) {
				return "<img src='" + contextPath + iconurl + "' ></img>&nbsp;";
			}
		}
		return "";
	}

	/**
	 * Setter for the subscriptionManager.
	 */
	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	/**
	 * Setter for the userManager.
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setObjectRatingManager(ObjectRatingManager objectRatingManager) {
		this.objectRatingManager = objectRatingManager;
	}

	/**
	 * Setter for the entityReferenceManager.
	 */
	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	/**
	 * Setter for the associationDao.
	 */
	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setAjaxEventService(AjaxEventService ajaxEventService) {
		this.ajaxEventService = ajaxEventService;
	}

	/**
	 * Setter for the entityLabelManager.
	 */
	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}
}
