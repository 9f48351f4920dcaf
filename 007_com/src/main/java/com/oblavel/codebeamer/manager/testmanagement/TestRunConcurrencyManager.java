/*
 * Records which user and session holds the run of each test case within a test-set run, and
 * refuses a lock on a case already held by another owner. Locks are kept as one list per test-set
 * run in an Ehcache keyed by the run DTO. Lookups go through getActiveTestCaseRuns, which drops
 * locks older than lockExpiryInSeconds and writes the pruned list back. Lock and unlock first find
 * the case's current lock, then add or remove only when the case is free or owned by the caller.
 * The same expiry is also applied to the cache's idle and live times.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class TestRunConcurrencyManager implements InitializingBean {

    public static final Logger logger = Logger.getLogger(TestRunConcurrencyManager.class);

    /**
     * Lock lifetime in seconds, default 600 (ten minutes); used both to prune locks by start time
     * and as the cache entries' idle and live time, so changing it affects both.
     */
    private int lockExpiryInSeconds = 600;
    private Ehcache ehcache;

    /**
     * One owner's claim on one test case of a test set, timestamped when the object is built, so
     * expiry counts from construction rather than from storing. The loaded item is transient, so a
     * deserialized copy falls back to the placeholder from getTestCaseIssue.
     */
    public static class TestCaseLock implements Serializable {
        static final long serialVersionUID = -8454970972486845923L;

        private UserDto user;
        private String sessionId = null;
        private Integer testSetId;
        private Integer testCaseId;
        private Date dateStarted = new Date();
        private transient TrackerItemDto testCaseIssue;
        protected TestCaseLock(UserDto user, Integer testCaseId, String sessionId, Integer testSetId) {
            this.user = user;
            this.testCaseId = testCaseId;
            this.sessionId = sessionId;
            this.testSetId = testSetId;
        }

        public UserDto getUser() {
            return user;
        }

        public Integer getTestSetId() {
            return testSetId;
        }

        public Integer getTestCaseId() {
            return testCaseId;
        }

        public Date getDateStarted() {
            return dateStarted;
        }

        public static String getSessionId(HttpServletRequest request) {
            return (request== null) ? null : request.getSession().getId();
        }

        public String getSessionId() {
            return sessionId;
        }

        /**
         * Formats the age without zero parts: 125000 ms is 125 s, giving "2m 5s"; 120000 ms gives
         * "2m" once trim drops the trailing space; 45000 ms gives "45s"; under a second gives
         * "0s". A start time later than now counts as zero age.
         */
        public String getSince() {
            long age = System.currentTimeMillis() - dateStarted.getTime();
            if (age < 0) {
                age = 0;
            }
            String since = "";
            long ageInSeconds = age / 1000L;
            long mins = ageInSeconds / 60L;
            if(mins > 0L) {
                since += mins + "m ";
            }
            long secs = ageInSeconds % 60L;
            if (mins == 0L || secs > 0L) {
                since += secs + "s";
            }
            return since.trim();
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }

        public boolean isLockedBy(UserDto other, HttpServletRequest request) {
            return isLockedBy(other,  getSessionId(request));
        }

        /**
         * A null user or session id on this lock acts as a wildcard, so a lock for user U with no
         * session matches U in any session. Only this lock's fields act so, not the other side's.
         */
        public boolean isLockedBy(UserDto other, String otherSessionId) {
            return (user == null || user.equals(other))
                    &&
                    (sessionId == null || sessionId.equals(otherSessionId));
        }

        public boolean isLockedBySame(TestCaseLock other) {
            return other != null &&  isLockedBy(other.getUser(), other.getSessionId());
        }

        /**
         * Until init loads the item, a new placeholder holding only the id is returned, named from
         * it, e.g. id 42 gives "#42".
         */
        public TrackerItemDto getTestCaseIssue() {
            if(testCaseIssue == null) {
                TrackerItemDto dummy = new TrackerItemDto();
                dummy.setId(testCaseId);
                dummy.setName("#" + testCaseId);
                return dummy;
            }
            return testCaseIssue;
        }

        public void init(HttpServletRequest request) {
            if(request != null && testCaseIssue == null) {
                UserDto reqUser = ControllerUtils.getCurrentUser(request);
                ApplicationContext ctx = ControllerUtils.getSpringDispatcherServletContext(request);
                init(reqUser, ctx);
            }
        }

        public void init(UserDto reqUser, ApplicationContext ctx) {
            if(ctx == null) {
                return;
            }
            TrackerItemDao dao = ctx.getBean(TrackerItemDao.class);
            if(dao != null) {
                testCaseIssue = dao.findById(reqUser, testCaseId);
            }
        }
    }

    /**
     * Callers get a pruned copy; the cache is rewritten only if at least one lock expired.
     */
    public synchronized List<TestCaseLock> getActiveTestCaseRuns(TrackerItemDto testSetRun) {
        List<TestCaseLock> runsForTheSet = getLockListForSet(testSetRun);
        if (runsForTheSet == null) {
            return Collections.emptyList();
        }

        long now = System.currentTimeMillis();
        runsForTheSet = new ArrayList<TestCaseLock>(runsForTheSet);

        boolean changed = false;
        for (Iterator iterator = runsForTheSet.iterator(); iterator.hasNext(); ) {
            TestCaseLock activeRun = (TestCaseLock) iterator.next();
            long start = activeRun.getDateStarted().getTime();
            // The 1000L keeps the product in long arithmetic. With the default 600, a lock aged
            // 600001 ms is dropped and one aged exactly 600000 ms is kept.
            if (now - start > lockExpiryInSeconds * 1000L) {
                logger.info("Test-case-run lock expired:" + activeRun);
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            putLockListForSet(testSetRun, runsForTheSet);
        }

        return runsForTheSet;
    }

    public TestCaseLock findTestCaseRunLock(TrackerItemDto testSetRun, TrackerItemDto testCase) {
        return findTestCaseRunLock(testSetRun, testCase.getId());
    }

    public TestCaseLock findTestCaseRunLock(TrackerItemDto testSetRun, Integer testCaseId) {
        List<TestCaseLock> activeRuns = getActiveTestCaseRuns(testSetRun);
        for (TestCaseLock activeRun : activeRuns) {
            if (activeRun.getTestCaseId().equals(testCaseId)) {
                return activeRun;
            }
        }
        return null;
    }

    /**
     * Returns true when the case was free and the lock is now stored, or when the current holder
     * matches by isLockedBySame; in that case the stored lock keeps its start time, so locking
     * again does not extend its expiry. Synchronization makes lookup and add one step, and the
     * nested synchronized calls re-enter the same monitor.
     */
    public synchronized boolean lockTestCaseRun(TrackerItemDto testSetRun, TestCaseLock testCaseRunLock) {
        logger.info("Putting lock on Test-set-run: " + testSetRun + " for:" + testCaseRunLock);
        TestCaseLock lock = findTestCaseRunLock(testSetRun, testCaseRunLock.testCaseId);
        if(lock != null) {
            if (lock.isLockedBySame(testCaseRunLock)) {
                return true;
            } else {
                return false;
            }
        } else {
            addLock(testSetRun, testCaseRunLock);
            return true;
        }
    }

    /**
     * Appends without a duplicate check, so callers must have found no lock for the case first;
     * the write-back also restarts the entry's cache expiry.
     */
    private void addLock(TrackerItemDto testSetRun, TestCaseLock testCaseRunLock) {
        List<TestCaseLock> runsForTheSet = getLockListForSet(testSetRun);
        if(runsForTheSet == null) {
            runsForTheSet = new ArrayList<TestCaseLock>();
        }
        runsForTheSet.add(testCaseRunLock);
        putLockListForSet(testSetRun, runsForTheSet);
    }

    /**
     * Never returns null: a missing entry gives an empty list, and any failure while reading drops
     * the set's cache entry, and with it all its locks, then also gives an empty list.
     */
    private List<TestCaseLock> getLockListForSet(TrackerItemDto testSetRun) {
        try {
            Element element = ehcache.get(testSetRun);
            if (element != null) {
                return (List<TestCaseLock>) element.getValue();
            }
        } catch (Throwable th) {
            ehcache.remove(testSetRun);
            logger.warn("Can not retrieve locks for <" + testSetRun + ">", th);
        }
        return new ArrayList<TestCaseLock>();
    }

    /**
     * Each write builds a new element, so the entry vanishes at most lockExpiryInSeconds after its
     * last write.
     */
    private void putLockListForSet(TrackerItemDto testSetRun, List<TestCaseLock> runsForTheSet) {
        Element element = new Element(testSetRun, runsForTheSet);
        element.setTimeToIdle(lockExpiryInSeconds);
        element.setTimeToLive(lockExpiryInSeconds);
        ehcache.put(element);
        ehcache.flush();
    }

    public synchronized boolean unlockTestCaseRun(TrackerItemDto testSetRun, TestCaseLock testCaseRunLock) {
        logger.info("Releasing lock on Test-set-run: " + testSetRun + " for:" + testCaseRunLock);
        TestCaseLock lock = findTestCaseRunLock(testSetRun, testCaseRunLock.testCaseId);
        if(lock != null) {
            if (lock.isLockedBySame(testCaseRunLock)) {
                // Passes the stored lock rather than the caller's, since removal matches by
                // TestCaseLock's inherited identity equals.
                removeLock(testSetRun, lock);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void removeLock(TrackerItemDto testSetRun, TestCaseLock testCaseRunLock) {
        List<TestCaseLock> runsForTheSet = getLockListForSet(testSetRun);
        if(runsForTheSet != null) {
            boolean changed = runsForTheSet.remove(testCaseRunLock);
            if(changed) {
                putLockListForSet(testSetRun, runsForTheSet);
            }
        }
    }

    public int getLockExpiryInSeconds() {
        return lockExpiryInSeconds;
    }

    /**
     * Re-applies the expiry to the cache configuration right away; with no cache set yet this has
     * no effect.
     */
    public void setLockExpiryInSeconds(int lockExpiryInSeconds) {
        this.lockExpiryInSeconds = lockExpiryInSeconds;
        afterPropertiesSet();
    }

    public void setEhcache(Ehcache ehcache) {
        this.ehcache = ehcache;
    }

    @Override
    public void afterPropertiesSet() {
        if (ehcache != null) {
            CacheConfiguration cfg = ehcache.getCacheConfiguration();
            cfg.setTimeToIdleSeconds(lockExpiryInSeconds);
            cfg.setTimeToLiveSeconds(lockExpiryInSeconds);
        }
    }

}
