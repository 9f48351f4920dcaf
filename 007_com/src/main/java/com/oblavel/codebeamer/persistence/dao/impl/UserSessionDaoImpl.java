/*
 * Records user sessions through named statements of the AbstractDao base. When the audit
 * configuration enables the matching event type, it also reports logins and logouts to
 * AuditTrailSupport. Each write path that audits first loads the affected users through the
 * injected UserDao. It then hands them to logLogins or logLogouts, passing true on the bulk paths
 * (closing all sessions, deleting old ones) and false on single-user logouts. Reads return
 * sessions by session id or user, plus login and online-time statistics. The online-time
 * statistics are built by one protected method that the two public variants call with different
 * flags.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.EventStatsDto;
import com.oblavel.codebeamer.persistence.dto.LoginStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class UserSessionDaoImpl extends AbstractDao implements UserSessionDao {

	private static final UserSessionDaoImpl instance = new UserSessionDaoImpl();

	public static UserSessionDao getInstance() {
		return instance;
	}

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Autowired
	private UserDao userDao;

	/**
	 * create usersession record
	 */
	@Override
	public void create(UserSessionDto session) {
		// Sessions without a user id are ignored silently. A missing login time is filled with the
		// current time before the insert.
		if (session != null && session.getUser() != null && session.getUser().getId() != null) {
			if (session.getLoginAt() == null) {
				session.setLoginAt(new Date());
			}
			create("createUserSession", session);
			// After the insert, the user is reloaded by id. A login entry is written only when
			// that lookup finds the user.
			if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_LOGIN_LOG)) {
				UserDto user = userDao.findById(session.getUser().getId());
				if (user != null) {
					auditTrailSupport.logLogins(Collections.singletonList(user));
				}
			}
		}
	}

	/**
	 * update the usersession with logon/logoff time.
	 *
	 */
	@Override
	public void update(UserSessionDto session) {
		// Both a session id and a login time are required, otherwise nothing is written. When
		// login auditing is on and the session carries a user id, this update is also logged as a
		// login.
		if (session != null && session.getSessionId() != null && session.getLoginAt() != null) {
			update("updateUserSession", session);
			if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_LOGIN_LOG)
					&& session.getUser() != null && session.getUser().getId() != null) {
				UserDto user = userDao.findById(session.getUser().getId());
				if (user != null) {
					auditTrailSupport.logLogins(Collections.singletonList(user));
				}
			}
		}
	}

	/**
	 * Update the usersession only with logoff time.
	 */
	@Override
	public void update(String sessionId, Date logoffTime) {
		if (StringUtils.isNotBlank(sessionId) && logoffTime != null) {
			// Only sessionId and logoffAt are set on this fresh DTO, so the update statement
			// receives no user or login time.
			UserSessionDto session = new UserSessionDto();
			session.setSessionId(sessionId);
			session.setLogoffAt(logoffTime);

			if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_LOGOUT_LOG)) {
				// The logout audit runs before the update and reads the stored sessions for this
				// id. The list named userIds holds the sessions' UserDto objects, which go to
				// userDao.findById as they are.
				List<UserSessionDto> currentSessions =  findBySessionId(sessionId);

				if(CollectionUtils.isNotEmpty(currentSessions)) {
					List<UserDto> userIds = new ArrayList<UserDto>();

					for (UserSessionDto current : currentSessions) {
						if(current.getUser() != null && current.getUser().getId() != null) {
							userIds.add(current.getUser());							
						}
					}

					if(CollectionUtils.isNotEmpty(userIds)) {
						List<UserDto> users = userDao.findById(userIds);

						if(CollectionUtils.isNotEmpty(users)) {
							auditTrailSupport.logLogouts(users, false);
						}
					}

				}
			}
			update("updateUserSession", session);
		}
	}

	/**
	 * close all open sessions
	 */
	@Override
	public void closeAllOpenSessions() {
		// The current time is taken once, before the audit lookups, and is the only parameter of
		// the closeAllOpenSessions statement.
		Date now = new Date();

		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG)) {
			List<UserSessionDto> activeSessions = findList("findActiveUserSessions");

			List<Integer> userIds = new ArrayList<Integer>();

			// A user with several active sessions adds its id once per session, so the id list may
			// hold duplicates.
			for (UserSessionDto dto : activeSessions) {
				if(dto.getUser() != null && dto.getUser().getId() != null) {
					userIds.add(dto.getUser().getId());
				}
			}

			if(CollectionUtils.isNotEmpty(userIds)) {
				List<UserDto> users = userDao.findById(userIds);

				if(CollectionUtils.isNotEmpty(users)) {
					auditTrailSupport.logLogouts(users, true);
				}
			}
		}

		super.update("closeAllOpenSessions", now);
	}

	/**
	 * delete user sessions by userId
	 */
	@Override
	public int deleteUserSessions(Integer userId) {
		// The logout entry is written before the delete, and only if a user with this id exists.
		// The return value is the delete count.
		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_LOGOUT_LOG)) {
			UserDto user = userDao.findById(userId);
			if (user != null) {
				auditTrailSupport.logLogouts(Collections.singletonList(user), false);
			}
		}

		return delete("deleteUserSessions", Collections.singletonMap("userId", userId));
	}

	/**
	 * delete user sessions olders than given date
	 */
	@Override
	public int deleteSessionsOlderThan(Date date) {
		// The same date drives both the audit lookup of old sessions and the delete. The delete
		// reuses the deleteUserSessions statement, keyed by olderThan instead of userId.
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("olderThan", date);

		if (Config.getAuditConfig().isLogEnabledFor(AuditTrailEntryDto.AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG)) {
			List<UserSessionDto> sessions = findList("findUserSessionsOlderThan", params);

			List<Integer> userIds = new ArrayList<Integer>();

			for (UserSessionDto dto : sessions) {
				if(dto.getUser() != null && dto.getUser().getId() != null) {
					userIds.add(dto.getUser().getId());
				}
			}

			if(CollectionUtils.isNotEmpty(userIds)) {
				List<UserDto> users = userDao.findById(userIds);

				if(CollectionUtils.isNotEmpty(users)) {
					auditTrailSupport.logLogouts(users, true);
				}
			}		
		}

		return delete("deleteUserSessions", Collections.singletonMap("olderThan", date));
	}

	/**
	 * find sessions by session id
	 */
	@Override
	public List<UserSessionDto> findBySessionId(String sessionId) {
		// A blank id returns an immutable empty list without querying.
		List<UserSessionDto> result = Collections.emptyList();
		if (StringUtils.isNotBlank(sessionId)) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("sessionId", sessionId);
			result = findList("findUserSessionById", params);
		}
		return result;
	}

	/**
	 * find sessions of a given user
	 */
	@Override
	public List<UserSessionDto> findByUserId(Integer userId) {
		return findListById("findUserSessions", userId);
	}
	
	@Override
	public List<LoginStatsDto> findDailyLogginsStatsOfLastDays(int nrOfLastDays) {
		HashMap<String, Object> params = new HashMap<String, Object>(2);
		// The day count is negated before PersistenceUtils.getToday, so 7 is passed as -7.
		params.put("afterDate", PersistenceUtils.getToday(-nrOfLastDays));
		
		return findList("findUserDailyLogginsStats", params);
	}

	/**
	 * findActiveSessions of currently logged on users
	 */
	@Override
	public List<EventStatsDto> findActiveSessions(boolean groupByUser) {
		// Calls the shared query with zero days, onlyFinishedSessions FALSE and checkOnlineTime
		// false.
		return findOnlineTimeStatsOfLastDays(groupByUser, 0, Boolean.FALSE, false);
	}
	
	@Override
	public List<EventStatsDto> findOnlineTimeStatsOfLastDays(boolean groupByUser, int nrOfLastDays) {
		// A null onlyFinishedSessions leaves that key out of the parameters, while checkOnlineTime
		// is set to true.
		return findOnlineTimeStatsOfLastDays(groupByUser, nrOfLastDays, null, true);
	}
	
	protected List<EventStatsDto> findOnlineTimeStatsOfLastDays(boolean groupByUser, int nrOfLastDays,
			Boolean onlyFinishedSessions, boolean checkOnlineTime) {
		// groupByUser, afterDate, now and checkOnlineTime are always present, and
		// onlyFinishedSessions only when non-null. With nrOfLastDays 0, afterDate is
		// PersistenceUtils.getToday(0).
		HashMap<String, Object> params = new HashMap<String, Object>(8);
		params.put("groupByUser", groupByUser);
		params.put("afterDate", PersistenceUtils.getToday(-nrOfLastDays));
		params.put("now", new Date());
		if (onlyFinishedSessions != null) {
			params.put("onlyFinishedSessions", onlyFinishedSessions);
		}
		params.put("checkOnlineTime", checkOnlineTime);
		
		return findList("findUserOnlineTimeStats", params);
	}
	
}
