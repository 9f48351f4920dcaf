package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A basic Realm proxy implementation which delegates the processing to a wrapped inner realm.
 * <p>
 * This implementation exists as a convenience to subclasses, allowing them to easily intercept/modify any method arguments or
 * return values before/after delegating to the {@link #getDelegateRealm() wrapped} inner realm.
 */
public class RealmProxy implements Realm {

	/** The inner realm delegate to which authentication calls will be delegated */
	private Realm delegateRealm;

	/**
	 * Returns the inner realm to which calls will be delegated, or <code>null</code> if no inner realm has been set.
	 * 
	 * @return the inner realm to which calls will be delegated, or <code>null</code> if no inner realm has been set
	 */
	public Realm getDelegateRealm() {
		return delegateRealm;
	}

	/** Sets the Realm delegate to be called for authentication operations, or <code>null</code> if there is no parent Realm. */
	public void setDelegateRealm(Realm delegateRealm) {
		// null is accepted here; it shows up only as a FailedLoginException on the next delegated
		// call.
		this.delegateRealm = delegateRealm;
	}

	/**
	 * Checks whether or not an inner realm has be set and throws a {@link FailedLoginException} if the realm delegate is not present.
	 * 
	 * @throws FailedLoginException if the inner delegate realm is not set
	 */
	private void checkRequiredDelegate() throws FailedLoginException {
		// Every delegating method calls this first, so a missing delegate ends as a login failure
		// rather than a NullPointerException.
		if (delegateRealm == null) {
			throw new FailedLoginException("RealmProxy does not have an inner Realm to delegate to");
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation first checks that the inner Realm delegate {@link #setDelegateRealm(Realm) has been set} and if so,
	 * delegates directly to the delegate, returning the result of the delegate.
	 * <p>
	 * The returned user object could, of course, be subclass of {@link UserDto} if the inner delegate has been configured to return
	 * subclass instances.
	 * 
	 * @throws FailedLoginException if the inner realm delegate has not been set
	 */
	@Override
	public UserDto authenticate(String username, String password, boolean updateAccount) throws LoginException {
		checkRequiredDelegate();
		return delegateRealm.authenticate(username, password, updateAccount);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation first checks that the inner Realm delegate {@link #setDelegateRealm(Realm) has been set} and if so,
	 * delegates directly to the delegate, returning the result of the delegate.
	 * <p>
	 * The returned user object could, of course, be subclass of {@link UserDto} if the inner delegate has been configured to return
	 * subclass instances.
	 * 
	 * @throws FailedLoginException if the inner realm delegate has not been set
	 * 
	 */
	@Override
	public UserDto authenticate(HttpServletRequest request) throws LoginException {
		checkRequiredDelegate();
		return delegateRealm.authenticate(request);
	}
	
	/**
	 * Same guard as authenticate: without a delegate, even asking for the login page URL throws
	 * FailedLoginException.
	 */
	@Override
	public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
		checkRequiredDelegate();
		return delegateRealm.getLoginPageUrl(request, response, interceptedUrl);
	}

	/**
	 * Returns the string representation of this object by printing:
	 * <ol>
	 * <li><code>RealmProxy</code></li>
	 * <li>an open bracket (<code>[</code>)</li>
	 * <li>the {@link #getDelegateRealm() delegate Realm}'s string representation (<code>null</code> if not set)</li>
	 * <li>a closing bracket (<code>]</code>)</li>
	 * </ol>
	 * 
	 * @return the string representation of this object
	 */
	@Override
	public String toString() {
		return "RealmProxy[" + delegateRealm + "]";
	}
}
