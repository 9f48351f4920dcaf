/*
 * Turns Perforce user ids in change sets into the "NAME <EMAIL>" form, using a user map fetched
 * from the provider once, when the normalizer is built. normalizeUserName first applies the base
 * trimming. It skips names that already hold both angle brackets, and it returns the trimmed id
 * unchanged when the map has no entry for it.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.utils.UserNameNormalizer;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PerforceUserNameNormalizer extends UserNameNormalizer {
	private static final Logger logger = Logger.getLogger(PerforceUserNameNormalizer.class);

	private PerforceScmRepository repository;

	/**
	 * Empty by default, so an instance made with the protected constructor finds no users and
	 * returns every trimmed name as it was.
	 */
	protected Map<String, PerforceUser> perforceUsers = Collections.emptyMap();

	protected PerforceUserNameNormalizer() {
		super();
	}

	public PerforceUserNameNormalizer(PerforceExeScmProvider provider, PerforceScmRepository repository) throws ScmException {
		perforceUsers = provider.getUsers(repository.getProviderRepository());
		this.repository = repository;
	}

	@Override
	public String normalizeUserName(String user) throws ScmException {
		user = super.normalizeUserName(user);
		if (!(user.contains("<") && user.contains(">"))) { // not yet in "NAME <EMAIL>" format
			PerforceUser u = perforceUsers.get(user);
			if (u != null) {
				String normalized = StringUtils.trim(u.user) + " <" + StringUtils.trim(u.email) + ">";
				if (logger.isDebugEnabled()) {
					logger.debug("Normalized user name:" + normalized);
				}
				return normalized;
			} else {
				logger.warn("Can not normalize user name <" + user + ">, because user not found:" + perforceUsers);
			}
		} else {
			logger.info("Already normalized user name:" + user);
		}
		return user;
	}

	@Override
	public String toString() {
		return "PerforceUserNameNormalizer[repository=" + repository + "]";
	}
}
