package com.oblavel.codebeamer.security.realm.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class JNDIAuthentication {

	private static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private static final String USER_BASE = "DC=corp,DC=example";
	private static final String USER_PRINCIPAL_NAME = "sAMAccountName";
	private static final String BASE_PRICIPAL = "";
	private static final String USER_BASE_PRINCIPAL_SEPARATOR = "";

	private static final String CONNECTION_PRINCIPAL = "corp\\serviceaccount";
	private static final String CONNECTION_CREDENTIALS = "<connection-password>";

	private static final String SN_PROPERTY = "sn";
	private static final String CN_PROPERTY = "cn";
	private static final String MAIL_PROPERTY = "mail";
	private static final String GIVEN_NAME_PROPERTY = "givenName";

	private String authType = "simple";
	private String providerURL = "ldap://dc1.example:389";

	public UserDto login(String loginName, String password) {
		DirContext ctx = null;

		try {
			Hashtable env = setDefaultEnv();
			ctx = new InitialDirContext(env);
			String[] DEFAULT_ATTR = { CN_PROPERTY, SN_PROPERTY, GIVEN_NAME_PROPERTY, MAIL_PROPERTY };

			// Create the search controls
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			constraints.setReturningAttributes(DEFAULT_ATTR);

			// Specify the search filter to match
			String filter = "(" + USER_PRINCIPAL_NAME + "=" + escapeFilterValue(loginName) + BASE_PRICIPAL + USER_BASE_PRINCIPAL_SEPARATOR + ")";

			System.err.println("Base-context <" + USER_BASE + "> filter <" + filter + ">");

			// Search for objects using the filter
			NamingEnumeration results = ctx.search(USER_BASE, filter, constraints);

			if (results.hasMoreElements()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				return populateUserFromAttribures(attrs, loginName);
			} else {
				return null;
			}

		} catch (NamingException e) {
			System.err.println("Problem getting attribute:" + e);
			return null;
		} finally {
			if (null != ctx) {
				try {
					ctx.close();
				} catch (NamingException ex) {
					System.err.println("Closing problem getting attribute:" + ex);
				}
			}
		}
	}

	// Escapes the LDAP filter special characters (RFC 4515) in a value
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\u0000') {
				sb.append(String.format("\\%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private UserDto populateUserFromAttribures(Attributes attrs, String loginName) {
		UserDto user = null;
		if (null != attrs) {

			for (Enumeration en = attrs.getAll(); en.hasMoreElements();) {
				Object attr = en.nextElement();
				System.err.println("Attribute " + attr);
			}

			user = new UserDto();
			user.setName(loginName);

			// attribute toString() is "<id>: <value>", so the id prefix is cut off
			if (null != attrs.get(SN_PROPERTY)) {
				String lastName = attrs.get(SN_PROPERTY).toString();
				user.setLastName(lastName.substring(4));
			}

			if (null != attrs.get(MAIL_PROPERTY)) {
				String mail = attrs.get(MAIL_PROPERTY).toString();
				user.setEmail(mail.substring(6));
			}

			if (null != attrs.get(GIVEN_NAME_PROPERTY)) {
				String firstName = attrs.get(GIVEN_NAME_PROPERTY).toString();
				user.setFirstName(firstName.substring(11));
			}
		}

		return user;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	private Hashtable setDefaultEnv() {
		Hashtable env = new Hashtable();
		if (CONNECTION_PRINCIPAL != null && CONNECTION_PRINCIPAL.length() != 0) {
			env.put(Context.SECURITY_PRINCIPAL, CONNECTION_PRINCIPAL);
			env.put(Context.SECURITY_CREDENTIALS, CONNECTION_CREDENTIALS);
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, providerURL);
		return env;
	}
}
