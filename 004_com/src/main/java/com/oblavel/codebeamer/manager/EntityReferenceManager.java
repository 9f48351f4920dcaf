package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * {@link EntityReferenceManager} is manager for entity references.
 */
public class EntityReferenceManager extends AbstractEntityManagerImpl {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(EntityReferenceManager.class);

	/**
	 * Type names (display name and general name) indexed by referenced object type id.
	 */
	private static final String[][] REF_OBJ_TYPE_NAMES = new String[][] {
			{ "Unknown", "unknown" }, // 0
			{ "Users", "user" }, // 1
			{ "Projects", "project" }, // 2
			{ "Issue Trackers/Item Categories", "tracker" }, // 3
			{ "Forums", "forum" }, // 4
			{ "Documents", "document" }, // 5
			{ "Builds", "build" }, // 6
			{ "Source Files", "source" }, // 7
			{ "Document Comments", "document" }, // 8
			{ "Issues/Items", "issue" }, // 9
			{ "Item Comments", "issue" }, // 10
			{ "Forum Posts", "post" }, // 11
			{ "Item Attachments", "issue" }, // 12
			{ "Roles", "role" }, // 13
			{ "SCM Commits", "scm.commit" }, // 14
			{ "Views", "view" }, // 15
			{ "Build Logs", "build" }, // 16
			{ "Labels", "label" }, // 17
			{ "Repositories", "scm.repository" }, // 18
			{ "Pushs", "scm.push" }, // 19
		};

	/**
	 * Min number of search hits per result page.
	 */
	public static final int MIN_PAGE_SIZE = 15;

	/**
	 * Max number of search hits per result page.
	 */
	public static final int MAX_PAGE_SIZE = 500;

	/**
	 * {@link ReferenceAccessor} for accessing source {@link ReferableDto} instance of bi-directional {@link AbstractReferenceDto}.
	 */
	@SuppressWarnings("unchecked")
	public static final ReferenceAccessor<?, AbstractReferenceDto<?, ?>> SOURCE_REFS = (ReferenceAccessor<?, AbstractReferenceDto<?, ?>>) AbstractReferenceDto.FromReferences;

	/**
	 * {@link ReferenceAccessor} for accessing target {@link ReferableDto} instance of bi-directional {@link AbstractReferenceDto}.
	 */
	@SuppressWarnings("unchecked")
	public static final ReferenceAccessor<?, AbstractReferenceDto<?, ?>> TARGET_REFS = (ReferenceAccessor<?, AbstractReferenceDto<?, ?>>) AbstractReferenceDto.ToReferences;

	/**
	 * The default instance of this class.
	 */
	private static final EntityReferenceManager instance = new EntityReferenceManager();

	protected EntityReferenceDao entityReferenceDao;

	private UserManager userManager;

	/**
	 * {@link ReferableDto} {@link MessageFormat} used for rendering valid URL hrefs.
	 */
	private static final MessageFormat referablePattern = new MessageFormat(
			"<a href=\"{0}{1}\" title=\"{2} {3}\">{4}</a>");

	/**
	 * {@link MessageFormat} used for rendering references without valid URL hrefs.
	 */
	private static final MessageFormat noUrlLinkPattern = new MessageFormat(
			"<span title=\"{2} {3}\">{4}</span>");

	/**
	 * Handlers keyed by entity type id; a TreeMap keeps them in type order, and each type holds at
	 * most one handler.
	 */
	private final Map<Integer, FilterHandler<?>> filterHandlers = new TreeMap<Integer, FilterHandler<?>>();

	/**
	 * Hidden singleton constructor.
	 */
	protected EntityReferenceManager() {
		// nothing to do
	}

	/**
	 * Returns the singleton default instance of this class.
	 */
	public static EntityReferenceManager getInstance() {
		return instance;
	}

	/**
	 * Returns the name of the referenced objects Type for given typeId.
	 *
	 * @param typeId - the typeId which name will be returned
	 * @return the name of objects type for give typeId
	 */
	public static String getReferencedObjectsType(int typeId) {
		// Out-of-range ids, including negative ones, fall back to index 0, the "Unknown" row,
		// rather than throwing.
		int idx = ((typeId >= 0) && (typeId < REF_OBJ_TYPE_NAMES.length))? typeId : 0;
		return REF_OBJ_TYPE_NAMES[idx][0];
	}

