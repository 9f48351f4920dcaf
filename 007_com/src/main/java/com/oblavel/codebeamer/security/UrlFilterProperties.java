package com.oblavel.codebeamer.security;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Container of URL-filter configuration read from <code>urlSecurityFilter.xml</code>.
 *
 */
public class UrlFilterProperties {

	/**
	 * only filter projectAware urls or not-projectAware urls
	 */
	private boolean projectAware;

	/**
	 * the path to the action that we are protecting
	 */
	private String path;

	/**
	 * the path pattern to the action that we are protecting.
	 * The path-pattern is a java.util.regex.Pattern compatible
	 * string optionally used in addition to the <code>path</code>
	 * attribute to match an URL in the filter (e.g. if  the URL
	 * is not a simple <code>String</code>...).
	 */
	private String pathPattern;

	private Set<String> check;

	private String permission;

	private String forward;

	private boolean redirect;

	/**
	 * Whether permission failures should be reported with basic authentication.
	 */
	private boolean basicAuthentication;

	private String errorMessageKey;

	public boolean isProjectAware() {
		return projectAware;
	}

	public UrlFilterProperties setProjectAware(boolean projectAware) {
		this.projectAware=projectAware;
		return this;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Normalized so lookups by exact path match, for example " /a/b// " becomes "/a/b". A value
	 * made only of slashes becomes null, so that filter is only found by pattern.
	 */
	public UrlFilterProperties setPath(String path) {
		// removing trailing "/"s, like filename//// -> filename
		this.path = StringUtils.trimToNull(StringUtils.stripEnd(StringUtils.trimToNull(path), "/"));
		return this;
	}

	public String getPathPattern() {
		return pathPattern;
	}

	public UrlFilterProperties setPathPattern(String pathPattern) {
		this.pathPattern=pathPattern;
		return this;
	}

	/**
	 * Splits on commas, drops blank items and sorts them. Leaves null, not an empty set, when
	 * nothing remains, so callers must handle null.
	 */
	public UrlFilterProperties setCheck(String check) {
		this.check=null;
		if (StringUtils.isNotBlank(check)) {
			StringTokenizer parser=new StringTokenizer(check, ",");
			while(parser.hasMoreElements()) {
				String token=StringUtils.trimToNull(parser.nextToken());
				if (token!=null) {
					if (this.check==null) {
						this.check=new TreeSet<>();
					}
					this.check.add(token);
				}
			}// while hasMoreElements
		}
		return this;
	}

	/**
	 * Return the check (permissions or roles) on this URL
	 */
	public Set<String> getCheck() {
		return check;
	}

	public UrlFilterProperties setPermission(String permission) {
		this.permission=permission;
		return this;
	}

	public String getPermission() {
		return permission;
	}

	public String getForward() {
		return forward;
	}

	public UrlFilterProperties setForward(String fwrd) {
		fwrd=StringUtils.trimToNull(fwrd);
		// A lone "/" is kept so it does not turn into null.
		if (fwrd!=null && !fwrd.equals("/")) {
			fwrd=StringUtils.trimToNull(StringUtils.stripEnd(fwrd, "/"));
		}
		this.forward=fwrd;
		return this;
	}

	public String getErrorMessageKey() {
		// Falls back to "errors.permission" when no key was configured.
		return StringUtils.defaultString(errorMessageKey, "errors.permission");
	}

	public UrlFilterProperties setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey=StringUtils.trimToNull(errorMessageKey);
		return this;
	}

	public boolean isRedirect() {
		return redirect;
	}

	public UrlFilterProperties setRedirect(boolean redirect) {
		this.redirect=redirect;
		return this;
	}

	public boolean isBasicAuthentication() {
		return basicAuthentication;
	}

	public UrlFilterProperties setBasicAuthentication(final boolean basicAuthentication) {
		this.basicAuthentication = basicAuthentication;
		return this;
	}

	@Override
	public String toString() {
		return StringUtils.defaultString(path, pathPattern)+" ["+permission+"]";
	}

}
