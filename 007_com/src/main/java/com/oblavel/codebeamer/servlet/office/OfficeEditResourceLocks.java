/*
 * Keeps WebDAV locks keyed by path and mirrors them into artifact locks through the
 * ArtifactManager. A put on "/" is not stored; it makes the lock the shared external lock and sets
 * it never to expire. Other puts lock the matching document for the lock's remaining time and then
 * store the entry. A get with no stored entry returns the external lock when another user holds
 * the document. A remove that drops an entry also unlocks the document. Only documents with an id
 * and no baseline are locked or unlocked, and naming failures are ignored.
 */
package com.oblavel.codebeamer.servlet.office;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

public class OfficeEditResourceLocks<T> extends Hashtable<String, T> {

	private ArtifactManager lockManager;
	private OfficeEditContext context;
	/**
	 * Reflective handle to the lock class's "expiresAt" long field; if init fails to find it, the
	 * field stays null and getLockSeconds falls back to 1800.
	 */
	private Field expiresAt;
	/**
	 * Returned by get for documents another user has locked.
	 */
	private T externalLock;

	public OfficeEditResourceLocks(final ArtifactManager lockManager, final OfficeEditContext context) {
		this.lockManager = lockManager;
		this.context = context;
	}

	/**
	 * @param lock
	 */
	protected void init(final T lock) {
		this.externalLock = lock;

		// The shared external lock is made to never expire; its "expiresAt" field is accessed reflectively.
		try {
			this.expiresAt = lock.getClass().getDeclaredField("expiresAt");
			this.expiresAt.setAccessible(true);
			this.expiresAt.setLong(externalLock, Long.MAX_VALUE);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Returns the remaining lock duration in seconds, or 1800 if it is unknown or already expired.
	 * 
	 * @param lock
	 * @return
	 */
	protected long getLockSeconds(final T lock) {
         long durationInSecs = 0;
         if (lock != null && expiresAt != null) {
             try {
                 long expirationMillis = expiresAt.getLong(lock);
                 // Example: an expiry 90,400 ms ahead gives round(90.4) = 90 seconds; an expiry
                 // already past gives zero or less, and then 1800 is returned.
                 durationInSecs = Math.round((expirationMillis - System.currentTimeMillis()) / 1000d);
             } catch(Throwable ex) {
                 
             }
         }
     
         return durationInSecs > 0 ? durationInSecs : 1800L;
	}

	/**
	 * @see java.util.Dictionary#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public synchronized T put(final String path, final T lock) {
		// The root path only sets up the external lock and never becomes a table entry.
		if ("/".equals(path)) {
			init(lock);
			return null;
		}

		try {
			final ArtifactRevision<ArtifactDto> artifact = context.findDocument(context.getName(path));
			// Artifact locking is skipped when the document is missing, has no id, or has a
			// baseline.
			if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null) {
				lockManager.lock(OfficeEditContext.getUser(), artifact.getId(), getLockSeconds(lock), TimeUnit.SECONDS);
			}
		} catch (NamingException ex) {

		}

		// The entry is stored even when the lookup found nothing or threw a NamingException.
		return super.put(path, lock);
	}

	/**
	 * @see java.util.Dictionary#get(java.lang.Object)
	 */
	@Override
	public synchronized T get(final Object path) {
		T result = super.get(path);
		// The fallback is only checked when the table has no entry of its own for the path.
		if (result == null && path != null) {
			try {
				final ArtifactRevision<ArtifactDto> artifact = context.findDocument(context.getName(path.toString()));
				if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null
						&& lockManager.isLockedByAnotherUser(OfficeEditContext.getUser(), artifact.getId())) {
					result = externalLock;
				}
			} catch (NamingException ex) {

			}
		}

		return result;
	}

	/**
	 * @see java.util.Dictionary#remove(java.lang.Object)
	 */
	@Override
	public synchronized T remove(final Object path) {
		final T result = super.remove(path);
		// Unlocking happens only when an entry was actually removed, so a repeated remove does not
		// unlock again.
		if (result != null && path != null) {
			try {
				final ArtifactRevision<ArtifactDto> artifact = context.findDocument(context.getName(path.toString()));
				if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null) {
					lockManager.unlock(OfficeEditContext.getUser(), artifact.getId(), false);
				}
			} catch (NamingException ex) {

			}
		}

		return result;
	}

}
