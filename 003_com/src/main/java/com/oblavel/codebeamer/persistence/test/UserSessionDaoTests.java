package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.EventStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>UserSession</code> specialized methods integration test.
 */
public class UserSessionDaoTests extends AbstractPersistenceTests {
	
	/**
	 * The number of days the tested statistics is about.
	 */
	protected static final int DAYS_OF_HISTORY = 3;
	
	/**
	 * Checks the commons CRUD operations.
	 */
	public void testCrud() {
		
		// no general user session methods, they are
		// find interval logins stats 
		// find online-time stats
		// find daily logins stats
		// find online users stats
		// among the specialized methods
		
	}
	
	/**
	 * Checks the finder of the online time stats. The tested sessions are
	 * <ol>
	 * <li>a session of today, first active and then logged out</li>
	 * <li>a logged out session of yesterday</li>
	 * <li>another logged out session of yesterday</li>
	 * </ol>
	 */
	public void testOnlineTimeStatsFinder() {
		// Old event data is removed first, because the counts below assume only these sessions
		// exist.
		userSessionDao.deleteEventStats();
		List activeSessions = userSessionDao.findActiveSessions(true);
		// No active sessions may be left from earlier tests.
		assertEquals(0, activeSessions.size());
		
		UserDto user = TestObjectFactory.createUser();
		userDao.create(user);
		UserDto user2 = TestObjectFactory.createUser();
		userDao.create(user2);
		UserDto user3 = TestObjectFactory.createUser();
		userDao.create(user3);

		// case (1), the online session from today
        UserSessionDto session1 = new UserSessionDto();
        session1.setUser(user);
        session1.setSessionId("sessionId1");
        try {
			session1.setRemoteHost(InetAddress.getLocalHost().getHostName());
		} catch (Throwable ex) {
		}
        session1.setId(null);
        userSessionDao.create(session1);
        assertTrue(session1.getId().intValue() > 0);
        
        // A new session with no logoff time counts as active.
        activeSessions = userSessionDao.findActiveSessions(true);
        assertEquals(1, activeSessions.size());
        
        session1.setLoginAt(setHours(PersistenceUtils.getToday(), 4));
        // Setting a logoff time ends the session, so it no longer counts as active.
        session1.setLogoffAt(setHours(PersistenceUtils.getToday(), 5));
        userSessionDao.update(session1);
        activeSessions = userSessionDao.findActiveSessions(true);
        assertEquals(0, activeSessions.size());
        
        // (2) currently logged out user
        UserSessionDto session2 = new UserSessionDto();
        session2.setUser(user2);
        session2.setSessionId("sessionId2");        
        session2.setId(null);
        userSessionDao.create(session2);
        // Session ids must increase with creation order.
        assertTrue(session2.getId().intValue() > session1.getId().intValue());

        session2.setLoginAt(setHours(PersistenceUtils.getToday(-1), 8));
        session2.setLogoffAt(setHours(PersistenceUtils.getToday(-1), 10));
        userSessionDao.update(session2);

		// (3) another user of yesterday
        UserSessionDto session3 = new UserSessionDto();
        session3.setSessionId("sessionId3");
        session3.setUser(user3);
        // The id is not cleared here, so create must assign one even when the id was never set.
        userSessionDao.create(session3);
        assertTrue(session3.getId().intValue() > session2.getId().intValue());

        session3.setLoginAt(setHours(PersistenceUtils.getToday(-1), 8));
        session3.setLogoffAt(setHours(PersistenceUtils.getToday(-1), 10));
        userSessionDao.update(session3);
        
		// Expected seconds online: today 4:00 to 5:00 is 3600, and each session of yesterday from
		// 8:00 to 10:00 is 7200. The order checked below is the order the finder returns.
		List stats = userSessionDao.findOnlineTimeStatsOfLastDays(true, DAYS_OF_HISTORY);
		assertEquals(3, stats.size());
		assertTrue(((EventStatsDto) stats.get(0)).getTime().longValue() ==  3600);
		assertTrue(((EventStatsDto) stats.get(1)).getTime().longValue() ==  7200);
		assertTrue(((EventStatsDto) stats.get(2)).getTime().longValue() ==  7200);
		
		List deleteUsers = new ArrayList();
		deleteUsers.add(user);
		deleteUsers.add(user2);
		deleteUsers.add(user3);
		userDao.delete(deleteUsers);
	}
	
