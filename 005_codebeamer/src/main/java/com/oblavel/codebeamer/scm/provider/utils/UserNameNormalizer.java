package com.oblavel.codebeamer.scm.provider.utils;

import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base normalizer only trims; subclasses map provider-specific names to the "NAME <EMAIL>" form.
 */
public class UserNameNormalizer {

    private static final Logger logger = Logger.getLogger(UserNameNormalizer.class);

	/**
	 * Allows the Provider to prepare the User name,
	 * i.e. by converting them to "NAME <EMAIL>" format,
	 * used by codeBeamer.
	 * Subclasses are in charge on implementation.
	 * Should prevent from applying that several times
	 */
	public String normalizeUserName(String user) throws ScmException {
		if (logger.isDebugEnabled()) {
			logger.debug("Normalizing user-name:" + user);
		}
		// Null becomes an empty string, so overriding methods may rely on a non-null result.
		user = StringUtils.trimToEmpty(user);

		String normalized = user;
		if (logger.isDebugEnabled()) {
			logger.debug("Normalized user name:" + normalized);
		}
		return normalized;
	}

	/**
	 * Normalizes user names inside changes sets
	 * @param changeSets if null nothing happens
	 */
	public void normalizeUsers(final Collection<ScmChangeSet> changeSets) throws ScmException {
		// Null change sets and null entries are skipped; every other author is replaced in place.
		if (changeSets != null) {
			for (ScmChangeSet cs : changeSets) {
				if (cs != null) {
					cs.setAuthor(normalizeUserName(cs.getAuthor()));
				}
			}
		}
	}
}