	/**
	 * Returns the general name of the referenced objects Type for given typeId.
	 *
	 * @param typeId - the typeId which general name will be returned
	 * @return the name of objects type for give typeId
	 */
	public static String getReferencedObjectsGeneralType(int typeId) {
		// Same bounds fallback as getReferencedObjectsType; several ids share a general name, for
		// example 5 and 8 both give "document".
		int idx = ((typeId >= 0) && (typeId < REF_OBJ_TYPE_NAMES.length))? typeId : 0;
		return REF_OBJ_TYPE_NAMES[idx][1];
	}

	/**
	 * Find and resolve the outgoing {@link EntityReferenceDto}s from given <code>from</code> {@link ReferenceDto}.
	 *
	 * @param user the current user
	 * @param from source {@link ReferenceDto}
	 * @param fields interesting fields
	 * @return list of found {@link EntityReferenceDto}s, with their target references resolved.
	 */
	public List<EntityReferenceDto<?, ?>> findAndResolveBySource(UserDto user, ReferenceDto<?> from, Collection<?> fields) {
		final List<EntityReferenceDto<?, ?>> outgoingReferences = entityReferenceDao.findBySource(from, fields);
		// Only the target side of each reference is resolved, through the cache for this user;
		// sources stay as the DAO returned them.
		EntityCache.getInstance(user).resolve(outgoingReferences, true, TARGET_REFS);
		return outgoingReferences;
	}

	/**
	 * Find and resolve the incoming {@link EntityReferenceDto}s to given <code>to</code> {@link ReferenceDto}.
	 *
	 * @param user the current user
	 * @param to target {@link ReferenceDto}
	 * @param fields interesting fields
	 * @return list of found {@link EntityReferenceDto}s, with their source references resolved.
	 */
	public List<EntityReferenceDto<?, ?>> findAndResolveByTarget(UserDto user, ReferenceDto<?> to, Collection<?> fields) {
		final List<EntityReferenceDto<?, ?>> incomingReferences = entityReferenceDao.findByTarget(to, fields);
		// Mirror of findAndResolveBySource: only the source side of each incoming reference is
		// resolved.
		EntityCache.getInstance(user).resolve(incomingReferences, true, SOURCE_REFS);
		return incomingReferences;
	}

	/**
	 * Resolves the {@link ReferableDto}s in {@link GroupDto} using the entity reference resolver.
	 *
	 * @param user - the current user
	 * @param group - the {@link GroupDto} to be resolved
	 * @return the resolved result
	 */
	public <T extends ReferableDto> T resolve(UserDto user, GroupDto<T> group) {
		return entityReferenceResolver.resolve(user, group);
	}

	/**
	 * Returns the description of the given {@link ReferableDto}.
	 * It usually is the {@link ReferableDto#getShortDescription()}, except the target is a {@link RoleDto} or a {@link TrackerDto}.
	 *
	 * @param target - the target {@link ReferableDto} which description will be retreived
	 * @param locale - the Locale to get internationalised description
	 * @return the short description of the given target
	 */
	public String getDescription(ReferableDto target, Locale locale) {
		String description = null;
		// The short description is trimmed and blank values become null, so a target without a
		// usable description yields null, not an empty string.
		if (target != null && (description = StringUtils.trimToNull(target.getShortDescription())) != null) {
			if (target instanceof RoleDto) {
				// The trimmed description forms part of a message key, for example "Developer"
				// looks up "role.Developer.label", and falls back to the raw text when no
				// translation is found.
				description = getText(locale, "role." + description + ".label", description);
			} else if (target instanceof TrackerDto) {
				description = getText(locale, "tracker." + description + ".label", description);
			}
		}
		return description;
	}

