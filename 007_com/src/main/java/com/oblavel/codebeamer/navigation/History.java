/*
 * Static helpers that record, delete and read a user's navigation history through one shared
 * NavigationHistoryDao. The add overloads work out a history type code, an entity id, an optional
 * version and a project id from an entity or tracker item, then end in the Principal-based add,
 * which builds and stores a NavigationHistoryDto. getUser turns the Principal into a UserDto, or
 * null. list and listForTag cache the loaded list as a request attribute under the same name, so
 * the first of them to run in a request decides the list that both return afterwards.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.NavigationHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class History {
	/**
	 * History type codes used alongside the type ids from EntityCache.
	 */
	public static final int CONFIG_ITEM = 50;

	public static final int REPORT = 51;
	public static final int WIKIPAGE = 52;
	public static final int QUERIES = 55;
	public static final int REVIEW = 56;

	private static final Logger log = Logger.getLogger(History.class);

	private static final NavigationHistoryDao navigationHistoryDao = NavigationHistoryDaoImpl.getInstance();

	/**
	 * Returns null, with a warning, for a null principal or one that is not a UserDto; callers
	 * pass that null on to the DAO unchanged.
	 */
	public static UserDto getUser(final Principal principal) {
		if (principal == null) {
			log.warn("principal is null");
			return null;
		}

		if (!(principal instanceof UserDto)) {
			log.warn("principal is a " + principal.getClass().getName() + ", not a UserDto");
			return null;
		}

		return (UserDto) principal;
	}

	public static void add(final UserDto user, final IdentifiableDto entity, final boolean ignoreVersion) {
		if (entity == null) {
			return;
		}

		Integer type = GroupTypeClassUtils.objectToGroupType(entity);
		// A null group type means this kind of object has no history entry, so nothing is stored.
		if (type == null) {
			// No navigation history dto for this object
			return;
		}

		ProjectDto project = entity instanceof ProjectAwareDto ? ((ProjectAwareDto)entity).getProject() : null;

		Integer version = null;
		// Version is recorded only for versioned entities when ignoreVersion is false; otherwise
		// it stays null.
		if (!ignoreVersion && (entity instanceof VersionedReferableDto)) {
			version = ((VersionedReferableDto)entity).getVersion();
		}

		// UserDto is passed where a Principal is expected, so this call goes to the
		// Principal-based add.
		add(user, type.intValue(), entity.getId(), version, project == null ? null : project.getId());
	}

	public static void add(final UserDto user, final TrackerItemDto trackerItem) {
		// Requires the item, its id and its tracker; if any of them is missing, nothing is
		// recorded.
		if ((trackerItem == null) || (trackerItem.getId() == null) || (trackerItem.getTracker() == null)) {
			return;
		}

		ProjectDto project = trackerItem.getProject();
		TrackerDto tracker = trackerItem.getTracker();

		// When the tracker has a parent with an id, the tracker id is recorded under ARTIFACT_TYPE
		// instead of the item. Otherwise the item id is recorded, and its type is chosen in this
		// order: 54 if the tracker is a pull request, else CONFIG_ITEM for a config item, else
		// TRACKER_ITEM_TYPE.
		if ((tracker.getParent() != null) && (tracker.getParent().getId() != null)) {
			add(user, EntityCache.ARTIFACT_TYPE.intValue(), tracker.getId(), null, project != null ? project.getId() : null);
		} else {
			// 54: pull request history type
			add(user, tracker.isPullRequest() ? 54 : trackerItem.isConfigItem() ? CONFIG_ITEM : EntityCache.TRACKER_ITEM_TYPE.intValue(), trackerItem.getId(), null, project != null ? project.getId() : null);
		}
	}

	public static void add(final Principal principal, final int type, final Integer id, final Integer version, final Integer projectId) {
		// The user comes from getUser, so a principal that is not a UserDto is stored with a null
		// user.
		navigationHistoryDao.create(new NavigationHistoryDto(getUser(principal), null, projectId, Integer.valueOf(type), id, version));
	}

	public static void truncate(final Principal principal) {
		navigationHistoryDao.truncateByUser(getUser(principal));
	}

	public static void delete(final int type, final String id) {
		// A blank id deletes nothing.
		if (StringUtils.isNotBlank(id)) {
			List<Integer> entityTypes = NavigationHistoryDto.ARTIFACTS; // artifact type can have more type id in the history stored
			List<Integer> entityIds = new ArrayList<Integer>();

			// Any type other than ARTIFACT_TYPE deletes entries of only that one type.
			if (type != EntityCache.ARTIFACT_TYPE.intValue()) {
				entityTypes = PersistenceUtils.createSingleItemList(type);
			}

			// id is a comma-separated list: "12, 7" gives [12, 7] after trimming, and "12,,7" also
			// gives [12, 7] because StringTokenizer skips empty tokens. A token such as "x" or " "
			// makes new Integer throw NumberFormatException, so nothing is deleted.
			StringTokenizer st = new StringTokenizer(id, ",", false);
			while (st.hasMoreTokens()) {
				entityIds.add(new Integer(st.nextToken().trim()));
			}

			navigationHistoryDao.delete(entityTypes, entityIds);
		}
	}

	public static List<NavigationHistoryDto> list(final HttpServletRequest request, final Principal principal) {
		return list(request, principal, null, null);
	}

	public static List<NavigationHistoryDto> list(final HttpServletRequest request, final Principal principal, final Integer excludeObjectType, final Integer excludedObjectId) {
		// The same attribute name is used in listForTag, so the two methods share one cached list
		// per request.
		final String userNavigationHistory = "user-navigation-history-list";

		@SuppressWarnings("unchecked")
		List<NavigationHistoryDto> list = (List<NavigationHistoryDto>)request.getAttribute(userNavigationHistory);

		// The exclusion arguments only take effect on the first load in a request; later calls get
		// the cached list whatever they pass.
		if (list == null) {
			list = navigationHistoryDao.findByUser(getUser(principal), excludeObjectType, excludedObjectId);
			request.setAttribute(userNavigationHistory, list);
		}

		return list;
	}

	/**
	 * Same caching as list, but the list is loaded with findByUserForHistoryTag.
	 */
	public static List<NavigationHistoryDto> listForTag(final HttpServletRequest request, final Principal principal, final Integer excludeObjectType, final Integer excludedObjectId) {
		final String userNavigationHistory = "user-navigation-history-list";

		@SuppressWarnings("unchecked")
		List<NavigationHistoryDto> list = (List<NavigationHistoryDto>)request.getAttribute(userNavigationHistory);

		if (list == null) {
			list = navigationHistoryDao.findByUserForHistoryTag(getUser(principal), excludeObjectType, excludedObjectId);
			request.setAttribute(userNavigationHistory, list);
		}

		return list;
	}

}
