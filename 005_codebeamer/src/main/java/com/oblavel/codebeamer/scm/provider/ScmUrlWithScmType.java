/*
 * Parses and rebuilds SCM URLs of the form scm, delimiter, type, delimiter, provider-specific
 * part, where the delimiter is ':' or '|'. The parsing constructor trims the input, checks the
 * prefix and the delimiter, then splits the rest at the first later delimiter. Any malformed input
 * raises ScmRepositoryException. The no-argument constructor and the chained setters build a URL
 * by hand, and toString joins the three parts back together.
 */
package com.oblavel.codebeamer.scm.provider;

import org.apache.commons.lang.StringUtils;

/**
 * A utility to deal with the SCM url, which starts with "scm" and a delimiter, followed by the scm type and the scm specific part.
 */
public class ScmUrlWithScmType {
	public static final String SCM_PREFIX = "scm";
	private String type;
	
	private char delimiter = ':';
	private String scmSpecificUrl;
	
	public ScmUrlWithScmType() {
	}
	
	public ScmUrlWithScmType(String scmUrl) throws ScmRepositoryException {
		scmUrl = StringUtils.trimToNull(scmUrl);
		if(scmUrl == null) {
			throwInvalidUrlException(scmUrl);
		}
		delimiter = findDelimiter(scmUrl);
		String withoutPrefix = scmUrl.substring(SCM_PREFIX.length()+1);
		
		// Only the first delimiter after the prefix splits, so "scm|svn|a|b" gives type "svn" and
		// keeps "a|b" as the specific part.
		int idx = withoutPrefix.indexOf(delimiter);
		if(idx < 0) {
			throwInvalidUrlException(scmUrl);
		}
		type = withoutPrefix.substring(0, idx);
		scmSpecificUrl = withoutPrefix.substring(idx+1);
	}

	private char findDelimiter(String scmUrl) throws ScmRepositoryException {
		if(!scmUrl.startsWith(SCM_PREFIX)) {
			throwInvalidUrlException(scmUrl);
		}
		
		try {
			// A bare "scm" makes charAt throw; the catch turns that into the same invalid URL
			// exception.
			char c = scmUrl.charAt(SCM_PREFIX.length());
			if(c != ':' && c != '|') {
				throwInvalidUrlException(scmUrl);
			}
			return c;
		} catch(Throwable th) {
			throwInvalidUrlException(scmUrl);
		}

		// Unreachable, because every path above returns or throws; Java still requires a return
		// statement here.
		return ' ';
	}

	private void throwInvalidUrlException(String scmUrl) throws ScmRepositoryException {
		throw new ScmRepositoryException("The scm url must be on the form 'scm<delimiter><scm provider><delimiter><provider specific part>' where <delimiter> can be either ':' or '|'.  URL:<" + scmUrl + ">");
	}

	public String getType() {
		return type;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public String getScmSpecificUrl() {
		return scmSpecificUrl;
	}

	public ScmUrlWithScmType setType(String type) {
		this.type = type;
		return this;
	}

	public ScmUrlWithScmType setDelimiter(char delimiter) {
		this.delimiter = delimiter;
		return this;
	}

	public ScmUrlWithScmType setScmSpecificUrl(String scmSpecificUrl) {
		this.scmSpecificUrl = scmSpecificUrl;
		return this;
	}

	@Override
	public String toString() {
		return SCM_PREFIX + getDelimiter() + getType() + getDelimiter() + getScmSpecificUrl();
	}

}