	/**
	 * Returns the full description of the given {@link ReferableDto}.
	 * It is based on {@link ReferableDto#getShortDescription()}, localised for {@link RoleDto}s and {@link TrackerDto}s.
	 *
	 * @param target - the target {@link ReferableDto} which description will be retrieved
	 * @param locale - the Locale to get internationalised description
	 * @return the short description of the given target, prefixed with the project name (if has any) and
	 * for a TrackerItemDto with the user readable tracker name, for a ScmRepositoryDto with the repository type
	 */
	public String getFullDescription(ReferableDto target, Locale locale) {
		String description = null;
		if (target != null && (description = StringUtils.trimToNull(target.getShortDescription())) != null) {
			if (target instanceof RoleDto) {
				description = getText(locale, "role." + description + ".label", description);
			} else if (target instanceof TrackerDto) {
				TrackerDto tracker = (TrackerDto) target;
				// Unlike the other branches, the tracker's project is not null-checked before its
				// name is read.
				description = tracker.getProject().getName() + " - " + getText(locale, "tracker." + description + ".label", description);
			} else if (target instanceof TrackerItemDto) {
				TrackerItemDto item = (TrackerItemDto) target;
				StringBuilder buf = new StringBuilder(120);
				if (item.getProject() != null) {
					buf.append(item.getProject().getName()).append(" - ");
				}
				if (item.getTracker() != null) {
					buf.append(getText(locale, "tracker." + item.getTracker().getName() + ".label", item.getTracker().getName())).append(" - ");
				}
				buf.append(description);
				description = buf.toString();
			} else if (target instanceof ScmRepositoryDto) {
				ScmRepositoryDto repository = (ScmRepositoryDto) target;
				StringBuilder buf = new StringBuilder(120);
				if (repository.getProject() != null) {
					buf.append(repository.getProject().getName()).append(" - ");
				}
				// The repository type is always shown, even without a project, for example
				// "scmtype.git.displayname" with the raw type as fallback.
				buf.append(getText(locale, "scmtype." + repository.getType() + ".displayname", repository.getType())).append(" - ");
				buf.append(description);
				description = buf.toString();
			} else if (target instanceof ProjectAwareDto) {
				ProjectDto project = ((ProjectAwareDto) target).getProject();
				if (project != null) {
					description = project.getName() + " - " + description;
				}
			}
		}
		return description;
	}

	/**
	 * Returns the {@link ReferableDto}'s description as an &lt;a href&gt; that points to the {@link ReferableDto}'s url.
	 *
	 * @param contextPath the context path
	 * @param locale the Locale to get internationalised description
	 * @param target the target {@link ReferableDto}
	 * @return Reference in HTML format.
	 */
	public String getReference(String contextPath, Locale locale, ReferableDto target) {
		String refStr = null;

		if (target instanceof UserDto) {
			refStr = userManager.getReference(contextPath, (UserDto) target);
		} else if (target != null) {
			String urlLink = target.getUrlLink();
			Directory context = ProviderUtils.getPageContext();
			// Inside a baseline page context, versioned targets link to the version for that
			// baseline instead of their current URL.
			if (target instanceof VersionedReferableDto && context instanceof Baseline) {
				urlLink = ((VersionedReferableDto<?>) target).getUrlLinkVersioned(((Baseline) context).getId());
			}
			String descr = getDescription(target, locale);
			// Targets without a description are rendered as their plain interwiki link instead of
			// HTML markup.
			if (descr != null) {
				// Both descriptions are HTML-escaped because they go into element text and a title
				// attribute; index 5, the icon URL, is not used by either pattern.
				String[] params = {
						StringUtils.defaultString(contextPath), urlLink,
						target.getInterwikiLink(),
						StringEscapeUtils.escapeHtml(getFullDescription(target, locale)),
						StringEscapeUtils.escapeHtml(EntityReferenceManager.abbreviate(descr)),
						target.getIconUrl()
					};

				// A blank URL gives a span with the same title and text, so the output never holds
				// an empty href.
				if (StringUtils.isBlank(urlLink)) {
					refStr = noUrlLinkPattern.format(params);
				} else {
					refStr = referablePattern.format(params);
				}
			} else {
				refStr = target.getInterwikiLink();
			}
		}
		return refStr;
	}

	/**
	 * Shortens the input string to the specific length.
	 *
	 * @return the abbreviated string
	 */
	public static String abbreviate(String string) {
		// Strings longer than 36 characters are cut to 33 characters plus "...", for example 50
		// characters become 36.
		return StringUtils.abbreviate(string, 36);
	}

