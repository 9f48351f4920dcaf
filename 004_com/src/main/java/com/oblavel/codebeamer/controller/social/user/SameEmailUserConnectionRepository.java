/*
 * Links social connections to local accounts by email address instead of storing them.
 * findUserIdsWithConnection fetches the provider profile and returns the ids of activated users
 * whose name or email equals the provider email. Nothing is persisted: createConnectionRepository
 * hands out a repository whose writes do nothing and whose lookups return null. The reverse lookup
 * by provider user ids always yields an empty set.
 */
package com.oblavel.codebeamer.controller.social.user;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionKey;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.util.MultiValueMap;

public class SameEmailUserConnectionRepository implements UsersConnectionRepository {

	private static final Logger logger = Logger.getLogger(SameEmailUserConnectionRepository.class);

	@Autowired
	private UserDao userDao;

	@Override
	public List<String> findUserIdsWithConnection(Connection<?> connection) {
		logger.info("Looking up provider-user for <" + connection.getKey() + ">");

		UserProfile providerUserProfile = connection.fetchUserProfile();
		if (logger.isDebugEnabled()) {
			logger.debug("Found provider-user:" + providerUserProfile);
		}
		if (providerUserProfile == null) {
			return Collections.emptyList();
		}
		if (StringUtils.isEmpty(providerUserProfile.getEmail())) {
			logger.info("Can not look up UserDto, because the email is unknown");
		}

		String providerEmail = providerUserProfile.getEmail();
		logger.info("Looking up found provider email: <" + providerEmail + ">");

		List<String> cbUserIds = new ArrayList<String>();
		if (!StringUtils.isEmpty(providerEmail)) {
			// The email is passed as both the name and the email criterion. A user whose login
			// name equals the email therefore also matches, as with accounts SocialManager names
			// after their email.
			List<UserDto> cbUsers = userDao.findByNameOrEmail(null, providerEmail);
			for (UserDto cbUser : cbUsers) {
				// Deactivated accounts are left out, so a match on them alone yields an empty
				// list.
				if (cbUser.isActivated()) {
					cbUserIds.add(String.valueOf(cbUser.getId()));
				}
			}
		}
		return cbUserIds;
	}

	@Override
	public Set<String> findUserIdsConnectedTo(String providerId, Set<String> providerUserIds) {
		logger.warn("method not implemented: findUserIdsConnectedTo()");
		return Collections.emptySet();
	}

	/**
	 * Holds no state: add, update and remove calls are ignored, and every lookup returns null
	 * rather than an empty collection.
	 */
	class NoopConnectionRepository implements ConnectionRepository {

		@Override
		public MultiValueMap<String, Connection<?>> findAllConnections() {
			return null;
		}

		@Override
		public List<Connection<?>> findConnections(String providerId) {
			return null;
		}

		@Override
		public <A> List<Connection<A>> findConnections(Class<A> apiType) {
			return null;
		}

		@Override
		public MultiValueMap<String, Connection<?>> findConnectionsToUsers(MultiValueMap<String, String> providerUserIds) {
			return null;
		}

		@Override
		public Connection<?> getConnection(ConnectionKey connectionKey) {
			return null;
		}

		@Override
		public <A> Connection<A> getConnection(Class<A> apiType, String providerUserId) {
			return null;
		}

		@Override
		public <A> Connection<A> getPrimaryConnection(Class<A> apiType) {
			return null;
		}

		@Override
		public <A> Connection<A> findPrimaryConnection(Class<A> apiType) {
			return null;
		}

		@Override
		public void addConnection(Connection<?> connection) {
		}

		@Override
		public void updateConnection(Connection<?> connection) {
		}

		@Override
		public void removeConnections(String providerId) {
		}

		@Override
		public void removeConnection(ConnectionKey connectionKey) {
		}

	}

	@Override
	public ConnectionRepository createConnectionRepository(String userId) {
		return new NoopConnectionRepository();
	}

}
