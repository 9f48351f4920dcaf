package com.oblavel.codebeamer.cti.managers;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Interface definition of the CTI manager
 */
public interface ICTIManager {

	/**
	 * Finds all users in the database/LDAP the given phoneNo belongs.<br>
	 * <br>
	 * 
	 * Algorithm description:<br>
	 * It searches for users in the database configured by phone and/or mobile attributes. If there'sn't result it starts
	 * a search in the matched LDAP server if it's configured. It normalizes each phone number (which excludes
	 * non-digit characters!) to compare these numbers.
	 * 
	 * @param phoneNo
	 *            the number can be in free form, however only digits, plus(+) sign and optionally the 'Network Dialing
	 *            Digits' are processed
	 * @return a {@link List} containing the {@link UserDto} objects or an empty {@link List}
	 */
	List<UserDto> findUsersByPhoneNumber(String phoneNo);

	/**
	 * Finds all users matching with the given userFilter.<br>
	 * If the userFilter is a phoneNo, that method tries to find user by phoneNo, otherwise is tries to find it in logon name,
	 * first name, last name, email
	 * 
	 * @param userFilter
	 * @return a {@link List} containing the {@link UserDto} objects or an empty {@link List}
	 */
	List<UserDto> findUsersMatching(String userFilter);

	/**
	 * Finds and returns a {@link TrackerDto} object, where both the submitter and the supervisor can edit items, or where
	 * the submitter can add new items, if no supervisor were present.<br>
	 * <br>
	 * If no tracker where found, returns a {@code null} value.<br>
	 * <br>
	 * The returned Tracker has the following priority:
	 * <ol>
	 * <li>If a tracker where the default tracker id is matching, return it</li>
	 * <li>or if any tracker were found, return the first one</li>
	 * <li>or return a {@code null} value</li>
	 * </ol>
	 *
	 * @param submitter
	 *            The submitter {@link UserDto}
	 * @param supervisor
	 *            The supervisor {@link UserDto}, can be {@code null} value. If present, we search for Trackers where both the
	 *            submitter, and the supervisor has write/create item permissions.
	 * @return a {@link TrackerDto} object or {@code null}
	 */
	TrackerDto findPreferredTracker(UserDto submitter, UserDto supervisor);

}
