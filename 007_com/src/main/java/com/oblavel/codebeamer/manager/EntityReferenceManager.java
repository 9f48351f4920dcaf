/*
 * Turns entity references into readable text, HTML links and render maps, and sends reference
 * filters to handlers registered per type. Lookups by source or target go through the DAO, and the
 * other end of each reference is then resolved through the per-user EntityCache. getDescription
 * and getFullDescription supply the short label and the tooltip text that getReference feeds into
 * the shared MessageFormat patterns. Stored reference field values flow from
 * decodeReferenceFieldValues to parseReferences to renderReferences, and end up either as JSON or
 * as one comma-joined label string. The evaluate methods read the filterHandlers map, so handlers
 * must be registered through the setters before any evaluate call can return results.
 */
package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport.SpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manages {@link com.oblavel.codebeamer.persistence.dto.EntityReferenceDto}
 */
public class EntityReferenceManager extends AbstractEntityManagerImpl {
	/**
	 * Used only to warn when no FilterHandler is registered for a filter's type id.
	 */
	private static final Logger logger = Logger.getLogger(EntityReferenceManager.class);

    /**
     * The row index is the referenced object type id. Column 0 holds the display name and column 1
     * the general type, which several ids share: 5 and 8 both give "document", 6 and 16 both give
     * "build", and 9, 10 and 12 all give "issue". The two static lookups fall back to row 0 for
     * any id outside 0..19, so rows must keep their order.
     */
    private static final String[][] REF_OBJ_TYPE_NAMES = {
			{ "Unknown", "unknown" },
			{ "Users", "user" },
			{ "Projects", "project" },
			{ "Issue Trackers/Item Categories", "tracker" },
			{ "Forums", "forum" },
			{ "Documents", "document" },
			{ "Builds", "build" },
			{ "Source Files", "source" },
			{ "Document Comments", "document" },
			{ "Issues/Items", "issue" },
			{ "Item Comments", "issue" },
			{ "Forum Posts", "post" },
			{ "Item Attachments", "issue" },
			{ "Roles", "role" },
			{ "SCM Commits", "scm.commit" },
			{ "Views", "view" },
			{ "Build Logs", "build" },
			{ "Labels", "label" },
			{ "Repositories", "scm.repository" },
			{ "Pushs", "scm.push" }
	};

	public static final int MIN_PAGE_SIZE = 15;
	public static final int MAX_PAGE_SIZE = 500;

	/**
	 * Special value resolver for user reference fields, chosen by defaultSpecialValueResolver.
	 */
	public static final SpecialValueResolver userSpecialResolver = new UserSelectorSpecialValues();

	/**
	 * Resolver for every other field. Its label map knows only the "NULL" token, which it renders
	 * as "--".
	 */
	public static final SpecialValueResolver otherSpecialResolver = new LabelMapSpecialValueResolver(Collections.singletonMap("NULL", "--"));

	/**
	 * Created eagerly when the class loads, and getInstance always returns this object.
	 */
	private final static EntityReferenceManager instance = new EntityReferenceManager();

	/**
	 * The placeholders follow the params array built in getReference: {0} context path, {1} URL,
	 * {2} and {3} the title parts, {4} the escaped and abbreviated description, {6} the version
	 * label and {7} the target window for the link.
	 */
	private final static MessageFormat referablePattern = new MessageFormat("<a href=\"{0}{1}\" target=\"{7}\" title=\"{2} {3}\">{4}{6}</a>");

	/**
	 * Same as referablePattern, but the title holds only {2}, so tracker items show their
	 * breadcrumb title without the full description.
	 */
	private final static MessageFormat trackerItemPattern = new MessageFormat("<a href=\"{0}{1}\" target=\"{7}\" title=\"{2}\">{4}{6}</a>");

	/**
	 * Used when the target has no URL: the description appears in a span that carries the same
	 * title text as the referable link.
	 */
	private final static MessageFormat noUrlLinkPattern = new MessageFormat("<span title=\"{2} {3}\">{4}</span>");

	/**
	 * Maps an entity type id to its FilterHandler. Registering a second handler for the same id
	 * replaces the first.
	 */
	private final Map<Integer, FilterHandler<?>> filterHandlers = new TreeMap<Integer, FilterHandler<?>>();

	/**
	 * Set through setEntityReferenceDao, and must be set before either findAndResolve method is
	 * called.
	 */
	protected EntityReferenceDao entityReferenceDao;

	/**
	 * Set only through setUserManager, unlike the autowired fields below. The description and
	 * reference methods dereference it, so it must be set before they run.
	 */
	private UserManager userManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ReferenceSettingManager referenceSettingManager;

	@Autowired
	private DtoFieldRenderers dtoFieldRenderers;

	/**
	 * Protected, so callers outside the package and its subclasses obtain the manager through
	 * getInstance.
	 */
	protected EntityReferenceManager() {
		super();
	}

	/**
	 * Returns the singleton instance of this manager class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static EntityReferenceManager getInstance() {
		return EntityReferenceManager.instance;
	}

	/**
	 * Returns the description of the given referenced type.
	 *
	 * @param typeId id of the referenced type
	 * @return description of the given referenced type
	 */
	public static String getReferencedObjectsType(final int typeId) {
		// Ids outside the table resolve to row 0. For example, typeId 9 gives "Issues/Items",
		// while -1 or 20 give "Unknown".
		return REF_OBJ_TYPE_NAMES[(typeId >= 0 && typeId < REF_OBJ_TYPE_NAMES.length) ? typeId : 0][0];
	}

	/**
	 * Returns the general type of the given referenced object type.
	 *
	 * @param typeId the id of the referenced object type
	 * @return the general type of the referred object
	 */
	public static String getReferencedObjectsGeneralType(final int typeId) {
		// Same bounds rule as getReferencedObjectsType, but reads column 1: typeId 10 gives
		// "issue" and typeId 25 gives "unknown".
		return REF_OBJ_TYPE_NAMES[(typeId >= 0 && typeId < REF_OBJ_TYPE_NAMES.length) ? typeId : 0][1];
	}

