/*
 * Exposes an LDAP realm configurator's server, user mapping, realm and cache to a form, and turns
 * the server's URL array into one editable text and back. Reading joins the URLs with a comma and
 * a new line. Writing splits on new lines or commas, trims, drops blanks and duplicates, and
 * stores the result on the server. A blank test user is kept alongside.
 */
package com.oblavel.codebeamer.controller.form;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.ldap.UserMapping;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.CachingRealm;
import com.oblavel.codebeamer.security.realm.LdapRealm;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.support.LdapContextSource;

public class LdapConfigurationForm {


	private LdapRealmConfigurator config;

	private UserDto testUser;
	

	public LdapConfigurationForm(LdapRealmConfigurator config) {
		this.config = config;

		testUser = new UserDto();
	}

	public LdapContextSource getServer() {
		return config.getServer();
	}	
	
	/**
	 * Server URLs separated with new lines or commas.
	 */
	public String getServerUrls() {
		LdapContextSource server = getServer();
		if (server == null
				|| server.getUrls() == null
				|| server.getUrls().length == 0) {
			// Null, not an empty string, when there is no server or it has no URLs.
			return null;
		} else {
			return Joiner.on(",\n").join(server.getUrls());
		}
	}
	
	public void setServerUrls(String urls) {
		LdapContextSource server = getServer();
		// Without a server the posted text is discarded. A null or blank text stores an empty
		// array.
		if (server == null) {
			return;
		}
			
		List<String> urlList = splitUrls(urls);		
		server.setUrls(urlList.toArray(new String[urlList.size()]));
	}

	/**
	 * Matches LF, CRLF or a comma, so "a,\r\nb" splits into "a", "" and "b", and the blank middle
	 * part is dropped below.
	 */
	private static final Pattern URL_SPLITTER = Pattern.compile("\r?\n|\\,");
	/**
	 * Splits a possible list of LDAP URLs. URLs are separated with new line or comma. Blank entries and
	 * duplicates are dropped.
	 * 
	 * @param urls  A set of raw URLs.
	 * @return the list of trimmed, distinct URLs
	 */
	public static List<String> splitUrls(String urls) {
		List<String> urlList = new ArrayList<>();
		if (urls != null) {
			Iterable<String> splitter = Splitter.on(URL_SPLITTER).split(urls);
			for (String url : splitter) {
				url = StringUtils.trimToNull(url);
				if (url == null || urlList.contains(url))
					continue;

				urlList.add(url);
			}
		}
		return urlList;
	}
	
	public UserMapping getMapping() {
		return config.getMapping();
	}	
	
	public LdapRealm getRealm() {
		return config.getRealm();
	}

	public CachingRealm getCache() {
		return config.getCache();
	}

	public UserDto getTestUser() {
		return testUser;
	}
	
	public LdapRealmConfigurator getConfig() {
		return config;
	}

}
