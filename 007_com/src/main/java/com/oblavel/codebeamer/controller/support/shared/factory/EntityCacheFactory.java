package com.oblavel.codebeamer.controller.support.shared.factory;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.stereotype.Component;

/**
 * Component that hands out the EntityCache instance of a user.
 */
@Component
public class EntityCacheFactory {

	/**
	 * Delegates to EntityCache.getInstance, so callers can swap this component in tests instead of
	 * calling the static factory directly.
	 */
	public EntityCache createInstance(UserDto currentUser) {
		return EntityCache.getInstance(currentUser);
	}
}
