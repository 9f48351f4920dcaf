package com.oblavel.codebeamer.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Minimal whois client over a plain TCP socket.
 */
public class Whois {

	private static final Logger log = Logger.getLogger(Whois.class);

	private static final String DEFAULT_SERVER = "whois.ripe.net";
	private static final int DEFAULT_PORT = 43;
	private static final String REFERRAL_SERVER = "ReferralServer";

	private String server = null;
	private int port = -1;

	/**
	 * A default Whois query tool based on the "ripe.net" server at port "43".
	 */
	public Whois() {
		this(null, -1);
	}

	/**
	 * Creates a new Whois query tool for the given server and the default port "43".
	 */
	public Whois(String server) {
		this(server, -1);
	}

	/**
	 * Creates a new Whois query tool for the given server and port.
	 */
	public Whois(String server, int port) {
		// A blank or null server name falls back to the default server.
		this.server = StringUtils.trimToNull(server);

		if (this.server == null) {
			this.server = DEFAULT_SERVER;
		}

		this.port = port;

		// Zero or a negative port falls back to port 43; URL.getPort() returns -1 when a referral
		// URL has no port.
		if (this.port <= 0) {
			this.port = DEFAULT_PORT;
		}
	}

	/**
	 * Queries the whois server for the given host, address or e-mail domain,
	 * following a whois referral server if one is returned.
	 *
	 * @param query host name, IP address or e-mail address
	 * @return the non-empty attributes of the answer, or null for an empty query
	 * @throws IOException if the whois server cannot be reached
	 */
	public Map<String, String> query(String query) throws IOException {
		String address = null;

		// A host name that resolves is replaced by its IP address. If it does not resolve, the
		// original text is kept and lookup errors are ignored.
		try {
			address = new String(InetAddress.getByName(query).getHostAddress());
			query = address;
		} catch (Throwable ex) {
			// Do nothing
		}

		log.debug("Query <" + query + ">");

		// For e-mail addresses only the domain after the last '@' is queried.
		if (StringUtils.indexOf(query, '@') != -1) {
			query = StringUtils.substringAfterLast(query, "@");
		}

		query = StringUtils.trimToNull(query);

		if (query == null) {
			return null;
		}

		Map<String, String> result = new LinkedMap();

		Socket s = new Socket(this.server, this.port);

		try {
			PrintStream out = new PrintStream(s.getOutputStream());

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

				try {
					// Write query to whois server
					out.println(query);

					String line;

					// Read result from whois server line per line
					while ((line = in.readLine()) != null) {
						if (log.isDebugEnabled()) {
							log.debug("Read: " + line);
						}

						// Comment shall not be put in the result buffer
						int off = line.indexOf(":");
						// Lines starting with '#' or '%' are comments. A line whose first ':' is
						// at position 0, or that has no ':', is skipped.
						if (off > 0 && !line.startsWith("#") && !line.startsWith("%")) {
							String name = line.substring(0, off).trim();
							String value = line.substring(off + 1).trim();
							if (value.length() > 0) {
								// Attributes are keyed by name, so a repeated name keeps the last
								// value. LinkedMap keeps the order in which names were first seen.
								result.put(name, value);
							}
						}
					}

					Map<String, String> referralResult = null;
					String referralServer = result.get(REFERRAL_SERVER);

					if (referralServer != null) {
						try {
							URL url = new URL(referralServer);

							if ("whois".equalsIgnoreCase(url.getProtocol())) {
								Whois whois = new Whois(url.getHost(), url.getPort());
								referralResult = whois.query(query);
							}
						} catch (IOException ex) {
							log.warn(ex.getMessage());
						}
					}

					if (referralResult != null) {
						result = referralResult;
					}
				} finally {
					in.close();
				}
			} finally {
				out.close();
			}
		} finally {
			s.close();
		}

		return result;
	}
}
