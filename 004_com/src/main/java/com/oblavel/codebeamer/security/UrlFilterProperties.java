package com.oblavel.codebeamer.security;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents configuration properties for a particular URL.
 *
 */
public class UrlFilterProperties {

	/**
	 * Set to <code>true</code> if it is filtered based on the current project
	 */
	private boolean projectAware;

	/**
	 * the path - a URI identifying this action
	 */
	private String path;

	/**
	 * Null when no non-blank names were given, never an empty set. TreeSet keeps the names sorted
	 * and removes duplicates.
	 */
	private Set<String> check;

	/**
	 * comma-separated permission names
	 */
	private String permission;

	/**
	 * the forward - a component URL
	 */
	private String forward;

	/**
	 * If the forward is a redirect (<code>true</code>) or an internal forward (<code>false</code>).
	 */
	private boolean redirect;

	/**
	 * If <code>true</code> the user will be authenticated using basic authentication if it is
	 * required for the related component.
	 */
	private boolean basicAuthentication;

	/**
	 * The common error message key.
	 */
	private String errorMessageKey;

	/**
	 * Returns <code>true</code> if it is filtered based on the current project,
	 * <code>false</code> otherwise.
	 */
	public boolean isProjectAware() {
		return projectAware;
	}

	/**
	 * Set to <code>true</code> if it is filtered based on the current project.
	 */
	public void setProjectAware(boolean projectAware) {
		this.projectAware = projectAware;
	}

	public UrlFilterProperties() {
	}

	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path The path to set.
	 */
	public void setPath(String path) {
		// Trimmed with trailing slashes removed. For example " /a/b// " becomes "/a/b"; "/" or a
		// blank value becomes null.
		this.path = StringUtils.trimToNull(StringUtils.stripEnd(StringUtils.trimToNull(path), "/"));
	}

	/**
	 * @return permission rights
	 */
	public String getPermission() {
		return permission;
	}

	/**
	 * @param check Comma-separated check filter names to set.
	 */
	public void setCheck(String check) {
		this.check = null;
		if (StringUtils.isNotBlank(check)) {
			// Empty tokens from ",," or a trailing comma are skipped.
			for (StringTokenizer parser = new StringTokenizer(check, ","); parser.hasMoreElements();) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					if (this.check == null) {
						this.check = new TreeSet<String>();
					}
					this.check.add(token);
				}
			}
		}
	}

	/**
	 * The check filter names
	 */
	public Set<String> getCheck() {
		return check;
	}

	/**
	 * @param pattern The permission to set.
	 */
	public void setPermission(String pattern) {
		Set<String> set = new HashSet<String>();
		for (StringTokenizer st = new StringTokenizer(StringUtils.defaultString(pattern), ",", false); st.hasMoreElements(); ) {
			String permissionToken = st.nextToken().trim();
			if ("#".equals(permissionToken)) {
				set.add(permissionToken);
			} else {
				String perm = StringUtils.trimToNull(StringUtils.stripStart(permissionToken, "#"));
				if (perm != null) {
					set.add(perm);
				}
			}
		}
		if (set.isEmpty()) {
			this.permission = null;
		} else {
			this.permission = StringUtils.join(set.iterator(), ',');
		}
	}

	/**
	 * @return Returns the forward.
	 */
	public String getForward() {
		return forward;
	}

	/**
	 * @param fwrd The forward to set.
	 */
	public void setForward(String fwrd) {
		fwrd = StringUtils.trimToNull(fwrd);
		// A bare "/" is kept as is, because stripping it would turn it into null. For example
		// "/x/" becomes "/x".
		if (fwrd != null && !fwrd.equals("/")) {
			// strip right /
			fwrd = StringUtils.trimToNull(StringUtils.stripEnd(fwrd, "/"));
		}
		this.forward = fwrd;
	}

	/**
	 * @return the error message which should appear on UI for this URL
	 */
	public String getErrorMessageKey() {
		return errorMessageKey;
	}

	/**
	 * @param errorMessageKey the error message which should appear on UI for this URL
	 */
	public void setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey = StringUtils.trimToNull(errorMessageKey);
	}

	/**
	 * @return Returns the redirect.
	 */
	public boolean isRedirect() {
		return redirect;
	}

	/**
	 * @param redirect The redirect to set.
	 */
	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public boolean isBasicAuthentication() {
		return basicAuthentication;
	}

	public void setBasicAuthentication(boolean basicAuthentication) {
		this.basicAuthentication = basicAuthentication;
	}

	@Override
	public String toString() {
		return path + " [" + permission + "]";
	}
}
