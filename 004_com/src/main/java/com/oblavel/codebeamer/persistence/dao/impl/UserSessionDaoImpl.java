/*
 * Records login sessions of users and reads login and online-time statistics through SQL map
 * statements. Sessions are created at login, closed by setting a logoff time and removed per user
 * or by age, while the statistics methods build parameter maps around a start date computed from a
 * day count.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dto.EventStatsDto;
import com.oblavel.codebeamer.persistence.dto.LoginStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DAO for tracking login events of users.
 */
public class UserSessionDaoImpl extends AbstractDao implements UserSessionDao {

	private static final UserSessionDaoImpl instance = new UserSessionDaoImpl();

	public static UserSessionDao getInstance() {
		return instance;
	}

	public void create(UserSessionDto session) {
		// Sessions without a user id are ignored; a missing login time defaults to now.
		if (session != null && session.getUser() != null && session.getUser().getId() != null) {
			if (session.getLoginAt() == null) {
				session.setLoginAt(new Date());
			}
			create("createUserSession", session);
		}
	}

	@Override
	public void update(UserSessionDto session) {
		// Updates need both a session id and a login time; otherwise nothing is written.
		if (session != null && session.getSessionId() != null && session.getLoginAt() != null) {
			update("updateUserSession", session);
		}
	}

	@Override
	public void update(String sessionId, Date logoffTime) {
		if (StringUtils.isNotBlank(sessionId) && logoffTime != null) {
			// Only the session id and the logoff time are set on this object, so the update
			// statement receives no other values.
			UserSessionDto session = new UserSessionDto();
			session.setSessionId(sessionId);
			session.setLogoffAt(logoffTime);
			update("updateUserSession", session);
		}
	}

	/**
	 * Close all open sessions.
	 */
	@Override
	public void closeAllOpenSessions() {
		// The current time is the only parameter passed to the statement.
		super.update("closeAllOpenSessions", new Date());
	}

	@Override
	public int deleteUserSessions(Integer userId) {
		return delete("deleteUserSessions", Collections.singletonMap("userId", userId));
	}

	@Override
	public int deleteSessionsOlderThan(Date date) {
		// Shares its statement with deleteUserSessions; only the parameter key differs, olderThan
		// instead of userId.
		return delete("deleteUserSessions", Collections.singletonMap("olderThan", date));
	}

	@Override
	public List<UserSessionDto> findBySessionId(String sessionId) {
		// A blank session id gives an empty list without a query.
		List<UserSessionDto> result = Collections.emptyList();
		if (StringUtils.isNotBlank(sessionId)) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("sessionId", sessionId);
			result = findList("findUserSessionById", params);
		}
		return result;
	}

	@Override
	public List<UserSessionDto> findByUserId(Integer userId) {
		return findListById("findUserSessions", userId);
	}

	public List<LoginStatsDto> findDailyLogginsStatsOfLastDays(int nrOfLastDays) {
		HashMap<String, Object> params = new HashMap<>(2);
		// The start date comes from PersistenceUtils.getToday with the negated count, so 7 gives
		// getToday(-7).
		params.put("afterDate", PersistenceUtils.getToday(-nrOfLastDays));
		return findList("findUserDailyLogginsStats", params);
	}

	public List<EventStatsDto> findActiveSessions(boolean groupByUser) {
		// Active sessions use a day count of 0, onlyFinishedSessions false and no online-time
		// check.
		return findOnlineTimeStatsOfLastDays(groupByUser, 0, Boolean.FALSE, false);
	}

	public List<EventStatsDto> findOnlineTimeStatsOfLastDays(boolean groupByUser, int nrOfLastDays) {
		// Statistics over days pass no onlyFinishedSessions flag, so that key is absent from the
		// parameters, and they always check online time.
		return findOnlineTimeStatsOfLastDays(groupByUser, nrOfLastDays, null, true);
	}

	/**
	 * Select online time of users in the last days.
	 */
	protected List<EventStatsDto> findOnlineTimeStatsOfLastDays(boolean groupByUser, int nrOfLastDays, Boolean onlyFinishedSessions, boolean checkOnlineTime) {
		HashMap<String, Object> params = new HashMap<>(8);
		params.put("groupByUser", groupByUser);
		params.put("afterDate", PersistenceUtils.getToday(-nrOfLastDays));
		params.put("now", new Date());
		// A null flag leaves the key out of the map rather than storing null.
		if (onlyFinishedSessions != null) {
			params.put("onlyFinishedSessions", onlyFinishedSessions);
		}
		params.put("checkOnlineTime", checkOnlineTime);

		List<EventStatsDto> stats = findList("findUserOnlineTimeStats", params);
		return stats;
	}
}
