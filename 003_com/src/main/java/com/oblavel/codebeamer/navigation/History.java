package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.NavigationHistoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * History class that can store navigation history items.
 */
public class History {

	private static final Logger log = Logger.getLogger(History.class);

	public static final int CONFIG_ITEM = 50;

	public static final int REPORT = 51;

	public static final int WIKIPAGE = 52;

	private static final NavigationHistoryDao navigationHistoryDao = NavigationHistoryDaoImpl.getInstance();

	/**
	 * Add an item to the history.
	 * @param principal Principal
	 * @param type int
	 * @param id Integer the id
	 * @param projectId Integer the project id
	 */
	public static void add(Principal principal, int type, Integer id, Integer projectId) {
		// Only a logged-in UserDto has a history; any other principal is logged and ignored.
		if ((principal == null) || !(principal instanceof UserDto)) {
			if (principal == null) {
				log.warn("principal is unset");
			} else {
				log.warn("principal is instanceof " + principal.getClass().getName());
			}
			return;
		}
		UserDto user = (UserDto) principal;

		// The anonymous user shares one account, so its visits are not recorded.
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			return;
		}

		if (type <= 0) {
			// The Throwable is never thrown; it only carries the stack trace showing the caller
			// that passed the bad value.
			Throwable ex = new Throwable();
			log.warn("Wrong type: " + type, ex);
			return;
		}
		if ((id == null) || (id.intValue() <= 0)) {
			Throwable ex = new Throwable();
			log.warn("Wrong id: " + id, ex);
			return;
		}

		navigationHistoryDao.create(new NavigationHistoryDto(user, new Date(), projectId, Integer.valueOf(type), id));
	}

	/**
	 * Remove all history items for the user.
	 * @param principal Principal
	 */
	public static void truncate(Principal principal) {
		if ((principal == null) || !(principal instanceof UserDto)) {
			if (principal == null) {
				log.warn("principal is unset in truncate");
			} else {
				log.warn("principal is instanceof " + principal.getClass().getName() + " in truncate");
			}
			return;
		}
		UserDto user = (UserDto) principal;

		navigationHistoryDao.truncateByUserId(user.getId());
	}

	/**
	 * Remove all items of type and id from the history.
	 * @param type int the type
	 * @param id String the id, it can be a comma separated list of ids.
	 */
	public static void delete(int type, String id) {
		if (StringUtils.isNotBlank(id)) {
			List<Integer> entityTypes = NavigationHistoryDto.ARTIFACTS;
			List<Integer> entityIds = new ArrayList<Integer>();

			// Type 5 deletes entries of every type in NavigationHistoryDto.ARTIFACTS; any other
			// type deletes only that type.
			if (type != 5) {
				entityTypes = PersistenceUtils.createSingleItemList(type);
			}

			// Ids may be a comma list, e.g. "3, 7" deletes ids 3 and 7; a non-numeric token throws
			// NumberFormatException before anything is deleted.
			StringTokenizer st = new StringTokenizer(id, ",", false);
			while (st.hasMoreTokens()) {
				entityIds.add(Integer.valueOf(st.nextToken().trim()));
			}

			navigationHistoryDao.delete(entityTypes, entityIds);
		}
	}

	/**
	 * Get the list of navigation history items for this user.
	 * @param principal Principal
	 * @return List
	 */
	public static List<NavigationHistoryDto> list(Principal principal) {
		return list(principal, null, null);
	}

	/**
	 * Get the list of navigation history items for this user.
	 * @param principal Principal the principal
	 * @param excludeObjectType Integer the excludeObjectType
	 * @param excludedObjectId Integer the excludedObjectId
	 * @return List the list
	 */
	public static List<NavigationHistoryDto> list(Principal principal, Integer excludeObjectType, Integer excludedObjectId) {
		if ((principal == null) || !(principal instanceof UserDto)) {
			if (principal == null) {
				log.warn("principal is unset in list");
			} else {
				log.warn("principal is instanceof " + principal.getClass().getName() + " in list");
			}
			// Returns null, not an empty list, when no user principal is present.
			return null;
		}
		UserDto user = (UserDto) principal;
		return getUserlist(user, excludeObjectType, excludedObjectId);		
	}

	private static List<NavigationHistoryDto> getUserlist(UserDto user, Integer excludeObjectType, Integer excludedObjectId) {
		// The shared empty list is returned as is when nothing is found, so callers must not add
		// to it.
		List<NavigationHistoryDto> result = Collections.emptyList();

		List<NavigationHistoryDto> found = navigationHistoryDao.findByUserId(user.getId(), excludeObjectType, excludedObjectId);

		if (found != null && !found.isEmpty()) {
			result = new ArrayList<NavigationHistoryDto>(found.size());
	
			for (NavigationHistoryDto entry : found) {
				if (entry.getTypeId() != null && entry.getId() != null) {
					// The entries are cloned before the user is set, so the DAO's own objects are
					// left untouched.
					entry = (NavigationHistoryDto) entry.clone();
					entry.setUser(user);
	
					result.add(entry);
				}
			}
	
			// Resolving fills in each entry's description; entries still without one after this
			// are dropped by the filter below.
			EntityCache.getInstance(user).resolve(result, true);
	
			// Drop entries whose entity could not be resolved.
			CollectionUtils.filter(result, new Predicate() {
				public boolean evaluate(Object arg0) {
					NavigationHistoryDto e = (NavigationHistoryDto) arg0;
					return e.getShortDescription() != null;
				}
			});
		}

		return result;
	}
}