	/**
	 * Returns a new <code>Date</code> instance which represents the same moment
	 * as the <code>date</code> but the hour of day is set to the parameter <code>hours</code>.
	 * @param date the date to start from
	 * @param hours the hour to be set into the hour of day property 
	 * @return a new date with the custom hour
	 */
	protected Date setHours(Date date, int hours) {
		// Only the hour is changed; minutes, seconds and milliseconds are kept from date, so they
		// should be zero for whole-hour lengths.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		return calendar.getTime();
	}
	
	/**
	 * Checks the daily chart load in the admin - statistics view. 
	 */
	public void testStatistics() throws Exception {
		// Event data is cleared first so that only the two sessions below are counted.
		userSessionDao.deleteEventStats();
		
		String company = TestObjectFactory.getRandomString();
		String hostName = TestObjectFactory.getRandomString();
		
		UserDto user1 = TestObjectFactory.createUser();
		user1.setCompany(company);
		userDao.create(user1);
		
		UserDto user2 = TestObjectFactory.createUser();
		user2.setCompany(company);
		userDao.create(user2);

        // case (1) today
        UserSessionDto session1 = new UserSessionDto();
        session1.setUser(user1);
        session1.setSessionId("sessionId1");
        session1.setRemoteHost(hostName);
        session1.setId(null);
        userSessionDao.create(session1);
        assertTrue(session1.getId().intValue() > 0);
        
        session1.setLoginAt(setHours(PersistenceUtils.getToday(), 4));
        session1.setLogoffAt(setHours(PersistenceUtils.getToday(), 5));
        userSessionDao.update(session1);
        
        // (2) second user session today
        UserSessionDto session2 = new UserSessionDto();
        session2.setUser(user2);
        session2.setSessionId("sessionId2");
        session2.setRemoteHost(hostName);
        session2.setId(null);
        userSessionDao.create(session2);
        assertTrue(session2.getId().intValue() > 0);

        session2.setLoginAt(setHours(PersistenceUtils.getToday(), 6));
        session2.setLogoffAt(setHours(PersistenceUtils.getToday(), 8));
        userSessionDao.update(session2);

		// Both logins fall on today, so a one-day window gives a single daily row with a count of
		// 2.
		List data = userSessionDao.findDailyLogginsStatsOfLastDays(1);
		assertEquals(1, data.size());
		EventStatsDto eventStats = (EventStatsDto) data.get(0);
		assertEquals(2, eventStats.getCount().intValue());

		data = userSessionDao.findOnlineTimeStatsOfLastDays(true, 1);
	
		assertEquals(2, data.size());
		// Expected total: one hour from session1 plus two hours from session2 is 3 × 3600 = 10800
		// seconds.
		long time = 60 * 60 * 3;
		int matchingUsers = 0;

		long loginTime = 0; 
		
		for(Iterator it = data.iterator(); it.hasNext(); ) {
			EventStatsDto evt = (EventStatsDto) it.next();
			loginTime += evt.getTime().longValue();
			if(evt.getUser().getId().equals(user1.getId()) || evt.getUser().getId().equals(user2.getId())) {
				matchingUsers++;
			}
		}

		assertEquals(2, matchingUsers);
		assertEquals(time, loginTime);

		// Without the per-user split, the finder returns one summed row whose user id is -1.
		data = userSessionDao.findOnlineTimeStatsOfLastDays(false, 1);

		assertEquals(1, data.size());
		EventStatsDto event = (EventStatsDto) data.get(0);
		assertEquals(-1, event.getUser().getId().intValue());
		assertEquals(time, event.getTime().intValue());
		
		List userIds = new ArrayList();
		userIds.add(user1);
		userIds.add(user2);
		
		userDao.delete(userIds);
	}
	
}