	/**
	 * Finds all {@link EntityReferenceDto} starting from the given {@link ReferenceDto},
	 * optionally filtered by the given source fields, and resolves their referred target objects.
	 *
	 * @param user
	 *            requester user
	 * @param from
	 *            source referable item where the reference start from
	 * @param fields
	 *            filter of the source fields, null if not filtered
	 * @return list of {@link EntityReferenceDto}s linking to the referred
	 *         objects (edge)
	 */
	public List<EntityReferenceDto<?, ?>> findAndResolveBySource(UserDto user, ReferenceDto<?> from, Collection<?> fields) {
		// The DAO returns the references whose source matches the given reference, narrowed to the
		// given source fields when fields is not null.
		final List<EntityReferenceDto<?, ?>> outgoingReferences = this.entityReferenceDao.findBySource(from, fields);
		// Resolves the target end of each reference in place through the user's EntityCache, so
		// the method returns the DAO's own list with its targets filled in.
		EntityCache.getInstance(user).resolve(outgoingReferences, true, new ReferenceAccessor[] { TARGET_REFS });
		return outgoingReferences;
	}

	/** @see AbstractReferenceDto#FromReferences */
	public static final ReferenceAccessor<?, AbstractReferenceDto<?, ?>> SOURCE_REFS = AbstractReferenceDto.FromReferences;
	/** @see AbstractReferenceDto#ToReferences */
	public static final ReferenceAccessor<?, AbstractReferenceDto<?, ?>> TARGET_REFS = AbstractReferenceDto.ToReferences;

	/**
	 * Finds all {@link EntityReferenceDto} which has <tt><b>to</b></tt>
	 * parameter matching with the given {@link ReferenceDto} , optionally
	 * filtered by the given source fields and resolves their referred
	 * source objects.
	 *
	 * @param user
	 *            requester user
	 * @param to
	 *            target referable entity to which references point
	 * @param fields
	 *            filter of the source fields, null if not filtered
	 * @return list of {@link EntityReferenceDto} which has <tt>to</tt> parameter
	 *         matching with the given {@link ReferenceDto}
	 */
	public List<EntityReferenceDto<?, ?>> findAndResolveByTarget(UserDto user, ReferenceDto<?> to, Collection<?> fields) {
		// Mirrors findAndResolveBySource, but matches references on their target.
		final List<EntityReferenceDto<?, ?>> incomingReferences = this.entityReferenceDao.findByTarget(to, fields);
		// Resolves the source side instead, because the caller already holds the target.
		EntityCache.getInstance(user).resolve(incomingReferences, true, new ReferenceAccessor[] { SOURCE_REFS });
		return incomingReferences;
	}

