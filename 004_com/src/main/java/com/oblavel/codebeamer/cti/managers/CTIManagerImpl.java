package com.oblavel.codebeamer.cti.managers;

import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.ldap.UserMapping;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;

/**
 * Implementation of {@link ICTIManager}
 */
public class CTIManagerImpl implements ICTIManager
{
	public static final Logger logger = Logger.getLogger(CTIManagerImpl.class);

	private LdapDao ldap;

	private CTIConfiguration ctiConfiguration;

	private TrackerManager trackerManager;

	/**
	 * Predicate that compares phone/mobile numbers
	 */
	public static class UserPhoneNo implements Predicate
	{
		private String phone;
		private PhoneUtils.CallingCodes codes;

		/**
		 * @param phoneNo
		 * @param country
		 */
		public UserPhoneNo(String phoneNo, String country)
		{
			// An unknown or empty country gives null codes; numbers are then reduced to their
			// digits only, with no IDD or country code added.
			codes = PhoneUtils.getCallingCodes(country);
			// A blank input leaves phone null, so checkPhoneNo then matches only users whose
			// number is also blank or absent.
			phone = StringUtils.isNotBlank(phoneNo) ? PhoneUtils.normalizePhoneNo(phoneNo, this.codes) : null;
			if (logger.isDebugEnabled())
			{
				logger.debug("Searching for normalized [" + this.codes + "] phoneNo: " + this.phone);
			}
		}

		public String getPhoneNo()
		{
			return phone;
		}

		/**
		 * Checks phoneNo equals to our phone number
		 * 
		 * @param phoneNo
		 * @return
		 */
		public boolean checkPhoneNo(String phoneNo)
		{
			String userPhoneNo = StringUtils.isNotBlank(phoneNo) ? PhoneUtils.normalizePhoneNo(phoneNo, codes) : null;

			// Both sides are normalized with the same codes, so "+36 1 234" and "06 1 234" compare
			// equal when the NDD and IDD rules map them to one form.
			return StringUtils.equals(userPhoneNo, this.phone);
		}

		/*
		 * (non-Javadoc)
		 * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
		 */
		@Override
		public boolean evaluate(Object obj)
		{
			if (obj instanceof UserDto)
			{
				UserDto user = (UserDto) obj;
				// A user matches if either the phone or the mobile attribute normalizes to the
				// searched number.
				return checkPhoneNo(user.getPhone()) || checkPhoneNo(user.getMobile());
			}
			return false;
		}

	}

	public List<UserDto> findUsersByPhoneNumber(String phoneNo)
	{
		logger.debug("Finding users by phone number:" + phoneNo);

		if (StringUtils.isBlank(phoneNo))
		{
			return Collections.emptyList();
		}

		UserPhoneNo filter = new UserPhoneNo(phoneNo, ctiConfiguration.getCountry());
		List<UserDto> found = findAllUsersAndFilter(filter);

		// The user was not found in our database, let's see what LDAP tells
		// us about that phoneNo
		if (found.isEmpty() && ldap instanceof UserMapping)
		{
			UserMapping mapping = (UserMapping) ldap;

			Filter ldapFilter = null;
			if (StringUtils.isNotBlank(mapping.getPhone()))
			{
				// The wildcard filter fetches every LDAP entry that has the attribute at all,
				// since LDAP values are not normalized; the real match is done afterwards by the
				// predicate.
				ldapFilter = new LikeFilter(mapping.getPhone(), "*");
				if (StringUtils.isNotBlank(mapping.getMobile()))
				{
					ldapFilter = new OrFilter().or(ldapFilter).or(new LikeFilter(mapping.getMobile(), "*"));
				}
			}
			else if (StringUtils.isNotBlank(mapping.getMobile()))
			{
				ldapFilter = new LikeFilter(mapping.getMobile(), "*");
			}

			if (ldapFilter != null)
			{
				logger.debug("No users found for phoneNo: " + phoneNo + " in our db, searching LDAP on " + ldap);

				try
				{
					// This replaces the empty list; if the search throws, found keeps the empty
					// ACL result.
					found = ldap.search(null, ldapFilter.encode());
					if (found != null && !found.isEmpty())
					{
						// we need to check for matching mapped attributes!
						CollectionUtils.filter(found, filter);
					}
				}
				catch (Throwable ex)
				{
					logger.warn("Searching for LDAP users with filter '" + ldapFilter + "' failed", ex);
				}
			}
		}

		return found;
	}

	/**
	 * Collects all users from the current ACL and returns only a filtered subset of them
	 * 
	 * @param predicate
	 * @return a {@link List} containing the matching users or an empty {@link List}
	 */
	private List<UserDto> findAllUsersAndFilter(Predicate predicate)
	{
		List<UserDto> result = new ArrayList<UserDto>();
		// Users are appended to a fresh list in ACL order, so the result can be modified freely by
		// callers.
		CollectionUtils.select(Acl.getUsers(), predicate, result);
		return result;
	}

	public List<UserDto> findUsersMatching(final String userFilter)
	{
		if (StringUtils.isBlank(userFilter))
		{
			return Collections.emptyList();
		}

		// search in user attributes (name, email etc.)
		List<UserDto> found = findAllUsersAndFilter(new Predicate()
		{
			public boolean evaluate(Object obj)
			{
				UserDto user = (UserDto) obj;
				return user != null && user.matches(userFilter);
			}
		});

		// The phone search runs only as a fallback when no name or email match exists; charAt(0)
		// is safe because blank filters returned earlier.
		if (found.isEmpty() && (Character.isDigit(userFilter.charAt(0)) || userFilter.charAt(0) == '+'))
		{
			// If filter starts with a normal digit (0-9) or with a plus sign (+), we will search in phoneNumber/mobile
			// attributes
			found = findUsersByPhoneNumber(userFilter);
		}
		return found;
	}

	public TrackerDto findPreferredTracker(UserDto submitter, UserDto supervisor)
	{
		List<TrackerDto> trackers;
		if (supervisor != null)
		{
			// if supervisor is present, retrieve all trackers where supervisor and submitter can create new items.
			trackers = trackerManager.findTrackersWithWritableSupervisor(submitter, null, supervisor);
		}
		else
		{
			// else with only the submitter
			trackers = trackerManager.findTrackersWhereUserCanAddItems(submitter, null);
		}

		TrackerDto preferred = null;
		if (trackers != null && !trackers.isEmpty())
		{
			// Without a matching default tracker, the first tracker in the manager's order wins.
			preferred = trackers.get(0);

			// change preferred tracker to default if present and available
			if (ctiConfiguration.getDefaultTrackerId() != null)
			{
				for (TrackerDto tracker : trackers)
				{
					// Compared with equals on the ids, so the default id must have the same boxed
					// type as the tracker id.
					if (tracker.getId().equals(ctiConfiguration.getDefaultTrackerId()))
					{
						preferred = tracker;
						break;
					}
				}
			}
		}

		return preferred;
	}

	/**
	 * @param ldap the ldap to set
	 */
	public void setLdap(LdapDao ldap)
	{
		this.ldap = ldap;
	}

	/**
	 * @param ctiConfiguration the ctiConfiguration to set
	 */
	public void setCtiConfiguration(CTIConfiguration ctiConfiguration)
	{
		this.ctiConfiguration = ctiConfiguration;
	}

	/**
	 * @param trackerManager
	 */
	public void setTrackerManager(TrackerManager trackerManager)
	{
		this.trackerManager = trackerManager;
	}

}
