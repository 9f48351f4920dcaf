package com.oblavel.codebeamer.manager.user;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolves the 'system' user and remembers its id.
 */
@Component("systemUserResolverManager")
public class SystemUserResolverManager {

	private static final Logger logger = Logger.getLogger(SystemUserResolverManager.class);

	@Autowired
	private UserDao userDao;

	/** The id of the 'system' user, once it has been resolved by name */
	private Integer systemUserId;

	/**
	 * @return the 'system' user, either resolved by the previously identified id, or
	 * resolved by name throughout the DB when it was not identified before or can not be found any more (e.g. when it has been deleted)
	 */
	public UserDto getSystemUser() {
		// The cached id is tried first; a lookup by name happens only if no id is known yet or
		// that user is gone.
		final UserDto systemUser = resolveSystemUserById();
		if (systemUser!=null)
			return systemUser;

		final UserDto systemUserByName = resolveSystemUserByName();
		if (systemUserByName != null)
			this.systemUserId  = systemUserByName.getId();
		return systemUserByName;
	}

	/** @return the identified System user id, or {@code null} if not identified yet */
	public Integer getSystemUserId() {
		return this.systemUserId;
	}
	
	/**
	 * Finds the actually referenced 'system' account for the previously identified ID (or {@code null} if not identified yet)	 */
	public UserDto resolveSystemUserById() {
		if (systemUserId==null)
			return null;
		final UserDto systemUser = userDao.findById(this.systemUserId);
		if (systemUser!=null)
			return systemUser;

		logger.warn("User 'system' not found");
		return null;
	}

	/** Finds the 'system' account by name, not depending on the ID found previously */
  public UserDto resolveSystemUserByName() {
	  final UserDto systemUser = userDao.findByName("system");
    if (systemUser!=null)
    	return systemUser;
    
    logger.warn("User 'system' not found");
    return null;
  }

	
}
