/*
 * Stores, updates, deletes and looks up users' SSH keys through named statements of the
 * AbstractDao base, handed out as one shared instance from getInstance. Bulk create and update
 * first reduce the input to one key per encoded public SSH key, then batch it. Bulk delete batches
 * the collection as given. Deletes and lookups by user share getParams, which turns the optional
 * user, name, algorithm and format filters into one statement parameter map.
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
		// nothing to do
	}

	@Override
	public void create(UserKeyDto key) {
		create("createUserKey", key);
	}

	@Override
	public void create(Collection<? extends UserKeyDto> keys) {
		// The argument is replaced by the reduced values, so keys without an encodable public key
		// are never inserted. A null collection passes through unchanged.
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
	 * unique by public ssh key; keys without an encodable public ssh key are dropped
	 */
	private Collection<? extends UserKeyDto> unique(Collection<? extends UserKeyDto> keys) {
		// Later keys win, because HashMap.put replaces an earlier entry with the same encoding. If
		// A and B encode to the same string and C encodes to null, only B is kept. The result is
		// the map's value view, whose order need not match the input.
		if (keys != null) {
			Map<String, UserKeyDto> uniqueKeys = new HashMap<String, UserKeyDto>();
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
		// No reduction happens here, so every key in the collection goes into the batch.
		batch(3, "deleteUserKey", keys);
	}

	@Override
	public void deleteAll(UserDto user) {
		// With all filters null, the parameter map holds only userId. It is empty when the user or
		// its id is null.
		deleteAll(user, null, null, null);
	}

	@Override
	public void deleteAll(UserDto user, String name, String algorithm, String format) {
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
		// Each found key gets its user from the EntityCache obtained for the given user, looked up
		// with the key's id. A null or empty result skips the cache.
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
		// Without a user id or a non-blank name, no query runs and null is returned. Otherwise the
		// findAll statement is used, expecting a single row.
		if (user != null && user.getId() != null && StringUtils.isNotBlank(name)) {
			found = (UserKeyDto)findObject("findUserKeys", getParams(user, name, null, null));
		}
		return found;
	}

	/**
	 * Null or blank filters are left out of the map rather than stored as null. The user counts
	 * only when it has an id.
	 */
	protected Map<String, Object> getParams(UserDto user, String name, String algorithm, String format) {
		Map<String, Object> params = new HashMap<String, Object>(4);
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
