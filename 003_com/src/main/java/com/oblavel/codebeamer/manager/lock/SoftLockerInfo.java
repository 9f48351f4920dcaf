package com.oblavel.codebeamer.manager.lock;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Information additional to the user who locked the artifact for editing.
 * Used by Lock manager classes like ArtifactSoftLockManager as ILockerInfo implementation.
 *
 */
public class SoftLockerInfo implements ILockerInfo {
	/**
	 * The user who locked the artifact for editing, null for anonymous users.
	 */
	private UserDto user;
	/**
	 * Remote address of the client.
	 */
	private String remoteAddress;


	public SoftLockerInfo(final UserDto user) {
		this.user = user;
	}

	/**
	 * The principal is cast to UserDto, so the container must supply a UserDto principal or null.
	 */
	public SoftLockerInfo(final HttpServletRequest request) {
		final UserDto _user = (UserDto) request.getUserPrincipal();
		constructorHelper(_user, request);
	}

    /**
     * Uses the given user instead of the request's principal,
     * the remote address is taken from the request.
     * 
     * @param user
     * @param request
     */
    public SoftLockerInfo(UserDto user, HttpServletRequest request) {
        constructorHelper(user, request);
    }
    
    private void constructorHelper(UserDto _user, HttpServletRequest request) {
        this.user = _user;
        this.remoteAddress = request.getRemoteAddr();
    }
	/**
	 * @return the user
	 */
	@Override
	public UserDto getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(final UserDto user) {
		this.user = user;
	}

	/**
	 * @return the remoteAddress
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress
	 *            the remoteAddress to set
	 */
	public void setRemoteAddress(final String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null user id contributes 0, so anonymous lockers are told apart only by address.
		result = prime * result + ((getUserId() == null) ? 0 : user.getId().hashCode());
		// Both user id and address are mixed in, so equal lockers from different addresses can
		// hash differently, while equals compares only the user id.
		result += prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
		return result;
	}

	protected Integer getUserId() {
		return user == null ? null : user.getId();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SoftLockerInfo other = (SoftLockerInfo) obj;
		// Anonymous lockers are compared by trimmed remote address. A blank own address makes
		// trimToNull return null, and dereferencing it throws.
		if (getUserId() == null) {
		    if (remoteAddress == null) {
		        throw new CodebeamerRuntimeException("Both userId and remoteAddress can not be null!");
		    }
			return StringUtils.trimToNull(remoteAddress).equals(StringUtils.trimToNull(other.remoteAddress));
		} else {
			// Logged-in lockers are equal by user id alone, whatever their address; a logged-in
			// locker never equals an anonymous one.
			return getUserId().equals(other.getUserId());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SoftLockerInfo[userId=" + getUserId() + ", ip=" + remoteAddress + "]";
	}
}
