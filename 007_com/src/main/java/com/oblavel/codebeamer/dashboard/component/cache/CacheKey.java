package com.oblavel.codebeamer.dashboard.component.cache;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a cached query result: the id of the user who ran the query and the cbql of the query.
 */
class CacheKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer userId;
	private final String cbql;

	CacheKey(final UserDto user, final String cbql) {
		// Only the user id is kept, so keys of the same user match across UserDto instances. A
		// null user throws here.
		this.userId = user.getId();
		this.cbql = cbql;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof CacheKey)) {
			return false;
		}
		CacheKey other = (CacheKey) obj;
		return Objects.equals(userId, other.userId) && Objects.equals(cbql, other.cbql);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, cbql);
	}
}