	/**
	 * Looks up the "system" user on every call and compares it to user with equals. Only that user
	 * skips the summary readability check in the overload this method delegates to.
	 */
	public String getDescription(UserDto user, ReferableDto target, Locale locale) {
		UserDto systemUser = this.userManager.findByName(null, "system");
		boolean isSystemUser = user != null && user.equals(systemUser);
		return getDescription(user, target, locale, isSystemUser);
	}
	/*
	 * finding the description of referable item
	 */
	public String getDescription(UserDto user, ReferableDto target, Locale locale, boolean isSystemUser) {
		String description = null;
		// A short description that is non-null but blank trims to null. The interwiki link is used
		// only when the short description itself is null.
		String shortDescription = (target.getShortDescription() != null ? StringUtils.trimToNull(target.getShortDescription()) : target.getInterwikiLink());
		if (target instanceof TrackerItemDto) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// When the user cannot read field 3 of the item, the summary is replaced by a
			// localized placeholder that defaults to "[Summary not readable]".
			if (!isSystemUser && !resolver.isFieldReadable((TrackerItemDto) target, 3)) {
				shortDescription = getMessageSource().getMessage("tracker.view.layout.document.summary.not.readable", null, "[Summary not readable]",
						locale);
			} else {
				TrackerItemDto trackerItem = (TrackerItemDto) target;
				// An item whose name and description are both blank is reloaded before its summary
				// is read. A wrapper is replaced by the item at its referenced revision; any other
				// item is replaced by the copy in the user's EntityCache.
				if (StringUtils.isBlank(trackerItem.getName()) && StringUtils.isBlank(trackerItem.getDescription())) {
					if (trackerItem instanceof TrackerItemReferenceWrapperDto) {
						final TrackerItemRevisionDto revision = TrackerItemDaoImpl.getInstance().findRevision(user, trackerItem.getId(),
								((TrackerItemReferenceWrapperDto) trackerItem).getReferenceDataDto().getRevision());
						// If the revision or its item cannot be found, the wrapper itself is kept,
						// and its summary may then fall back to the placeholder below.
						if (revision != null && revision.getDto() != null) {
							trackerItem = revision.getDto();
						}
					} else {
						trackerItem = EntityCache.getInstance(user).getTrackerItem(trackerItem.getId());
					}
				}
				// Worked case: item 42 with a blank ReqIF summary yields "[ISSUE:42] [No Summary]"
				// when the message key falls back to its default. Otherwise the ReqIF summary is
				// used unchanged.
				shortDescription = StringUtils.isBlank(trackerItem.getReqIfSummary()) ? "[ISSUE:" + trackerItem.getId() + "] "
						+ getMessageSource().getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale) : trackerItem.getReqIfSummary();
			}
		} else if (target.getShortDescription() == null && target instanceof TrackerItemDto) {
			shortDescription += " "
					+ getMessageSource().getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale);
		}

		// check if it is a usergroup
		if (target instanceof ArtifactDto && ((ArtifactDto) target).isA(18)) {
			// From here on, target may be a UserGroup instead of the original artifact, so the
			// type checks below see the group.
			target = this.userManager.getUserGroup((ArtifactDto) target);
		}
		if (target instanceof UserGroup) {
			final UserGroup group = (UserGroup) target;
			// The group label comes from the key "group.<name>.label", with the raw group name as
			// the fallback.
			description = getText(locale, "group." + group.getName() + ".label", group.getName());
		} else if (target != null){
			description = shortDescription;
			// Role, user and tracker labels are computed only when a short description exists. A
			// user's label is then the alias name from UserManager, not the short description.
			if (shortDescription != null) {
				if (target instanceof RoleDto) {
					// The role name is localized through "role.<name>.label", with the name itself
					// as the fallback.
					description = getText(locale, "role." + description + ".label", description);
				} else if (target instanceof UserDto) {
					description = this.userManager.getAliasName((UserDto) target);
				} else if (target instanceof TrackerDto) {
					description = this.trackerManager.getName(locale, (TrackerDto) target);
				}
			}
		}
		return description;
	}
	/**
	 * Finds the full description of the given referable item on the given locale.
	 *
	 * @param target
	 *            target referable
	 * @param locale
	 *            locale
	 * @return the description
	 */
	public String getFullDescription(final ReferableDto target, final Locale locale) {
		// Returns null for a null target or a blank short description. User groups are the
		// exception and always get a tooltip text.
		String description = null;
		ReferableDto ref = target;
		// check if it is a user group
		if (ref instanceof ArtifactDto && ((ArtifactDto) ref).isA(18)) {
			ref = this.userManager.getUserGroup((ArtifactDto) ref);
		}
		if (ref instanceof UserGroup) {
			final UserGroup group = (UserGroup) ref;
			// The group tooltip comes from "group.<name>.tooltip" and defaults to the group's
			// short description, or to "--" when that is null.
			description = getText(locale, "group." + group.getName() + ".tooltip", StringUtils.defaultString(group.getShortDescription(), "--"));
		} else if (ref != null && (description = StringUtils.trimToNull(ref.getShortDescription())) != null) {
			if (ref instanceof RoleDto) {
				description = getText(locale, "role." + description + ".label", description);
			} else if (ref instanceof ScmRepositoryDto) {
				final ScmRepositoryDto repository = (ScmRepositoryDto) ref;
				final StringBuilder buf = new StringBuilder(120);
				if (repository.getProject() != null) {
					buf.append(repository.getProject().getName()).append(" - ");
				}
				// Example: a repository in project P whose type displays as T gives "P - T -
				// <description>". Without a project, the "P - " part is left out.
				buf.append(getText(locale, "scmtype." + repository.getType().getName() + ".displayname", repository.getType().getName()))
						.append(" - ");
				buf.append(description);
				description = buf.toString();
			} else if (ref instanceof TrackerDto) {
				final TrackerDto tracker = (TrackerDto) ref;
				// The tracker text ignores the short description and uses the localized tracker
				// name, as in "P - <tracker name>".
				description = tracker.getProject().getName() + " - " + this.trackerManager.getName(locale, tracker);
			} else if (ref instanceof TrackerItemDto) {
				// Builds "<project> - <tracker> - <description>", leaving out the project part or
				// the tracker part when either is null.
				final TrackerItemDto item = (TrackerItemDto) ref;
				final StringBuilder buf = new StringBuilder(120);
				if (item.getProject() != null) {
					buf.append(item.getProject().getName()).append(" - ");
				}
				if (item.getTracker() != null) {
					buf.append(this.trackerManager.getName(locale, item.getTracker())).append(" - ");
				}
				buf.append(description);
				description = buf.toString();
			} else if (ref instanceof ProjectAwareDto) {
				final ProjectDto project = ((ProjectAwareDto) ref).getProject();
				if (project != null) {
					description = project.getName() + " - " + description;
				}
			}
		}
		return description;
	}

	/**
	 * Builds the HTML link for a referable, adding an icon and badges for tracker items and an
	 * optional version label. The result is null when target is null.
	 */
	public String getReference(final HttpServletRequest request, final String contextPath, final Locale locale, ReferableDto target, final boolean showVersion, UserDto user) {
		String refStr = null;
		UserDto systemUser = this.userManager.findByName(null, "system");
		// Same "system" user check as in getDescription. A system user gets the interwiki link as
		// the title and skips the summary readability check.
		boolean isSystemUser = user != null && user.equals(systemUser);
		// check if it is a user group
		if (target instanceof ArtifactDto && ((ArtifactDto) target).isA(18)) {
			target = this.userManager.getUserGroup((ArtifactDto) target);
		}
		if (target instanceof UserDto) {
			// Users are rendered entirely by UserManager and never use the patterns below.
			refStr = this.userManager.getReference(request, (UserDto) target);
		} else if (target != null) {
			String urlLink = target.getUrlLink();
			// The current wiki page context decides whether a versioned target links to a
			// baselined URL.
			Directory context = ProviderUtils.getPageContext();
			if (target instanceof TrackerItemReferenceWrapperDto) {
				final TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) target;
				final Integer version = wrapper.getReferenceDataDto().getRevision();
				// without a referenced version, the link keeps the revision requested
				final Integer baselineId = Common.tryToCreateInteger(request.getParameter("revision"));
				// The referenced revision takes precedence over the request's parameter. Version 7
				// gives "<url>?version=7"; otherwise a revision parameter of 3 gives
				// "<url>?revision=3"; with neither, the URL is left unchanged.
				if (version != null) {
					urlLink = urlLink + "?version=" + version.toString();
				} else if (baselineId!=null){
					urlLink = urlLink + "?revision=" + baselineId;
				}
			} else if (target instanceof VersionedReferableDto && context instanceof Baseline) {
				urlLink = ((VersionedReferableDto) target).getUrlLinkBaselined(((Baseline) context).getId());
			}
			// The description uses the request's current user, while the version lookup and the
			// breadcrumb title below use the user argument.
			String descr = getDescription(ControllerUtils.getCurrentUser(request), target, locale, isSystemUser);
			// Falls back to the rendered key and id for tracker items, and to the interwiki link
			// for any other target.
			if (descr == null) {
				if (target instanceof TrackerItemDto) {
					descr = this.dtoFieldRenderers.renderKeyAndId((TrackerItemDto) target);
				} else {
					descr = target.getInterwikiLink();
				}
			}

			String versionLabel = "";
			// A version label appears only when showVersion is set and the reference has a version
			// pointing at a tracker item.
			if (showVersion && target instanceof VersionReferenceDto) {
				final VersionReferenceDto ref = (VersionReferenceDto) target;
				Integer versionId = ref.getVersion();
				if (versionId != null && ref.getDto() instanceof TrackerItemDto) {
					// Looks up the item's tracker at the referenced version number. If that
					// tracker revision carries a baseline, the label names the baseline instead of
					// the number.
					final ArtifactRevision<?> trackerRevision = (ArtifactRevision) this.artifactDao.findRevision(user, ((TrackerItemDto) ref.getDto()).getTracker().getId(), versionId);
					if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto && trackerRevision.getBaseline() != null) {
						final String baselineName = trackerRevision.getBaseline().getName();
						// Example: a baseline named "Release" gives " (baseline Release)" when the
						// message key is missing. The leading space separates the label from the
						// description.
						versionLabel = " " + getText(locale, "tracker.choice.referenced.item.baseline", "(baseline " + baselineName + ")", baselineName);
					} else {
						versionLabel = " " + getText(locale, "tracker.choice.referenced.item.version", "(version " + versionId + ")", versionId);
					}
				}
			}
			// Escaped here because the text is placed inside the title attribute of the patterns.
			final String fullDescription = StringEscapeUtils.escapeHtml(getFullDescription(target, locale));

			boolean isTrackerItem = target instanceof TrackerItemDto;
			// The element order must match the {n} placeholders of the three patterns. Tracker
			// items get an empty {3}, and for non-system users an HTML-encoded breadcrumb title as
			// {2}.
			final String[] params = { StringUtils.defaultString(contextPath), urlLink,
										isTrackerItem && !isSystemUser ? Encode.forHtml(this.dtoFieldRenderers.renderBreadcrumbLinkTitle(user, (TrackerItemDto) target, request)) : target.getInterwikiLink(),
										isTrackerItem ? "" : (fullDescription != null ? fullDescription : ""),  
										StringEscapeUtils.escapeHtml(abbreviate(descr)), target.getIconUrl(), 
										versionLabel, UserSettingSupport.getNewBrowserWindowTarget(user)};
			// A blank URL always produces a span, even for tracker items. Otherwise tracker items
			// use the shorter title pattern.
			if (StringUtils.isBlank(urlLink)) {
				refStr = noUrlLinkPattern.format(params);
			} else if (isTrackerItem) {
				refStr = trackerItemPattern.format(params);
			} else {
				refStr = referablePattern.format(params);
			}
		}
		// The icon is added after formatting, so it sits in front of and outside the anchor or
		// span.
		if(target instanceof TrackerItemDto){
			String icon = this.dtoFieldRenderers.renderIcon(target, contextPath);
			refStr = icon + refStr;
		}
		if (target instanceof TrackerItemReferenceWrapperDto) {
			TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) target;
			// Reference setting badges are appended after the link, so they follow it.
			refStr = refStr + this.referenceSettingManager.renderReferenceSettingBadges(wrapper, request);
		}
		return (refStr);
	}

	/**
	 * Convenience form with no version label, using the request's current user.
	 */
	public String getReference(final HttpServletRequest request, final String contextPath, final Locale locale, ReferableDto target) {
		return getReference(request, contextPath, locale, target, false, ControllerUtils.getCurrentUser(request));
	}
	
	/**
	 * Strings of 50 characters or fewer come back unchanged. A 60-character string keeps its first
	 * 25 and last 24 characters around a "~", for 50 in total.
	 */
	public static String abbreviate(String string) {
	    return StringUtils.abbreviateMiddle(string, "~", 50);
	}

	/**
	 * Sorts in place when items is already a List, so the caller's list is reordered; any other
	 * collection is copied first. Sorting is skipped when there are fewer than two items or page
	 * is null.
	 */
	public static <T extends ReferableDto> PaginatedDtoList<T> getPage(Collection<T> items, PaginatedDtoList<?> page) {
		if (items != null && items.size() > 1 && page != null) {
			boolean descending = page.getSortDirection() == SortOrderEnum.DESCENDING;
			// Only "id", in any case, sorts by id. Any other criterion sorts by description and is
			// rewritten on the page as "shortDescription".
			if ("id".equalsIgnoreCase(page.getSortCriterion())) {
				@SuppressWarnings("unchecked")
                List<T> list = items instanceof List ? (List<T>) items : new ArrayList<T>(items);
				Collections.sort((List) list, new IdentifiableDto.IdComparator(descending));
				items = list;
			} else {
				List<T> list = items instanceof List ? (List<T>) items : new ArrayList<T>(items);
				Collections.sort(list, new ReferableDto.DescriptionComparator(descending));
				items = list;
				page.setSortCriterion("shortDescription");
			}
			// Normalizes the direction, so any value other than DESCENDING becomes ASCENDING.
			page.setSortDirection(descending ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
		}
		// Paging is left to PaginatedDtoList, including for input that was not sorted.
		return PaginatedDtoList.getPage(items, page);
	}

	public List<? extends ReferableDto> evaluate(UserDto user, final ReferenceFilterDto filter) {
		return evaluate(user, filter, (LocalString) null);
	}

	/**
	 * Returns an empty immutable list when the filter or its type id is null, or when no handler
	 * is registered for that id.
	 */
	public List<? extends ReferableDto> evaluate(UserDto user, final ReferenceFilterDto filter, LocalString matches) {
		List<? extends ReferableDto> result = Collections.emptyList();
		if (filter != null && filter.getTypeId() != null) {
			final FilterHandler handler = getFilterHandler(filter.getTypeId());
			if (handler != null) {
				result = handler.evaluate(user, filter, matches);
			} else {
				logger.warn("No FilterHandler for " + filter);
			}
		}
		return result;
	}

	public List<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		return evaluate(user, filters, (LocalString) null);
	}

	public List<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches) {
		return evaluate(user, filters, matches, Collections.<Integer> emptyList());
	}

	public List<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, List<Integer> resolveRefs) {
		List<? extends ReferableDto> result = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			// Filters are grouped by type id so each handler is called once with all of its
			// filters. Null filters and filters without a type id are dropped.
			Map<Integer, List<ReferenceFilterDto>> grouped = new HashMap<Integer, List<ReferenceFilterDto>>(4);
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && filter.getTypeId() != null) {
					List<ReferenceFilterDto> group = grouped.get(filter.getTypeId());
					if (group == null) {
						grouped.put(filter.getTypeId(), group = new ArrayList<ReferenceFilterDto>());
					}
					group.add(filter);
				}
			}
			if (grouped.size() > 0) {
				List<ReferableDto> all = null;
				for (final Map.Entry<Integer, List<ReferenceFilterDto>> group : grouped.entrySet()) {
					final FilterHandler handler = getFilterHandler(group.getKey());
					if (handler != null) {
						// No page is passed, and resolveRefs is forwarded unchanged to each
						// handler.
						final List<? extends ReferableDto> found = handler.evaluate(user, group.getValue(), matches, null, resolveRefs).getList();
						if (found != null && found.size() > 0) {
							// With one group, the handler's list is returned as it is. With
							// several groups, results are copied into one new list in the
							// HashMap's iteration order of the type ids.
							if (grouped.size() == 1) {
								result = found;
							} else {
								if (all == null) {
									all = new ArrayList<ReferableDto>(found);
									result = all;
								} else {
									all.addAll(found);
								}
							}
						}
					} else {
						logger.warn("No FilterHandler for " + group.getValue().get(0));
					}
				}
			}
		}
		// Still the empty immutable list when no filter matched anything.
		return result;
	}

	public PaginatedDtoList<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		return evaluate(user, filters, null, page);
	}

	/**
	 * A single group is paged by its own handler. With several groups, each is evaluated through
	 * the three-argument handler call, and the merged list is then cut to the requested page.
	 */
	public PaginatedDtoList<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, LocalString matches, PaginatedDtoList<?> page) {
		PaginatedDtoList<? extends ReferableDto> result = null;
		if (filters != null && filters.size() > 0) {
			Map<Integer, List<ReferenceFilterDto>> grouped = new HashMap<Integer, List<ReferenceFilterDto>>(4);
			for (ReferenceFilterDto filter : filters) {
				if (filter != null && filter.getTypeId() != null) {
					List<ReferenceFilterDto> group = grouped.get(filter.getTypeId());
					if (group == null) {
						grouped.put(filter.getTypeId(), group = new ArrayList<ReferenceFilterDto>());
					}
					group.add(filter);
				}
			}
			if (grouped.size() > 0) {
				List<ReferableDto> all = null;
				for (final Map.Entry<Integer, List<ReferenceFilterDto>> group : grouped.entrySet()) {
					final FilterHandler handler = getFilterHandler(group.getKey());
					if (handler != null) {
						if (grouped.size() == 1) {
							result = handler.evaluate(user, group.getValue(), matches, page);
						} else {
							final List<? extends ReferableDto> found = handler.evaluate(user, group.getValue(), matches);
							if (found != null && found.size() > 0) {
								if (all == null) {
									all = new ArrayList<ReferableDto>(found);
								} else {
									all.addAll(found);
								}
							}
						}
					} else {
						logger.warn("No FilterHandler for " + group.getValue().get(0));
					}
				}
				// result is still null here when there were several groups, or when the single
				// handler returned null.
				if (result == null && all != null && all.size() > 0) {
					result = PaginatedDtoList.getPage(all, page);
				}
			}
		}
		// Never returns null. An empty result keeps the requested page number and size, or uses
		// page 1 with 20 rows when page is null.
		return result != null ? result : new PaginatedDtoList<ReferableDto>(
				page != null ? page.getPageNumber() : 1,
				page != null ? page.getObjectsPerPage() : 20,
				Collections.<ReferableDto> emptyList(), 0);
	}

	public static SpecialValueResolver defaultSpecialValueResolver(TrackerLayoutLabelDto field) {
		// A null field also gets the general resolver.
		return field != null && field.isUserReferenceField() ? userSpecialResolver : otherSpecialResolver;
	}

	/**
	 * The resolver's output is treated as a message key. "tracker.field.Owner.label" is localized
	 * with "Owner" as the fallback; any other label is looked up as its own key and default. A
	 * null resolver passes the value through unchanged.
	 */
	protected String renderSpecialValue(SpecialValueResolver resolver, Locale locale, String value) {
		String label = resolver != null ? resolver.renderAsHTML(value) : value;
		if (label != null) {
			if (StringUtils.startsWith(label, "tracker.field.") && StringUtils.endsWith(label, ".label")) {
				label = getText(locale, label, StringUtils.substringBetween(label, "tracker.field.", ".label"));
			} else {
				label = getText(locale, label, label);
			}
		}
		return label;
	}

    /**
     * Adds one entry to specialValues per non-blank comma-separated token, keyed by the token; a
     * repeated token overwrites its earlier entry. Tokens that are neither special nor a country
     * or language entry are skipped.
     */
    public void resolveLanguageOrCountry(final TrackerLayoutLabelDto field, final String value, final Map<String, String> specialValues,
                                         SpecialValueResolver resolver, final Locale locale) {
        if (StringUtils.isNotBlank(value)) {
            if (resolver == null) {
                resolver = defaultSpecialValueResolver(field);
            }
            final StringTokenizer parser = new StringTokenizer(value, ",");
            while (parser.hasMoreTokens()) {
                final String token = StringUtils.trimToNull(parser.nextToken());
                if (token != null) {
                    if (resolver != null && resolver.isSpecialReferenceId(token)) {
					    specialValues.put(token, renderSpecialValue(resolver, locale, token));
                    } else if (field.isCountryField()) {
					    specialValues.put(token, this.userManager.getCountryName(token, locale));
                    } else if (field.isLanguageField()) {
					    specialValues.put(token, this.userManager.getLanguageName(token, locale));
                    }
                }
            }
        }
    }

	/**
	 * Returns the resolved reference objects and adds rendered special values to specialValueMap.
	 * The list is empty for a blank value and for language or country fields, whose values end up
	 * only in the map.
	 */
	public List<? extends IdentifiableDto> parseReferences(UserDto user, Locale locale, Integer trackerId, final TrackerLayoutLabelDto field,
            String value, SpecialValueResolver resolver, Map<String, String> specialValueMap) {
        List<? extends IdentifiableDto> references = Collections.emptyList();

        if ((value = StringUtils.trimToNull(value)) != null) {
            if (resolver == null) {
                resolver = defaultSpecialValueResolver(field);
            }

            if (field != null && (field.isLanguageField() || field.isCountryField())) {
                resolveLanguageOrCountry(field, value, specialValueMap, resolver, locale);
            } else {
                final List<String> specialValues = new LinkedList<String>();
                // ReferenceHandlerSupport parses the value into references and collects the
                // special tokens into specialValues. Those tokens are then rendered with the same
                // resolver.
                references = ReferenceHandlerSupport.resolveReferencesAndSpecialValues(user, trackerId, field != null ? field.getId() : null, value, resolver, specialValues);
                if (specialValues.size() > 0) {
                    for (final String specialValue : specialValues) {
                        specialValueMap.put(specialValue, renderSpecialValue(resolver, locale, specialValue));
                    }
                }
            }
		}
		return references;
	}

    /**
     * Delegates with a null field and no tracker or field id, so tracker items get no suspect,
     * dependency or version keys.
     */
    public List<Map<String, String>> renderReferences(UserDto user, HttpServletRequest request, Map<String, String> specialValues, Collection<? extends IdentifiableDto> references, boolean renderLinks) {
        return renderReferences(user, request, specialValues, references, renderLinks, null);
    }

    /**
     * Passes a null field but forwards the tracker and field ids, which enable the per-field keys
     * for plain tracker items.
     */
    public List<Map<String, String>> renderReferences(UserDto user, HttpServletRequest request, Map<String, String> specialValues, Collection<? extends IdentifiableDto> references,
            boolean renderLinks, Integer trackerId, final Integer fieldId) {
    	return renderReferences(user, request, specialValues, references, renderLinks, null, trackerId, fieldId);
    }

	/**
	 * Runs after escapeHtml: double quotes become &quot; and apostrophes become &#39;, so
	 * "O'Brien" turns into "O&#39;Brien". Null stays null.
	 */
	private static String escapeApostrophesAndQuot(String string) {
		if (string != null) {
			return string.replaceAll("\"", "&quot;").replace("'", "&#39;");
		}
		return null;
	}

	public List<Map<String, String>> renderReferences(UserDto user, HttpServletRequest request,	Map<String, String> specialValues,
			Collection<? extends IdentifiableDto> references, boolean renderLinks, TrackerLayoutLabelDto field) {
		return renderReferences(user, request, specialValues, references, renderLinks, field, null, null);
	}

	/**
	 * Each map has id, value, label, shortHTML and tooltip keys. Special values come first, in the
	 * map's iteration order, followed by one map per non-null reference in collection order.
	 */
	public List<Map<String, String>> renderReferences(UserDto user, HttpServletRequest request,	Map<String, String> specialValues,
			Collection<? extends IdentifiableDto> references, boolean renderLinks, TrackerLayoutLabelDto field, final Integer trackerId, final Integer fieldId) {
        List<Map<String, String>> result = Collections.emptyList();
        if ((specialValues != null && specialValues.size() > 0) || (references != null && references.size() > 0)) {
            // The capacity is the sum of both sizes, since each entry produces one map.
            result = new ArrayList<Map<String, String>>((specialValues != null ? specialValues.size() : 0) + (references != null ? references.size() : 0));
            if (specialValues != null && specialValues.size() > 0) {
                for (final Map.Entry<String, String> special: specialValues.entrySet()) {
                	final Map<String, String> item = new HashMap<String, String>();
                    item.put("id", special.getKey());
                    // A special entry shows its rendered text, or the raw key when no text was
                    // rendered.
                    item.put("shortHTML", StringUtils.defaultString(special.getValue(), special.getKey()));
                    item.put("value", special.getKey());
                    item.put("label", StringUtils.defaultString(special.getValue(), special.getKey()));
                    item.put("tooltip", "");
                    result.add(item);
                }
            }
            if (references != null && references.size() > 0) {
                for (final IdentifiableDto dto: references) {
                    if (dto != null) {
                    	// The id and value keys both carry the reference id string that
                    	// ReferenceHandlerSupport produces for the object.
                    	final String value = ReferenceHandlerSupport.getReferenceId(dto);
                        String label = null, tooltip = "";
                        if (dto instanceof ReferableDto) {
                        	final ReferableDto ref = (ReferableDto) dto;
                            // With renderLinks, the label is the full link from getReference,
                            // using the request's locale and context path. Otherwise it is the
                            // abbreviated description, with the interwiki link and full
                            // description as the tooltip.
                            if (renderLinks) {
                                label = getReference(request, request.getContextPath(), request.getLocale(), ref);
                            } else {
                                label = abbreviate(getDescription(user, ref, request.getLocale()));
                                tooltip = ref.getInterwikiLink() + " " + getFullDescription(ref, request.getLocale());
                            }
                        } else if (dto instanceof TrackerChoiceOptionDto) {
                            final TrackerChoiceOptionDto option = (TrackerChoiceOptionDto) dto;
                            label = getText(request, "tracker.choice." + option.getName() + ".label", option.getName());
                        } else if (dto instanceof TrackerLayoutLabelDto) {
                            final TrackerLayoutLabelDto fieldRef = (TrackerLayoutLabelDto) dto;
                            label = getText(request, "tracker.field." + fieldRef.getLabel() + ".label", fieldRef.getLabel());
                            tooltip = StringUtils.defaultString(fieldRef.getDescription());
                        }
                        final Map<String, String> item = new HashMap<String, String>();
                        item.put("id", value);
                        // Every label is HTML-escaped and then has its quotes and apostrophes
                        // encoded, whichever branch produced it. A blank tooltip is stored as it
                        // is.
                        item.put("shortHTML", escapeApostrophesAndQuot(StringEscapeUtils.escapeHtml(label)));
                        item.put("value", value);
                        item.put("label", escapeApostrophesAndQuot(StringEscapeUtils.escapeHtml(label)));
                        item.put("tooltip", StringUtils.isNotBlank(tooltip) ? escapeApostrophesAndQuot(StringEscapeUtils.escapeHtml(tooltip)) : tooltip);
                        // Wrappers are checked before the plain TrackerItemDto branch, so their
                        // stored reference data supplies the suspect and version flags.
                        if (dto instanceof TrackerItemReferenceWrapperDto) {
                            final TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) dto;

                            final Integer associationId = wrapper.getReferenceDataDto().getAssocId();
                            // When an association id is set, the association artifact is loaded
                            // and attached to the reference data, if it is found.
                            if (associationId != null) {
                            	final ArtifactDto artifact = this.artifactDao.findById(user, associationId);
                            	if (artifact != null) {
                            		wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);
                            	}
                            }

                            // An item whose type is in EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING
                            // forces both dependency flags below to false, whatever its stored
                            // data says.
                            boolean isDependencyCheckingSupported = !wrapper.isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING);

                            final Integer version = wrapper.getReferenceDataDto().getRevision();

                            final boolean isPropagateSuspects = wrapper.getReferenceDataDto().isPropagatingSuspects();

                            final boolean isSuspected = wrapper.getReferenceDataDto().isSuspected();

                            final boolean isReverseSuspect =  wrapper.getReferenceDataDto().isReverse();

                            final boolean isBidirectionalSuspect =  wrapper.getReferenceDataDto().isBiDirectReference();

                            final boolean isOutgoingSuspected = wrapper.getReferenceDataDto().isBiDirectOutgoingSuspected();

                            final boolean isIncomingSuspected = wrapper.getReferenceDataDto().isBiDirectIncomingSuspected();

                            final boolean isPropagateDependencies = isDependencyCheckingSupported && wrapper.getReferenceDataDto().isPropagatingDependencies();

                            final boolean hasUnresolvedDependencies = isDependencyCheckingSupported && wrapper.getOriginalTrackerItem().getHasUnresolvedDependency();

                            item.put("trackerItemId", wrapper.getId().toString());
                            // Missing ids are written as the strings "0" and "null" instead of
                            // being left out, so every wrapper map has the same keys.
                            item.put("associationId", associationId == null ? "0"   : associationId.toString());
                            item.put("version",       version        == null ? "null" : version.toString());
                            item.put("propagateSuspects", Boolean.valueOf(isPropagateSuspects).toString());
                            item.put("suspected", Boolean.valueOf(isSuspected).toString());
                            item.put("reverseSuspect", Boolean.valueOf(isReverseSuspect).toString());
                            item.put("bidirectionalSuspect", Boolean.valueOf(isBidirectionalSuspect).toString());
                            item.put("isOutgoingSuspected", Boolean.valueOf(isOutgoingSuspected).toString());
                            item.put("isIncomingSuspected", Boolean.valueOf(isIncomingSuspected).toString());
                            item.put("isDependencyCheckingSupported", Boolean.valueOf(isDependencyCheckingSupported).toString());
                            item.put("propagateDependencies", Boolean.valueOf(isPropagateDependencies).toString());
                            item.put("unresolvedDependencies", Boolean.valueOf(hasUnresolvedDependencies).toString());
                            // The branch name is relative to the tracker being edited (see
                            // getBranchName), and it is empty when trackerId is null.
                            item.put("branchName", StringEscapeUtils.escapeHtml(getBranchName(user, trackerId, wrapper.getOriginalTrackerItem(), request.getLocale())));
                        } else if (dto instanceof TrackerItemDto) {
                            // Plain tracker items get the per-field keys only when both the
                            // tracker id and the field id are given. The flags then come from the
                            // field definition, with null settings written as "false".
                            if (trackerId != null && fieldId != null) {
                                final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                                final TrackerLayoutLabelDto trackerField = resolver.getBasicLayout(trackerId).getField(fieldId);
                                boolean isDependencyCheckingSupported = !((TrackerItemDto) dto).isA(TrackerTypeDto.EXCLUDED_TYPES_FOR_DEPENDENCY_CHECKING);
                                if (trackerField != null) {
                                   item.put("trackerItemId", dto.getId().toString());
                                   item.put("propagateSuspects", trackerField.getPropagateSuspected() == null ? Boolean.FALSE.toString() : trackerField.getPropagateSuspected().toString());
                                   item.put("reverseSuspect", trackerField.getReversedSuspect() == null ? Boolean.FALSE.toString() : trackerField.getReversedSuspect().toString());
                                   item.put("bidirectionalSuspect", trackerField.getBidirectionalSuspect() == null ? Boolean.FALSE.toString() : trackerField.getBidirectionalSuspect().toString());
                                   item.put("isDependencyCheckingSupported", Boolean.valueOf(isDependencyCheckingSupported).toString());
                                   item.put("propagateDependencies", trackerField.getPropagateDependencies() != null && isDependencyCheckingSupported ? trackerField.getPropagateDependencies().toString() : Boolean.FALSE.toString());
                                   // A fresh reference has no stored state, so suspected and
                                   // unresolvedDependencies are always "false" in this branch.
                                   item.put("suspected", Boolean.FALSE.toString());
                                   item.put("unresolvedDependencies", Boolean.FALSE.toString());

                                   final TrackerLayoutLabelDto.DefaultReferenceVersionType defaultVersion = trackerField.getDefaultReferenceVersionType();
                                   // A field that defaults to HEAD stores the item's last version
                                   // number; any other default leaves version as "null".
                                   if (defaultVersion != null && defaultVersion.equals(TrackerLayoutLabelDto.DefaultReferenceVersionType.HEAD)) {
                                       item.put("version", referenceSettingManager.getLastVersionNumber(user, (TrackerItemDto) dto).toString());
                                   } else {
                                       item.put("version", "null");
                                   }
                                }
                                final TrackerItemDto itemDto = ((TrackerItemDto) dto);
                                // The branchName key is added even when the field is not found in
                                // the tracker's basic layout.
                                item.put("branchName", StringEscapeUtils.escapeHtml(getBranchName(user, trackerId, itemDto, request.getLocale())));
                            }
                        }else if (dto instanceof UserDto) {
                            // Users get a "disabled" key, which is "true" when the account is not
                            // activated.
                            item.put("disabled", Boolean.valueOf(!(((UserDto)dto).isActivated())).toString());
                        }
                        result.add(item);
                    }
                }
            }
        }
		return result;
	}

	/**
	 * Returns the branch label to show next to an item. The result is "" when no label applies, or
	 * when currentTrackerId or item is null.
	 */
	private String getBranchName(UserDto user, final Integer currentTrackerId, final TrackerItemDto item, Locale locale) {
		String result = "";
		if (currentTrackerId != null && item != null) {
			final EntityCache entityCache = EntityCache.getInstance(user);
			final TrackerDto tracker = entityCache.getTracker(currentTrackerId);
			if(tracker!=null){
				final BranchDto currentBranch = tracker.isBranch() ? BranchDto.narrow(tracker) : null;

				// The condition reads as isBranchItem && ((currentBranch != null && a different
				// branch) || currentBranch == null). A branch item shown in a non-branch tracker,
				// or in another branch, gets its branch name cut to 30 characters with "~".
				if (item.isBranchItem() && (currentBranch!=null && !item.getBranch().getId().equals(currentBranch.getId())|| currentBranch==null)) {
					return StringUtils.abbreviateMiddle(item.getBranch().getName(), "~", 30);
				} else if(currentBranch!=null && item.getTracker().getId().equals(currentBranch.getTrackerIdOfBranch())) {
					return getMessageSource().getMessage("tracker.branching.master.label", null, locale);
				}
			}
		}
		return result;
	}

	/**
	 * Serializes the render maps with a new ObjectMapper into a JSON array of string-to-string
	 * objects.
	 */
	public String renderReferencesAsJson(UserDto user, HttpServletRequest request, Map<String, String> specialValues, Collection<? extends IdentifiableDto> references,
			boolean renderLinks) throws JsonProcessingException {
		List<Map<String, String>> referenceList = renderReferences(user, request, specialValues, references, renderLinks);
		ObjectMapper jsonMapper = new ObjectMapper();
		return (jsonMapper.writeValueAsString(referenceList));
	}

	public String renderReferencesAsJson(UserDto user, HttpServletRequest request, Map<String, String> specialValues, Collection<? extends IdentifiableDto> references,
			boolean renderLinks, final Integer trackerId, final Integer fieldId) throws JsonProcessingException {
		// Same as the other overload, but passes the tracker and field ids, so tracker items carry
		// the suspect, dependency and version keys.
		List<Map<String, String>> referenceList = renderReferences(user, request, specialValues, references, renderLinks, trackerId, fieldId);
		ObjectMapper jsonMapper = new ObjectMapper();
		return (jsonMapper.writeValueAsString(referenceList));
	}

    /**
     * Decodes stored values of reference fields.
     */
    public List<Map<String, String>> decodeReferenceFieldValues(UserDto user, HttpServletRequest request, final Integer trackerId, TrackerLayoutLabelDto field, String value,
            SpecialValueResolver resolver) {
        List<Map<String, String>> result = null;
        // A blank value returns null, not an empty list.
        if ((value = StringUtils.trimToNull(value)) != null) {
            // A LinkedHashMap keeps special values in parse order, and renderReferences preserves
            // that order.
            final Map<String, String> specialValues = new LinkedHashMap<String, String>();
            if (resolver == null) {
                resolver = defaultSpecialValueResolver(field);
            }
            final List<? extends IdentifiableDto> references = parseReferences(user, request.getLocale(), trackerId, field, value, resolver, specialValues);
            // Links are never rendered here, so labels are plain escaped descriptions. The tracker
            // id is used only for parsing, so no suspect or version keys are produced.
            result = renderReferences(user, request, specialValues, references, false);
        }
        return result;
    }

	/**
	 * Decodes the stored values of a reference field and renders their labels.
	 *
	 * @param user editing user
	 * @param request HTTP servlet request
	 *		<code>HttpServletRequest.getLocale()</code> is used as the locale of render <tt>null</tt> referable names
	 * @param field the field specifying type of values
	 * @param value the decoded string value
	 * @param resolver the {@link SpecialValueResolver} for special values<br/>
	 * 		the default of {@link #defaultSpecialValueResolver} will be used if it is <tt>null</tt>
	 * @return the comma separated labels, or <tt>null</tt> if there are none
	 */
    public String renderReferenceFieldValues(UserDto user, HttpServletRequest request, final Integer trackerId, TrackerLayoutLabelDto field, String value,
            SpecialValueResolver resolver) {
        String result = null;
        if (resolver == null) {
            resolver = defaultSpecialValueResolver(field);
        }
        final List<Map<String, String>> renderItems = decodeReferenceFieldValues(user, request, trackerId, field, value, resolver);
        // Labels are joined with ", " and null labels are skipped, so labels "A" and "B" give "A,
        // B". Returns null when nothing was decoded.
        if (renderItems != null && renderItems.size() > 0) {
            final List<String> labels = new ArrayList<String>(renderItems.size());
            for (final Map<String, String> renderItem : renderItems) {
                final String label = renderItem != null ? renderItem.get("label") : null;
                if (label != null) {
                    labels.add(label);
                }
            }
            return StringUtils.join(labels, ", ");
        }
        return result;
    }

	/**
	 * Sets the {@link UserManager}.
	 *
	 * @param userManager
	 *            the new {@link UserManager} to set.
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setEntityReferenceDao(EntityReferenceDao dao) {
		this.entityReferenceDao = dao;
	}

	/**
	 * Replaces all handlers: the map is cleared first, handlers without an entity type id are
	 * ignored, and a later handler with the same id wins.
	 */
	public void setFilterHandlers(Collection<? extends FilterHandler<?>> handlers) {
		this.filterHandlers.clear();
		if (handlers != null && handlers.size() > 0) {
			for (FilterHandler<?> handler : handlers) {
				if (handler != null && handler.getEntityTypeId() != null) {
					this.filterHandlers.put(handler.getEntityTypeId(), handler);
				}
			}
		}
	}

	/**
	 * An explicit typeId overrides the handler's own id. A null handler removes the entry for
	 * typeId. If both the handler and the resolved id are null, the map is unchanged.
	 */
	public void setFilterHandler(Integer typeId, FilterHandler<?> handler) {
		if (handler != null) {
			if (typeId == null) {
				typeId = handler.getEntityTypeId();
			}
			if (typeId != null) {
				this.filterHandlers.put(typeId, handler);
			}
		} else if (typeId != null){
			this.filterHandlers.remove(typeId);
		}	
	}

	/**
	 * A null type id returns null without reading the map.
	 */
	public FilterHandler<? extends NamedDto> getFilterHandler(Integer typeId) {
		return typeId != null ? (this.filterHandlers.get(typeId)) : null;
	}

	/**
	 * Uppercases the pattern, keeping ß as itself
	 *
	 * @param pattern
	 * @return uppercased pattern
	 */
	public static String toUpperCase(String pattern) {
		// String.toUpperCase turns "ß" into "SS". The per-character path keeps each "ß" as a
		// single character, so "straße" becomes "STRAßE".
		if (StringUtils.containsAny(pattern, "\u00df")) {
			String upper = "";
			int n = pattern.length();
			for (int i = 0; i < n; i++){
				Character c = pattern.charAt(i);
				if (!Character.valueOf('\u00df').equals(c)) {
					upper += c.toString().toUpperCase();
				} else {
					upper += '\u00df';
				}
			}
			return upper;
		} else {
			// A pattern without "ß" takes the plain String.toUpperCase path, which uses the
			// default locale.
			return pattern.toUpperCase();
		}
	}

}