	/**
	 * Return a {@link PaginatedDtoList} from given <code>items</code> and <code>page</code>.
	 * If the given <code>items</code> has more than one item then sort by id (if the page's sort criterion is "id")
	 * or otherwise by shortDescription.
	 *
	 * @param items
	 *            the whole list from which return the current page.
	 * @param page
	 *            the current page and page size, considered default
	 * @return a {@link PaginatedDtoList}
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public static <T extends ReferableDto> PaginatedDtoList<T> getPage(Collection<T> items, PaginatedDtoList<?> page) {
		// Empty, single-item or page-less input is passed on unsorted, since there is nothing to
		// order.
		if (items != null && items.size() > 1 && page != null) {
			final boolean descending = (page.getSortDirection() == SortOrderEnum.DESCENDING);
			if ("id".equalsIgnoreCase(page.getSortCriterion())) {
				// Collections that are already lists are sorted in place, so the caller's list
				// order changes; other collections are copied first.
				final List list = items instanceof List ? (List<?>) items : new ArrayList<T>(items);
				Collections.sort(list, new IdentifiableDto.IdComparator(descending));
				items = (Collection) list;
			} else {
				final List<T> list = items instanceof List ? (List<T>) items : new ArrayList<T>(items);
				Collections.sort(list, new ReferableDto.DescriptionComparator(descending));
				items = list;
				// Any criterion other than "id" is treated as a description sort, and the page is
				// told so, so that the sort shown matches the real order.
				page.setSortCriterion("shortDescription");
			}
			// Any direction that is not DESCENDING, including null, is normalised to ASCENDING on
			// the page.
			page.setSortDirection(descending ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
		}
		return PaginatedDtoList.getPage(items, page);
	}

	/**
	 * Evaluate given {@link ReferenceFilterDto} if there is any defined {@link FilterHandler}
	 * for the {@link ReferenceFilterDto#getTypeId()}.<br/>
	 * The evaluation is delegated to the {@link FilterHandler} registered for that type.
	 *
	 * @param user - the current user
	 * @param filter - the filter to evaluated by the {@link FilterHandler}.
	 * @return the list of hits, or an empty list if no handler was found.
	 */
	@SuppressWarnings("rawtypes")
	public List<? extends ReferableDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		// An immutable empty list is returned when there is no filter, no type id, or no handler,
		// so callers must not add to the result.
		List<? extends ReferableDto> result = Collections.emptyList();
		if (filter != null && filter.getTypeId() != null) {
			final FilterHandler evaluator = getFilterHandler(filter.getTypeId());
			if (evaluator != null) {
				result = evaluator.evaluate(user, filter);
			} else {
				logger.warn("No FilterHandler for " + filter);
			}
		}
		return result;
	}

	/**
	 * Evaluate given list of {@link ReferenceFilterDto}s if there is any defined {@link FilterHandler}
	 * for any of the {@link ReferenceFilterDto#getTypeId()}.<br/>
	 * The filters are grouped by type and each group is delegated to the {@link FilterHandler} registered for that type.
	 *
	 * @param user - the current user
	 * @param filters - the filters to evaluated by the {@link FilterHandler}s.
	 * @return the combined list of hits, or an empty list if none were found.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public List<? extends ReferableDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		// Starts as an immutable empty list; it is replaced only when some handler reports hits.
		List<? extends ReferableDto> result = Collections.emptyList();
		if (filters != null && filters.size() > 0) {
			// Filters with a null filter or a null type id are dropped, so a non-empty input can
			// still produce no groups and an empty result.
			final Map<Integer, List<ReferenceFilterDto>> grouped = new HashMap<Integer, List<ReferenceFilterDto>>(4);
			// group them by Type to use the same handlers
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
				for (Map.Entry<Integer, List<ReferenceFilterDto>> group : grouped.entrySet()) {
					final FilterHandler evaluator = getFilterHandler(group.getKey());
					if (evaluator != null) {
						final List<? extends ReferableDto> found = evaluator
								.evaluate(user, group.getValue());
						if (found != null && found.size() > 0) {
							// With only one type group the handler's list is returned as is, so
							// the caller shares that list with the handler instead of getting a
							// copy.
							if (grouped.size() == 1) {
								// take over the list without copying all items
								result = found;
							} else {
								if (all == null) {
									// The first hit list of several groups is copied, so the later
									// addAll never changes a list owned by a handler.
									all = new ArrayList<ReferableDto>(found);
									result = all;
								} else {
									all.addAll(found);
								}
							}
						}
					} else {
						// Every group holds at least one filter, so get(0) is always valid here;
						// the group's hits are skipped and the other groups are still evaluated.
						logger.warn("No FilterHandler for " + group.getValue().get(0));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Evaluate given list of {@link ReferenceFilterDto}s if there is any defined {@link FilterHandler}
	 * for any of the {@link ReferenceFilterDto#getTypeId()}.<br/>
	 * The filters are grouped by type and each group is delegated to the {@link FilterHandler} registered for that type.
	 *
	 * @param user - the current user
	 * @param filters - the filters to evaluated by the {@link FilterHandler}s.
	 * @param page - the Page of the results to return and the hit count per a view.
	 * @return the requested page of hits, an empty page if none were found, never <code>null</code>.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public PaginatedDtoList<? extends ReferableDto> evaluate(UserDto user,
			Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		PaginatedDtoList<? extends ReferableDto> result = null;
		if (filters != null && filters.size() > 0) {
			final Map<Integer, List<ReferenceFilterDto>> grouped = new HashMap<Integer, List<ReferenceFilterDto>>(4);
			// group them by Type to use the same handlers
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
				for (Map.Entry<Integer, List<ReferenceFilterDto>> group : grouped.entrySet()) {
					final FilterHandler evaluator = getFilterHandler(group.getKey());
					if (evaluator != null) {
						// A single type group lets its handler do the paging itself; several
						// groups are merged into one list first and paged together afterwards at
						// the end.
						if (grouped.size() == 1) {
							result = evaluator.evaluate(user, group.getValue(), page);
						} else {
							final List<? extends ReferableDto> found = evaluator
									.evaluate(user, group.getValue());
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
				// result is still null here whenever more than one group was evaluated, so only
				// the merged hits are paged; if a single group's handler returned null, the empty
				// page below is used.
				if (result == null && all != null && all.size() > 0) {
					result = PaginatedDtoList.getPage(all, page);
				}
			}
		}
		// Never returns null: with no usable filters, no registered handler, or no hits, an empty
		// page is built from the requested page's number and size, or page 1 with 20 rows when
		// page is null.
		return result != null ? result : new PaginatedDtoList(
				page != null ? page.getPageNumber() : 1,
				page != null ? page.getObjectsPerPage() : 20,
				Collections.emptyList(),
				0);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}

	/**
	 * Sets the {@link FilterHandler}s managed by this {@link EntityReferenceManager}.<br/>
	 * Handlers without {@link FilterHandler#getEntityTypeId()} value won't be appended.
	 *
	 * @param filterHandlers - the list of {@link FilterHandler} to be managed with this
	 * manager or <code>null</code> to remove all.
	 */
	public void setFilterHandlers(Collection<? extends FilterHandler<?>> filterHandlers) {
		// Replaces all handlers, not merges; when two handlers report the same type id, the later
		// one wins.
		this.filterHandlers.clear();
		if (filterHandlers != null && filterHandlers.size() > 0) {
			for (FilterHandler<?> handler : filterHandlers) {
				if (handler != null && handler.getEntityTypeId() != null) {
					this.filterHandlers.put(handler.getEntityTypeId(), handler);
				}
			}
		}
	}

	/**
	 * Sets a single {@link FilterHandler} managed by this {@link EntityReferenceManager}
	 * for given <code>typeId</code>.
	 *
	 * @param typeId - the {@link ReferableDto}'s type identifier which filtering handler to be set or changed,
	 * or <code>null</code> to use the handler's own type.
	 * @param handler - the {@link FilterHandler} for the given type of {@link ReferableDto}s,
	 * or <code>null</code> to remove the handler of the given type.
	 */
	public void setFilterHandler(Integer typeId, FilterHandler<?> handler) {
		if (handler != null) {
			// A null type id falls back to the handler's own type; if that is also null, nothing
			// is registered.
			if (typeId == null) {
				typeId = handler.getEntityTypeId();
			}
			if (typeId != null) {
				this.filterHandlers.put(typeId, handler);
			}
		} else if (typeId != null) {
			// A null handler removes the registration for that type; a null typeId with a null
			// handler does nothing.
			this.filterHandlers.remove(typeId);
		}
	}

	/**
	 * Returns the {@link FilterHandler} managed by this
	 * {@link EntityReferenceManager} for the given typeId.
	 *
	 * @param typeId - the identifier of the {@link ReferableDto} type which {@link FilterHandler}
	 * will be returned.
	 * @return a {@link FilterHandler} or <code>null</code>.
	 */
	public FilterHandler<?> getFilterHandler(Integer typeId) {
		// A null type id is answered with null rather than passed to the map lookup.
		return typeId != null ? filterHandlers.get(typeId) : null;
	}

}
