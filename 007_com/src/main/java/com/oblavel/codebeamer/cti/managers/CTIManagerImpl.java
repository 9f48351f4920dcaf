/*
 * Finds users for CTI by phone number or free text, and picks a tracker for a submitter.
 * findUsersMatching first applies UserDto.matches to every user from the UserDao; if none match
 * and the text starts with a digit or '+', it falls back to findUsersByPhoneNumber. That method
 * normalizes numbers with PhoneUtils for the configured country and compares them with each user's
 * phone and mobile; if no local user matches and the LDAP DAO is also a UserMapping, it searches
 * LDAP and applies the same predicate. All collaborators come in through setters and must be set
 * before any lookup.
 */
package com.oblavel.codebeamer.cti.managers;

import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.ldap.UserMapping;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;

public class CTIManagerImpl implements ICTIManager {

	public static final Logger logger = Logger.getLogger(CTIManagerImpl.class);

	private UserDao userDao;
	private LdapDao ldap;
	private CTIConfiguration ctiConfiguration;
	private TrackerManager trackerManager;

	/**
	 * Matches a UserDto whose phone or mobile normalizes to the same string as the searched
	 * number. With no calling codes for the country, normalizing only keeps digits and drops a
	 * leading '+', e.g. "+1 (555) 010" becomes "1555010".
	 */
	public static class UserPhoneNo implements Predicate {

		private String phone;
		private PhoneUtils.CallingCodes codes;

		public UserPhoneNo(final String phoneNo, final String country) {
			this.codes = PhoneUtils.getCallingCodes(country);
			// A blank number is stored as null rather than normalized.
			this.phone = (StringUtils.isNotBlank(phoneNo)) ? PhoneUtils.normalizePhoneNo(phoneNo, this.codes) : null;

			if (logger.isDebugEnabled()) {
				logger.debug("Searching for normalized [" + this.codes + "] phoneNo: " + this.phone);
			}
		}

		public String getPhoneNo() {
			return this.phone;
		}

		public boolean checkPhoneNo(final String phoneNo) {
			String userPhoneNo = (StringUtils.isNotBlank(phoneNo)) ? PhoneUtils.normalizePhoneNo(phoneNo, this.codes) : null;
			// StringUtils.equals treats two nulls as equal; findUsersByPhoneNumber never builds
			// this predicate from a blank number.
			return StringUtils.equals(userPhoneNo, this.phone);
		}

		@Override
		public boolean evaluate(Object obj) {
			if (obj instanceof UserDto) {
				UserDto user = (UserDto)obj;
				// Objects that are not UserDto never match.
				return (checkPhoneNo(user.getPhone()) || checkPhoneNo(user.getMobile()));
			}
			return false;
		}
	}

	@Override
	public List<UserDto> findUsersByPhoneNumber(final String phoneNo) {
		logger.debug("Finding users by phone number:" + phoneNo);
		if (StringUtils.isBlank(phoneNo)) {
			return Collections.emptyList();	//	No match
		}

		final UserPhoneNo filter = new UserPhoneNo(phoneNo, this.ctiConfiguration.getCountry());

		List<UserDto> found = findAllUsersAndFilter(filter);

		// LDAP is used only when the database gave no match and the LDAP DAO also supplies
		// attribute names through UserMapping.
		if (found.isEmpty() && (this.ldap instanceof UserMapping)) {
			//	Not found, search in LDAP as well

			final UserMapping mapping = (UserMapping)this.ldap;

			Filter criteria = null;
			if (StringUtils.isNotBlank(mapping.getPhone())) {
				// A "*" value selects entries that have the attribute at all; the number itself is
				// checked later.
				criteria = new LikeFilter(mapping.getPhone(), "*");

				if (StringUtils.isNotBlank(mapping.getMobile())) {
					// With both attributes configured, an entry having either one is selected.
					criteria = new OrFilter().or(criteria).or(new LikeFilter(mapping.getMobile(), "*"));
				}
			}
			else if (StringUtils.isNotBlank(mapping.getMobile())) {
				criteria = new LikeFilter(mapping.getMobile(), "*");
			}

			if (criteria != null) {
				//	Have criteria on mobile or phone attribute

				logger.debug("No users found for phoneNo: " + phoneNo + " in our db, searching LDAP on " + this.ldap);

				try {
					// The LDAP result replaces the empty database list.
					found = this.ldap.search(null, criteria.encode());
					if ((found != null) && !found.isEmpty()) {
						// Removes in place every entry whose phone and mobile do not normalize to
						// the searched number.
						CollectionUtils.filter(found, filter);
					}
				}
				catch (Throwable ex) {
					// On any failure the warning is logged and the search continues with the
					// result it has.
					logger.warn("Searching for LDAP users with filter '" + criteria + "' failed", ex);
				}
			}
		}

		return found;
	}

	private List<UserDto> findAllUsersAndFilter(final Predicate predicate) {
		final List<UserDto> result = new ArrayList<>();
		// Loads every user and filters in memory.
		CollectionUtils.select(this.userDao.findAll(), predicate, result);
		return result;
	}

	@Override
	public List<UserDto> findUsersMatching(final String userFilter) {
		if (StringUtils.isBlank(userFilter)) {
			return Collections.emptyList();	//	No match
		}

		List<UserDto> found = findAllUsersAndFilter(new Predicate() {
			@Override
			public boolean evaluate(final Object obj) {
				final UserDto user = (UserDto)obj;
				return ((user != null) &&  user.matches(userFilter));
			}
		});

		if (found.isEmpty()) {
			//	Not found, see if it is a phone number
			if (Character.isDigit(userFilter.charAt(0)) || (userFilter.charAt(0) == '+')) {
				found = findUsersByPhoneNumber(userFilter);
			}
		}

		return found;
	}

	@Override
	public TrackerDto findPreferredTracker(final UserDto submitter, final UserDto supervisor) {
		final List<TrackerDto> trackers;
		if (supervisor != null) {
			// With a supervisor, only trackers where that supervisor is writable are candidates;
			// otherwise trackers of the bug, task or change types where the submitter can add
			// items.
			trackers = this.trackerManager.findTrackersWithWritableSupervisor(submitter, null, supervisor);
		}
		else {
			trackers = this.trackerManager.findTrackersWhereUserCanAddItems(submitter, null,
				Arrays.asList(TrackerTypeDto.BUG.getId(), TrackerTypeDto.TASK.getId(), TrackerTypeDto.CHANGE.getId()), Boolean.TRUE);
		}

		TrackerDto preferred = null;
		if ((trackers != null) && !trackers.isEmpty()) {
			//	Pick the first tracker as preferred
			preferred = trackers.get(0);

			// The configured default wins only if it is among the candidates; e.g. candidates 5
			// and 9 with default 9 give 9, with default 7 give 5.
			if (this.ctiConfiguration.getDefaultTrackerId() != null)  {
				for (TrackerDto tracker : trackers) {
					if (tracker.getId().equals(this.ctiConfiguration.getDefaultTrackerId())) {
						preferred = tracker;
						break;
					}
				}
			}
		}

		// Null when there are no candidate trackers.
		return preferred;
	}

	public void setLdap(final LdapDao ldap) {
		this.ldap = ldap;
	}

	public void setUserDao(final UserDao userDao) {
		this.userDao = userDao;
	}

	public void setCtiConfiguration(final CTIConfiguration ctiConfiguration) {
		this.ctiConfiguration = ctiConfiguration;
	}

	public void setTrackerManager(final TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

}
