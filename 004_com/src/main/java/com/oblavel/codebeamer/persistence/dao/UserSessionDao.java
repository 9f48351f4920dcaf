package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.EventStatsDto;
import com.oblavel.codebeamer.persistence.dto.LoginStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;

import java.util.Date;
import java.util.List;

/**
 * Dao interface to manage user sessions.
 *
 */
public interface UserSessionDao {
	/**
	 * Stores a new session record.
	 */
	void create(UserSessionDto session);
	/**
	 * Updates a session from the given session object.
	 */
	void update(UserSessionDto session);
	/**
	 * Updates the session with the given session id using the given logoff time.
	 */
	void update(String sessionId, Date logoffTime);
	/**
	 * Deletes all sessions of a user and returns the number of rows removed.
	 */
	int deleteUserSessions(final Integer userId);
	/**
	 * Deletes sessions older than the given date and returns the number of rows removed.
	 */
	int deleteSessionsOlderThan(Date date);

	/**
	 * Returns a list, so one session id may map to more than one row.
	 */
	List<UserSessionDto> findBySessionId(String sessionId);
	/**
	 * Lists all sessions of the given user.
	 */
	List<UserSessionDto> findByUserId(Integer userId);

	/**
	 * Daily login statistics covering the given number of most recent days.
	 */
	List<LoginStatsDto> findDailyLogginsStatsOfLastDays(int lastOfDaysCount);
	/**
	 * Online time statistics of the last nrOfLastDays days; uniqueUsers decides whether each user is
	 * counted once.
	 */
	List<EventStatsDto> findOnlineTimeStatsOfLastDays(boolean uniqueUsers, int nrOfLastDays);

	/**
	 * Finds active sessions:
	 * <unl>
	 * <li>
	 * <code>" WHERE usersession.expDate IS NULL "</code>
	 * </li>
	 * <li>
	 * with <code>" ORDER BY usersession.logDate DESC "</code>, if uniqueUsers is true 
	 * </li>
	 * </unl>
	 * 
	 * @param uniqueUsers if true filter out the duplicate users with low logDate
	 */
	List<EventStatsDto> findActiveSessions(boolean uniqueUsers);
	/**
	 * Closes every session that is still open.
	 */
	void closeAllOpenSessions();
}
