/*
 * Collects access URLs for each manageable SCM repository type and checks URL strings for
 * validity. The constructor calls initializeUrls, which asks ScmRepositoryManager for each type's
 * provider. For distributed types it reads the pull and push URL lists from Config, and for
 * centralized ones the single svn URL. It stores them comma-joined under keys such as "git-pull"
 * or "svn". The keys list mirrors the map's keys sorted by ScmTypeComparator, and setAccessUrls
 * rebuilds it, so it relies on the constructor having created that list.
 */
package com.oblavel.codebeamer.controller.form;

import static org.apache.commons.lang.StringUtils.contains;
import static org.apache.commons.lang.StringUtils.endsWith;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.startsWith;
import static org.apache.commons.lang.StringUtils.substringAfter;
import static org.apache.commons.lang.StringUtils.substringBefore;
import static org.apache.commons.lang.StringUtils.trim;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MRAccessUrlForm {
	private static final Logger logger = Logger.getLogger(MRAccessUrlForm.class);
	public enum Direction {UNDEFINED, PULL, PUSH}
	public static final String PULL_SUFFIX = "-pull";
	public static final String PUSH_SUFFIX = "-push";
	protected static final String[] schemes = new String[] {"svn", "git", "ssh", "http", "https" };

	/**
	 * First 'svn', than the rest, alphabetically
	 */
	protected class ScmTypeComparator implements Comparator<String> {
		/**
		 * Null sorts first, then any key whose type part is svn, then the rest by case-insensitive
		 * comparison of the whole key; for "hg-pull", "svn", "git-push" the order is svn,
		 * git-push, hg-pull.
		 */
		public int compare(final String arg0, final String arg1) {
			if (arg0 == null) {
				return -1;
			} else if (arg1 == null) {
				return 1;
			}

			final String scmType0 = getScmType(arg0);
			final String scmType1 = getScmType(arg1);

			if (ScmRepositoryType.svn.name().equals(scmType0)) {
				return -1;
			} else if (ScmRepositoryType.svn.name().equals(scmType1)) {
				return 1;
			}

			return arg0.compareToIgnoreCase(arg1);
		}
	}

	private ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();
	private Map<String, String> accessUrls = new HashMap<String, String>(5);
	private List<String> keys;

	public MRAccessUrlForm() {
		initializeUrls();
	}

	public Map<String, String> getAccessUrls() {
		return accessUrls;
	}

	/**
	 * Replaces the map and re-sorts its keys into the existing list, so a null map fails here.
	 */
	public void setAccessUrls(Map<String, String> accessUrls) {
		this.accessUrls = accessUrls;
		keys.clear();
		keys.addAll(accessUrls.keySet());
		Collections.sort(keys, new ScmTypeComparator());
	}

	public List<String> getKeys() {
		return keys;
	}

	/**
	 * Strips the direction suffix found by getDirection: "git-pull" gives "git", while "svn" comes
	 * back trimmed and otherwise unchanged.
	 */
	public String getScmType(final String scmTypeWithDirection) {
		final Direction direction = getDirection(scmTypeWithDirection);
		if (Direction.PULL.equals(direction)) {
			return trim(substringBefore(scmTypeWithDirection, PULL_SUFFIX));
		} else if (Direction.PUSH.equals(direction)) {
			return trim(substringBefore(scmTypeWithDirection, PUSH_SUFFIX));
		} else {
			return trim(scmTypeWithDirection);
		}
	}

	public Direction getDirection(final String scmTypeWithDirection) {
		// endsWith is null-safe, so a null key yields UNDEFINED.
		if (endsWith(scmTypeWithDirection, PULL_SUFFIX)) {
			return Direction.PULL;
		} else if (endsWith(scmTypeWithDirection, PUSH_SUFFIX)) {
			return Direction.PUSH;
		} else {
			return Direction.UNDEFINED;
		}
	}

	public Map<String, String> initializeUrls() {
		for (ScmRepositoryType scmType : ScmRepositoryType.values()) {
			ScmProvider provider = null;
			// If the controller lookup yields null, the call chain throws NullPointerException and
			// that type gets no map entry.
			try {
				provider = ((ScmRepositoryControllerImpl) scmRepositoryManager.getController(scmType.name())).getProvider();
			} catch (NullPointerException ex) {
				// skip SCM types whose controller could not be obtained
				continue;
			}

			if (provider != null && provider.isManageable()) {
				// Distributed providers get separate pull and push keys, while centralized ones
				// get one key named after the type; a null list from Config is joined to null.
				if (provider.isDistributed()) {
					final String scmTypePull = scmType.name() + PULL_SUFFIX;
					final String scmTypePush = scmType.name() + PUSH_SUFFIX;
					accessUrls.put(scmTypePull, StringUtils.join(getUrlForType(scmTypePull, true), ","));
					accessUrls.put(scmTypePush, StringUtils.join(getUrlForType(scmTypePush, true), ","));
				} else {
					accessUrls.put(scmType.name(), StringUtils.join(getUrlForType(scmType.name(), false), ","));
				}
			}
		}
		// A fresh LinkedList replaces any earlier key list each time this runs.
		keys = new LinkedList<String>();
		keys.addAll(accessUrls.keySet());
		Collections.sort(keys, new ScmTypeComparator());
		return accessUrls;
	}

	/**
	 * For distributed keys, only hg and git yield lists, chosen by the "-pull" substring, and
	 * anything else counts as push. For centralized keys, only svn yields a URL. Every other
	 * combination gives an empty list, which joins to "".
	 */
	protected List<String> getUrlForType(final String scmTypeWithDirection, final boolean isDistributed) {
		if (isDistributed) {
			if (contains(scmTypeWithDirection, PULL_SUFFIX)) {
				final String scmType = substringBefore(scmTypeWithDirection, PULL_SUFFIX);
				if (ScmRepositoryType.hg.name().equals(scmType)) {
					return getUrlForHg(false);
				} else if (ScmRepositoryType.git.name().equals(scmType)) {
					return getUrlForGit(false);
				}
			} else { // PUSH
				final String scmType = substringBefore(scmTypeWithDirection, PUSH_SUFFIX);
				if (ScmRepositoryType.hg.name().equals(scmType)) {
					return getUrlForHg(true);
				} else if (ScmRepositoryType.git.name().equals(scmType)) {
					return getUrlForGit(true);
				}
			}
		} else { // Centralized
			if (ScmRepositoryType.svn.name().equals(scmTypeWithDirection)) {
				return Collections.singletonList(getUrlForSvn());
			}
		}
		return Collections.emptyList();
	}

	protected String getUrlForSvn() {
		return Config.getSvnMRAccessUrl();
	}

	protected List<String> getUrlForHg(final boolean isPush) {
		return isPush ? Config.getHgConfig().getMrPushUrl() : Config.getHgConfig().getMrPullUrl();
	}

	protected List<String> getUrlForGit(final boolean isPush) {
		return isPush ? Config.getGitConfig().getMrPushUrl() : Config.getGitConfig().getMrPullUrl();
	}

	public boolean validateUrl(String url) {
		if (isNotBlank(url)) {
			boolean validScheme = false;

			for (String scheme : schemes) {
				if (startsWith(url, scheme)) {
					url = substringAfter(url, scheme);
					validScheme = true;

					break;
				}
			}

			if (!validScheme) {
				return false;
			}

			try {
				new URL("http" + url);
			} catch (MalformedURLException ex) {
				logger.warn(ex);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Stops at the first invalid URL, and an empty list passes.
	 */
	public boolean validateUrls(final List<String> urls) {
		for (String url : urls) {
			if (!validateUrl(url)) {
				return false;
			}
		}

		return true;
	}
}
