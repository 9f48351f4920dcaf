package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session record of one user; identity rests on session id plus login time only.
 */
public class UserSessionDto implements BaseDto {

	private UserDto user;

	private String sessionId;

	private String remoteHost;

	private Integer users;

	private Date loginAt;

	private Date logoffAt;

	private Map<String, UserLicenseType> licenses;

	public Integer getUsers() {
		return users;
	}

	public void setUsers(Integer currentUsers) {
		this.users = currentUsers;
	}

	public Date getLoginAt() {
		return loginAt;
	}

	public void setLoginAt(Date loginTime) {
		this.loginAt = loginTime;
	}

	public Date getLogoffAt() {
		return logoffAt;
	}

	public void setLogoffAt(Date logoffTime) {
		this.logoffAt = logoffTime;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Map<String, UserLicenseType> getLicenses() {
		return licenses;
	}

	public void setLicenses(Map<String, UserLicenseType> licenses) {
		this.licenses = licenses;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof UserSessionDto) {
			UserSessionDto other = (UserSessionDto) obj;
			// Two sessions are equal when both session id and login time match, null matching
			// null; the user, host and licenses are ignored.
			return (this.getSessionId() == other.getSessionId() || (this.getSessionId() != null && this.getSessionId().equals(other.getSessionId())))
					&& (this.getLoginAt() == other.getLoginAt() || (this.getLoginAt() != null && this.getLoginAt().equals(other.getLoginAt())));
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal sessions always hash alike; a null field
		// contributes 0.
		return (this.getSessionId() != null ? this.getSessionId().hashCode() : 0) ^ (this.getLoginAt() != null ? this.getLoginAt().hashCode() : 0);
	}

	/**
	 * Groups the sessions by product and user license type. A session can be counted multiple times in the result,
	 * when a single session has more licenses.
	 *
	 * @param sessions to group by product/license types
	 * @return a map with the product as a key, and a map as value, which has the license type as a key and
	 * 		   the sessions of that product/license type as value, or an empty map if no user session
	 * 		   was specified.
	 */
	public static <T extends UserSessionDto> Map<String, Map<UserLicenseType, List<T>>> groupByProductAndUserLicenseType(Collection<T> sessions) {
		// Null or empty input returns this immutable empty map, so callers must not add to the
		// result.
		Map<String, Map<UserLicenseType, List<T>>> result = Collections.emptyMap();

		if (sessions != null && sessions.size() > 0) {
			result = new HashMap<String, Map<UserLicenseType, List<T>>>();

			List<T> group = null;
			Map<UserLicenseType, List<T>> product = null;
			Map<String, UserLicenseType> licenses = null;

			for (T session : sessions) {
				// Null sessions and sessions without licenses are skipped and never appear in any
				// group.
				if (session != null) {
					licenses = session.getLicenses();

					if (licenses != null && licenses.size() > 0) {
						// One session lands in one list per license entry, so it can be counted
						// under several products.
						for (Map.Entry<String, UserLicenseType> license : licenses.entrySet()) {
							product = result.get(license.getKey());

							if (product == null) {
								// The inner map is created on the first license seen for that
								// product key.
								result.put(license.getKey(), product = new HashMap<>(4));
							}

							group = product.get(license.getValue());

							if (group == null) {
								product.put(license.getValue(), group = new ArrayList<>());
							}

							// No duplicate check: the same session passed twice appears twice in
							// its group.
							group.add(session);
						}
					}
				}
			}
		}

		return result;
	}

}
