/*
 * Parses a Perforce connection string of the form protocol:host:port:path into host, port,
 * protocol and depot path, filling in port 1666 and the SSL transport when those parts are
 * missing, and renders it back in the same form. Bad port or protocol values are recorded in a
 * Spring Errors object: the one-argument constructor turns them into a MalformedURLException,
 * while the two-argument one leaves them for the caller. Depot paths are stored without the
 * leading // and the prefix is put back only when the string is rendered.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.MapBindingResult;

public class PerforceScmProviderRepository extends ScmProviderRepositoryWithHost implements P4Constants {

	private static final Logger logger = Logger.getLogger(PerforceScmProviderRepository.class);

	/**
	 * Used whenever no numeric port part is found in the URL.
	 */
	public static final int DEFAULT_PORT = 1666;

	/**
	 * Kept when the URL has only a host; any other URL must name its protocol explicitly.
	 */
	public static final AbstractScmProvider.TransportType DEFAULT_PROTOCOL = AbstractScmProvider.TransportType.PERFORCE_SSL;

	public PerforceScmProviderRepository(String url) throws MalformedURLException {
		MapBindingResult errors = new MapBindingResult(new HashMap(), "repository");

		parseUrl(url, errors);

		if (errors.hasErrors()) {
			// Port and protocol problems collected during parsing become the exception message.
			throw new MalformedURLException(errors.toString());
		}
	}

	public PerforceScmProviderRepository(String url, Errors errors) throws MalformedURLException {
		parseUrl(url, errors);
	}

	private void parseUrl(String url, Errors errors)
		throws MalformedURLException {
		// A null Errors gets a throwaway collector, so with the two-argument constructor any
		// problems found are dropped.
		if (errors == null) {
			errors = new MapBindingResult(new HashMap(), "repository");
		}

		List<String> parts = new ArrayList<>(Arrays.asList(StringUtils.split(url, ":")));

		// More than four parts is thrown at once rather than recorded in errors.
		if (parts.size() > 4) {
			throw new MalformedURLException("Invalid URL, should be in format <protocol>:<host>:<port>:<path> where each part is optional except host." + url);
		}

		int port = DEFAULT_PORT;
		String host = null;
		AbstractScmProvider.TransportType protocol = DEFAULT_PROTOCOL;
		String path = null;

		// if we have 4 elements - the last one is the path
		if (parts.size() == 4) {
			path = removeDepotPrefix(parts.remove(parts.size() - 1));
		} else {
			String lastPart = parts.get(parts.size() - 1);

			int pathStart = lastPart.indexOf(DEPOT_PREFIX);
			if (pathStart != -1) {
				path = lastPart.substring(pathStart + DEPOT_PREFIX.length());

				String remaining = lastPart.substring(0, pathStart);
				if (StringUtils.isBlank(remaining)) {
					parts.remove(parts.size() - 1);
				} else {
					parts.set(parts.size() - 1, remaining);
				}
			}
		}

		String maybePort = parts.get(parts.size() - 1);

		// A numeric last part becomes the port; otherwise an error is recorded only when three
		// parts remain, as in "ssl:host:abc", since with one or two parts the last is the host.
		int parsedPort = parsePort(maybePort);
		if (parsedPort != -1) {
			port = parsedPort;
			parts.remove(parts.size() - 1);
		} else if (parts.size() >= 3) {
			errors.rejectValue("repository", "scm.repository.perforce.error.invalid.port",
					new String[]{maybePort}, "Invalid port " + maybePort);
		}

		// One part is just the host; with two or three, the first is the protocol and the second
		// the host, e.g. "ssl:perforce" gives protocol ssl and host perforce.
		if (parts.size() == 1) {
			host = parts.get(0);
		} else if (parts.size() == 2) {
			host = parts.get(1);
			protocol = parseProtocol(parts.get(0), errors);
		} else {
			protocol = parseProtocol(parts.get(0), errors);
			host = parts.get(1);
		}

		setHost(host);
		setPort(port);
		setProtocol(protocol);
		setPath(path);

		// Credentials never come from the URL, so parsing clears any user and password.
		setUser(null);
		setPassword(null);
	}

	private AbstractScmProvider.TransportType parseProtocol(String protocol, Errors errors) {
		// The name is trimmed before lookup; an unknown name records an error and returns null,
		// which parseUrl then stores as the protocol.
		AbstractScmProvider.TransportType trans = AbstractScmProvider.TransportType.findByTypeName(StringUtils.trimToEmpty(protocol));
		if (trans == null) {
			errors.rejectValue("repository", "scm.repository.perforce.error.invalid.protocol", new String[]{protocol}, "Invalid protocol " + protocol);
		}
		return trans;
	}

	/**
	 * Any text that is not an integer, including null or blank, gives -1, which parseUrl reads as
	 * no port present.
	 */
	private int parsePort(String port) {
		try {
			return Integer.valueOf(StringUtils.trimToNull(port));
		} catch (Exception ex) {
			logger.debug(ex);
			return -1;
		}
	}

	/**
	 * Bypasses URL parsing and passes the values straight to the base class, so the path is stored
	 * exactly as given.
	 */
	public PerforceScmProviderRepository(String path, String protocol, String user, String password, String host, int port) {
		super(path, protocol, user, password, host, port);
	}

	/**
	 * Path config should be stored without leading depot path
	 */
	public void setDepotPath(String path) {
		// Stores the path unchanged, so callers must strip a leading // themselves, for instance
		// with removeDepotPrefix.
		setPath(path);
	}

	/**
	 * Path config should be stored without leading depot path
	 * @throws ScmException if the path is missing
	 */
	public String getDepotPath() throws ScmException {
		return getDepotPath(true);
	}

	/**
	 * Path config should be stored without leading depot path
	 * @throws ScmException if the path is required but missing
	 */
	public String getDepotPath(boolean required) throws ScmException {
		String path = getPath();

		// A blank path throws only when required; otherwise a null or blank path is returned as
		// is.
		if (required && StringUtils.isBlank(path)) {
			throw new ScmException("Missing Depot path");
		}

		return path;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(120);

		buf.append(String.format("%s:%s:%s", getProtocol().getTypeName(), getHost(), getPort()));
		if (getPath() != null) {
			String p = getPath();

			// add prefix
			p = addDepotPrefix(p);

			buf.append(":").append(p);
		}

		return buf.toString();
	}

	/**
	 * Adds // only when it is missing; null stays null.
	 */
	public static String addDepotPrefix(String p) {
		if (p != null && !p.startsWith(DEPOT_PREFIX)) {
			p = DEPOT_PREFIX + p;
		}
		return p;
	}

	/**
	 * Strips a single leading //, so "////x" becomes "//x"; null stays null.
	 */
	public static String removeDepotPrefix(String p) {
		if (p != null && p.startsWith(DEPOT_PREFIX)) {
			p = StringUtils.removeStart(p, DEPOT_PREFIX);
		}
		return p;
	}

	@Override
	public String getProvider() {
		// Reports the perforce repository type name as this repository's provider.
		return ScmRepositoryType.perforce.name();
	}
}
