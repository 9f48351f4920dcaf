/*
 * Unit tests for ArtifactSoftLockManager alone, using SoftLockerInfo objects built from one reused
 * MockHttpServletRequest. Anonymous lockers are told apart by remote address and real users by
 * user id. The tests check exclusion between different lockers, release by an equal but separate
 * locker instance, mixed anonymous and real holders in both orders, and lock expiry.
 */
package com.oblavel.codebeamer.manager.lock.test;

import com.oblavel.codebeamer.manager.lock.ArtifactSoftLockManager;
import com.oblavel.codebeamer.manager.lock.ILockerInfo;
import com.oblavel.codebeamer.manager.lock.LockStatus;
import com.oblavel.codebeamer.manager.lock.SoftLockerInfo;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Unit tests for ArtifactSoftLockManager.
 *
 */
public class ArtifactSoftLockManagerTests extends AbstractCodeBeamerTests {
	private ArtifactSoftLockManager lockManager;
	private MockHttpServletRequest mockRequest;
	private ArtifactDto art1;
	private ArtifactDto art2;
	private UserDto user1;
	private UserDto user2;

	private SoftLockerInfo anon1;
	private SoftLockerInfo anon2;
	private SoftLockerInfo realUser2;
	private SoftLockerInfo realUser1;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		// Built directly instead of through getInstance, so each test starts with an empty map and
		// no servlet context state.
		lockManager = new ArtifactSoftLockManager();
		mockRequest = new MockHttpServletRequest();

		art1 = new ArtifactDto();
		art1.setId(Integer.valueOf(1));
		art2 = new ArtifactDto();
		art2.setId(Integer.valueOf(2));
		user1 = new UserDto();
		user1.setId(Integer.valueOf(45));
		user2 = new UserDto();
		user2.setId(Integer.valueOf(46));

		// anonymous user, bound to one IP
		mockRequest.setRemoteAddr("0.0.1");
		// Each SoftLockerInfo copies the remote address when it is built, so later setRemoteAddr
		// calls don't change earlier lockers. anon2, realUser1 and realUser2 all carry 3.3.3; the
		// two real users differ only by user id.
		anon1 = new SoftLockerInfo(null, mockRequest);

		// anonymous user, bound to another IP
        mockRequest.setRemoteAddr("3.3.3");
        anon2 = new SoftLockerInfo(null, mockRequest);
		
		// real user on the same IP with anon2
		realUser1 = new SoftLockerInfo(user1, mockRequest);

		// real user 2
      	realUser2 = new SoftLockerInfo(user2, mockRequest);
	}

	/**
	 * Ends with art1 unlocked and never locks art2, so the helper can be called repeatedly in one
	 * test.
	 */
	private void assertLockingDifferentUsers(ILockerInfo locker1, ILockerInfo locker2) {
        assertTrue(lockManager.canLock(art1, locker1));
        assertTrue(lockManager.lock(art1, locker1));
        LockStatus lock1 = lockManager.getLock(art1);
        assertEquals(lock1.getLocker(), locker1);
        assertEquals(lock1.getLocker().getUser(), locker1.getUser());
        assertFalse("anon2 can not lock", lockManager.canLock(art1, locker2));
        assertTrue("anon2 can lock the other", lockManager.canLock(art2, locker2));
        lockManager.unlock(art1, locker1);
        assertEquals("not locked",  null, lockManager.getLock(art1));
        assertTrue("anon2 can lock again", lockManager.canLock(art1, locker2));
	}

    /**
     * The second locker is a separate object, so the release proves that ownership uses equals
     * rather than identity.
     */
    private void assertLockingSameUsers(ILockerInfo locker1, ILockerInfo sameLocker) {
        assertTrue("Two lockers are different instances", locker1 != sameLocker);

        assertTrue(lockManager.canLock(art1, locker1));
        assertTrue(lockManager.lock(art1, locker1));
        LockStatus lock1 = lockManager.getLock(art1);
        assertEquals(lock1.getLocker(), locker1);
        assertEquals(lock1.getLocker().getUser(), locker1.getUser());
        lockManager.unlock(art1,sameLocker);
        assertNull(lockManager.getLock(art1));
    }

	public void testAnonymousUser() {
        assertLockingDifferentUsers(anon1, anon2);
        // Restoring anon1's address makes the new anonymous locker equal to anon1 through the
        // trimmed address comparison.
        mockRequest.setRemoteAddr(anon1.getRemoteAddress());

        final SoftLockerInfo anon1AgainFromSameIp = new SoftLockerInfo(null, mockRequest);
        assertLockingSameUsers(anon1, anon1AgainFromSameIp);

        // Stored anon1 compares addresses: 0.0.1 against realUser1's 3.3.3, so they differ. In the
        // next line, stored realUser1 compares user ids: 45 against null, so they differ as well.
        assertLockingDifferentUsers(anon1, realUser1); // 1. user is anonymous, 2. user is a real User
        assertLockingDifferentUsers(realUser1, anon1); // 1. user is a real User, 2. is anonymous
	}

	public void testRealUser() {
        assertLockingDifferentUsers(realUser1, realUser2);
        assertLockingDifferentUsers(realUser2, realUser1);
	}

	public void testExpiration() throws Exception {
		// With a 100 ms limit, sleeping 120 ms makes the age exceed the limit, so getLock purges
		// the entry and returns null.
		lockManager.setExpirationTime(100);
		assertTrue(lockManager.lock(art1, realUser1));
		assertNotNull(lockManager.getLock(art1));
		assertEquals("realUser1 locks it", realUser1, lockManager.getLock(art1).getLocker());

		Thread.sleep(120);
		assertNull("lock expired!", lockManager.getLock(art1));
	}
}
