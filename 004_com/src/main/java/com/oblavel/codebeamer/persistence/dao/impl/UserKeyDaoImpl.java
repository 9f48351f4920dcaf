/*
 * Stores, updates, deletes and finds SSH public keys of users through SQL map statements. Batch
 * create and update first collapse keys that encode to the same public key string, while the find
 * and bulk delete methods share one parameter map that leaves out every unset filter.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserKeyDaoImpl extends AbstractDao implements UserKeyDao {
	private static final UserKeyDaoImpl instance = new UserKeyDaoImpl();

	public static UserKeyDao getInstance() {
		return instance;
	}

	protected UserKeyDaoImpl() {
	}

	@Override
	public void create(UserKeyDto key) {
		create("createUserKey", key);
	}

	@Override
	public void create(Collection<? extends UserKeyDto> keys) {
		// Duplicates are removed before batching, so the batch does not write the same public key
		// twice.
		keys = unique(keys);
		batch(1, "createUserKey", keys);
	}

	@Override
	public void update(UserKeyDto key) {
		update("updateUserKey", key);
	}

	@Override
	public void update(Collection<? extends UserKeyDto> keys) {
		keys = unique(keys);
		batch(2, "updateUserKey", keys);
	}

	/**
	 * Keys are mapped by their encoded SSH form, so of two keys with the same encoding the later
	 * one in iteration order wins; keys whose encoding is null are dropped, and the result follows
	 * HashMap order, not input order. A null collection is returned as null.
	 */
	private Collection<? extends UserKeyDto> unique(Collection<? extends UserKeyDto> keys) {
		if (keys != null) {
			Map<String, UserKeyDto> uniqueKeys = new HashMap<>();
			for (UserKeyDto userKey : keys) {
				String sshKey = SSHPublicKeyEncoder.encodePublicSSHKey(userKey);
				if (sshKey != null) {
					uniqueKeys.put(sshKey, userKey);
				}
			}
			keys = uniqueKeys.values();
		}
		return keys;
	}

	@Override
	public void delete(UserKeyDto key) {
		delete("deleteUserKey", key);
	}

	@Override
	public void delete(Collection<? extends UserKeyDto> keys) {
		// Deletion is not deduplicated; every passed key goes to the batch.
		batch(3, "deleteUserKey", keys);
	}

	@Override
	public void deleteAll(UserDto user) {
		deleteAll(user, null, null, null);
	}

	@Override
	public void deleteAll(UserDto user, String name, String algorithm, String format) {
		// With all three filters null, only the user id goes into the parameters.
		delete("deleteUserKeys", getParams(user, name, algorithm, format));
	}

	@Override
	public List<UserKeyDto> findAll() {
		return findAll(null, null, null, null);
	}

	@Override
	public List<UserKeyDto> findAll(UserDto user) {
		return findAll(user, null, null, null);
	}

	@Override
	public List<UserKeyDto> findAll(UserDto user, String name, String algorithm, String format) {
		List<UserKeyDto> found = findList("findUserKeys", getParams(user, name, algorithm, format));

		// fix user object
		if (found != null && !found.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			for (UserKeyDto key : found) {
				key.setUser(cache.getUser(key.getId()));
			}
		}
		return found;
	}

	@Override
	public UserKeyDto find(UserDto user, String name) {
		UserKeyDto found = null;
		// Without a user id or a non-blank name nothing is queried and null is returned.
		if (user != null && user.getId() != null && StringUtils.isNotBlank(name)) {
			found = (UserKeyDto) findObject("findUserKeys", getParams(user, name, null, null));
		}
		return found;
	}

	/**
	 * Each filter is added only when set, so a null or blank value puts no key for it into the
	 * map.
	 */
	protected Map<String, Object> getParams(UserDto user, String name, String algorithm, String format) {
		Map<String, Object> params = new HashMap<>(4);
		if (user != null && user.getId() != null) {
			params.put("userId", user.getId());
		}
		if (StringUtils.isNotBlank(name)) {
			params.put("name", name);
		}
		if (StringUtils.isNotBlank(algorithm)) {
			params.put("algorithm", algorithm);
		}
		if (StringUtils.isNotBlank(format)) {
			params.put("format", format);
		}
		return params;
	}
}
