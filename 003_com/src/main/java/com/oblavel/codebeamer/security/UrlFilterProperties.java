package com.oblavel.codebeamer.security;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Storage of the filter config properties of one url action.
 */
public class UrlFilterProperties {
	
	private boolean projectAware;

	/**
	 * the path of the url these properties apply to
	 */
	private String path;
	
	/**
	 * a comma separated list like "#number"
	 */
	private Set<String> check;

	/**
	 * a comma separated list like "any, sysadmin, proj_any_create"
	 */
	private String permission;

	/**
	 * is aliasing requests! "/" has a special meaning!!
	 */
	private String forward;
	
	/**
	 * whether the forward should be done as a redirect
	 */
	private boolean redirect;
	
	/**
     * an optional explicit error message key
     */
	private String errorMessageKey;
	
	/**
     * Resource requires basic authentication.
     */
	private boolean basicAuthentication;

	/**
	 * @return <code>true</code> if the url is project aware
	 */
	public boolean isProjectAware() {
		return projectAware;
	}

	/**
	 * @param projectAware
	 */
	public void setProjectAware(final boolean projectAware) {
		this.projectAware = projectAware;
	}

	/**
	 * @see UrlFilterProperties#path
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Trims the path and strips the ending '/' characters
	 * @param path the path
	 */
	public void setPath(final String path) {
		// Trims, removes trailing slashes, then trims again, e.g. " /proj/ " becomes "/proj"; a
		// value made only of slashes or blanks becomes null.
		this.path = StringUtils.trimToNull(StringUtils.stripEnd(StringUtils.trimToNull(path),"/"));
	}

	/**
	 * @see UrlFilterProperties#permission
	 * @return comma separated list of permissions.
	 */
	public String getPermission() {
		return permission;
	}

	/**
	 * @see UrlFilterProperties#check
	 * @param check
	 */
	public void setCheck(final String check) {
		// Reset first so a blank or all-empty list leaves check null rather than an empty set.
		this.check = null;

		if (StringUtils.isNotBlank(check)) {
			final StringTokenizer parser = new StringTokenizer(check, ",");
			while (parser.hasMoreElements()) {
				final String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					if (this.check == null) {
						// A TreeSet keeps the checks sorted and drops duplicates.
						this.check = new TreeSet<String>();
					}
					this.check.add(token);
				}
			}
		}
	}

	/**
	 * @return the set of checks, or null if there is none.
	 */
	public Set<String> getCheck() {
		return check;
	}

	/**
	 * @see UrlFilterProperties#permission
	 * @param pattern
	 */
	public void setPermission(final String pattern) {
		final Set<String> set = new HashSet<String>();

		// A null pattern is read as empty, giving a null permission.
		for (	final StringTokenizer st = new StringTokenizer(StringUtils.defaultString(pattern), ",", false); 
				st.hasMoreElements(); ) {
			// Leading '#' characters are removed, so "#sysadmin" and "sysadmin" count as the same
			// permission.
			String perm = StringUtils.trimToNull(StringUtils.stripStart(st.nextToken(), "#"));
			if (perm != null) {
				set.add(perm);
			}
		}
		
		if(set.isEmpty()) { 
			permission = null; 
		}
		else {
			// Joined from a HashSet, so the resulting order of permissions is not defined;
			// duplicates are dropped.
			permission = StringUtils.join(set.iterator(), ',');
		}
	}

	/**
	 * @see UrlFilterProperties#forward
	 * @return url after the forward 
	 */
	public String getForward() {
		return forward;
	}

	/**
	 * @see UrlFilterProperties#forward
	 * @param fwrd
	 */
	public void setForward(final String fwrd) {
		String fwrdc = StringUtils.trimToNull(fwrd);
		// A lone "/" is kept as is, since stripping would turn it into null; other values lose
		// trailing slashes, e.g. "/a/b//" becomes "/a/b".
		if (fwrdc != null && !fwrdc.equals("/")) {
			fwrdc = StringUtils.trimToNull(StringUtils.stripEnd(fwrdc, "/"));
		}
		forward = fwrdc;
	}

    public String getErrorMessageKey() {
        return errorMessageKey;
    }

    public void setErrorMessageKey(final String errorMessageKey) {
        this.errorMessageKey = StringUtils.trimToNull(errorMessageKey);
    }

	/**
	 * @see UrlFilterProperties#redirect
	 * @return <code>true</code> if the forward should be a redirect
	 */
	public boolean isRedirect() {
		return redirect;
	}

	/**
	 * @see UrlFilterProperties#redirect
	 * @param redirect
	 */
	public void setRedirect(final boolean redirect) {
		this.redirect = redirect;
	}

    public boolean isBasicAuthentication() {
        return basicAuthentication;
    }

    public void setBasicAuthentication(boolean basicAuthentication) {
        this.basicAuthentication = basicAuthentication;
    }

    /**
	 * @see Object#toString()
	 * @return the path and the permissions
	 */
	@Override
	public String toString() {
		return path + " [" + permission + "]";
	}
}
