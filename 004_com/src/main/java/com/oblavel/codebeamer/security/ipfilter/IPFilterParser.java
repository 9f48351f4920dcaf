package com.oblavel.codebeamer.security.ipfilter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class IPFilterParser {

	private static final Logger logger = Logger.getLogger(IPFilterParser.class);

	private String[] lines;
	/**
	 * Zero-based index of the line being parsed; messages report lineno+1 as the human line
	 * number.
	 */
	int lineno = 0;

    /**
     * Handed to every PartialDomainNameDirective built here, so replacing it affects only filters
     * parsed afterwards.
     */
    private IDNSResolver dnsResolver = new DefaultDNSResolver();

	public IIPFilter parse(String configuration) throws IPFilterParseExcepton {
        // parse the configuration.
		AllowDenyIPFilter ipFilter = new AllowDenyIPFilter();
		// Null or empty text yields a filter with no directives and its default order.
		if (StringUtils.isEmpty(configuration)) {
			return ipFilter;
		}

		lines = configuration.split("\n");
		// Reset is needed because the field keeps its value from a previous parse call.
		lineno = 0;
		// if order is present then parse the first word.
		parseOrder(ipFilter);

		parseAllowDenyDirectives(ipFilter);

		return ipFilter;
	}

	/**
	 * Parse the Allow/Deny directives.
	 * @param ipFilter the filter to add the directives to
	 * @throws IPFilterParseExcepton
	 */
	private void parseAllowDenyDirectives(AllowDenyIPFilter ipFilter) throws IPFilterParseExcepton {
		// Starts at the lineno left by parseOrder, so a recognised Order line is skipped instead
		// of failing as an invalid directive.
		for (; lineno < lines.length; lineno++) {
			String line = lines[lineno];
			// A '#' counts as a comment only after leading whitespace; an Order line anywhere but
			// the first line falls through to the invalid-directive error below.
			if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
				// skip empty and comment lines
				continue;
			}
			String[] words = StringUtils.split(line);
			// A bare "Allow" fails here, while "Allow from" with nothing after it passes and adds
			// no filter.
			if (words.length < 2) {
				throw new IPFilterParseExcepton("Invalid directive at line #" + (lineno+1) + " <" + line + ">");
			}
			if (words[0].equalsIgnoreCase("Allow") && words[1].equalsIgnoreCase("from")) {
				parseDirective(ipFilter, true, words);
			} else if (words[0].equalsIgnoreCase("Deny") && words[1].equalsIgnoreCase("from")) {
				parseDirective(ipFilter, false, words);
			} else {
				throw new IPFilterParseExcepton("Invalid directive at line #" + (lineno+1) + " <" + line + ">");
			}
		}
	}

	/**
	 * <pre>
	 * The syntax:
     *      deny from 192.168.1.1
     *      allow from 1.1.1.0/255.255.255.0 # allow the entire 1.1.1.0 block
     *      deny from 1.1.1.0/24 # same network as above
     *      allow from 5.6.7.8
     *      allow from home.example.com
     *      allow from .example.org
     *      allow from 16.34.10.45/255.255.128.0 # allow the entire 16.34.0.0-16.34.127.255 block
     *      deny from 16.34.10.45/16 # same network as above
     *      allow from fc00::/7 # all private addresses on IPV6
     *      allow from fc00:1.2.3.4/7 # an IPV6 address and a netmask
     *      allow from fe80::/64 # all link-local addresses on IPV6
     *      allow from fe80:1.2.3.4/64 # an IPV6 address and a netmask
     *      allow from ::1 # the local host on IPV6
     *      allow from ::1/128 # dto.
     * </pre>
	 */
	private static final Pattern IPAddressPattern = Pattern.compile("(\\d|\\.)*");
	private void parseDirective(AllowDenyIPFilter ipFilter, boolean allow, String[] words) throws IPFilterParseExcepton {
		// allow/deny from <word-i> <word-i+1> ..."
		// Example:
		//  Allow from .example.org
		final int length = words.length;
		for (int i = 2; i < length; i++) {
			String word = words[i];
			if (word.startsWith("#")) {
				// rest of the line is a comment
				break;
			}
			IIPFilter filter = null;
			if (word.indexOf("/") != -1) {
				filter = parseNetworkNetmaskPair(word);
			} else if (IPAddressPattern.matcher(word).matches() || word.indexOf(":") != -1) {
				// ipv4, ipv6, else domain name.
				// full ip address, or partial address.
				filter = parseFullOrPartialIpAddress(word);
			} else {
				// Anything else, such as "home.example.com" or ".example.org", is matched by name.
				filter = parseDomainName(word);
			}

			if (filter != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsed '" + word + "' word to " + filter + " filter.");
                }
		        if (allow) {
		        	ipFilter.addAllowDirective(filter);
		        } else {
		        	ipFilter.addDenyDirective(filter);
		        }
			}
		}
	}

	/**
	 * Parsed as a PartialDomainNameDirective...
	 * @param word
	 * @return
	 */
	private IIPFilter parseDomainName(String word) {
		PartialDomainNameDirective filter = new PartialDomainNameDirective(word);
		filter.setDnsResolver(dnsResolver);
		return filter;
	}

	/**
	 * Parsed as IPAddressFilter or PartialIPAddressFilter
	 * @param word
	 * @return
	 */
	private IIPFilter parseFullOrPartialIpAddress(String word) {
		InetAddress netAddr = null;
		try {
			netAddr = InetAddress.getByName(word);
		} catch (UnknownHostException ex) {
			logger.debug("Can not parse as full ip address: <" + word + ">, using as partial ip address.", ex);
		}
		if (netAddr != null && (netAddr.getHostAddress().equalsIgnoreCase(word) || word.indexOf(':') != -1)) {
			// this is a full ip-address.
			return new IPAddressFilter(netAddr);
		} else {
			// Also reached when getByName threw, so the raw word is kept as a prefix pattern.
			return new PartialIPAddressFilter(word);
		}
	}

	/**
	 * Parse a network/netmask pair.
	 * Examples:
     * 1.1.1.0/255.255.255.0 # allow the entire 1.1.1.0 block
     * 16.34.10.45/255.255.128.0 # allow the entire 16.34.0.0-16.34.127.255 block
     * fc00::/7 # all private addresses on IPV6 nwtowrk
     * fc00:1.2.3.4/7 # an IPV6 address and a netmask
     * fe80::/64 # all link-local addresses on IPV6
     * fe80:1.2.3.4/64 # an IPV6 address and a netmask
     * ::1/128 # the local host on IPV6
     *
	 * @param word
	 * @return
	 * @throws IPFilterParseExcepton
	 */
	private IIPFilter parseNetworkNetmaskPair(String word) throws IPFilterParseExcepton {
		logger.debug("Parsing network/netmask pair:" + word);
		// "a/b/c" gives three parts and "a/" gives one (split drops the trailing empty string), so
		// both are rejected.
		String[] parts = word.split("/");
		if (parts.length != 2) {
			throw new IPFilterParseExcepton("Network/netmask pair at line #" + (lineno+1) + " has invalid format <" + word + ">");
		}
		String network = parts[0];
		String netmask = parts[1];
		InetAddress networkAddr = null;
		try {
			// A host name in the network part is resolved through DNS here, not through
			// dnsResolver.
			networkAddr = InetAddress.getByName(network);
		} catch (UnknownHostException ex) {
			throw new IPFilterParseExcepton(String.format("Invalid network/netmask pair at line #%d, the network part '%s' is not valid in <%s>", lineno+1, network, word));
		}

		try {
			// A numeric suffix such as "/24" is taken as a prefix length; any exception, including
			// one from the NetworkNetmaskFilter constructor, falls through to reading the suffix
			// as an address mask.
			int cidr = Integer.parseInt(netmask.trim());
			return new NetworkNetmaskFilter(networkAddr, cidr);
		} catch (Exception ex) {
			logger.debug("It is not a Network/nnn CIDR specification", ex);
		}

		InetAddress netmaskAddr = null;
		try {
			netmaskAddr = InetAddress.getByName(netmask);
		} catch (UnknownHostException ex) {
			throw new IPFilterParseExcepton(String.format("Invalid network/netmask pair at line #%d, the netmask part '%s' is not valid in <%s>", lineno+1, netmask, word));
		}
		return  new NetworkNetmaskFilter(networkAddr, netmaskAddr);
	}

	/**
	 * Parses order directive if exists in the lines array and on line position 0.
	 * increments 'lineno' on parse success.
	 * @param ipFilter the filter to set the order-ness
	 * @throws IPFilterParseExcepton if an 'Order' directive is present, and it is not parseable.
	 */
	private void parseOrder(AllowDenyIPFilter ipFilter) throws IPFilterParseExcepton {
		if (lines.length <= 0) {
			return;
		}
		String firstline = lines[0];
		String[] words = StringUtils.split(firstline);
        // if order is present then parse from deny/allow.
		if (words.length > 0 && words[0].equalsIgnoreCase("Order")) {
			if (words[1].equalsIgnoreCase("Deny,Allow")) {
				logger.debug("Order directive parsed as Deny,Allow");
				// false selects Deny,Allow; true below selects Allow,Deny.
				ipFilter.setOrderAllowDeny(false);
				// Moves lineno to 1 so the directive loop starts after the Order line.
				lineno++;
			} else if (words[1].equalsIgnoreCase("Allow,Deny")) {
				logger.debug("Order directive parsed as Allow,Deny");
				ipFilter.setOrderAllowDeny(true);
				lineno++;
			} else {
				throw new IPFilterParseExcepton(String.format("Invalid Order directive at line #%d: <%s>, only 'Order Allow,Deny' or 'Order Deny,Allow' is accepted.", (lineno+1), firstline));
			}
			// the order statement in line 0 is handled --> lineno = 1
		}
	}

	@Override
	public String toString() {
		// Reflection includes the lines array and lineno from the last parse.
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Implementation specific of hostname resolving. Default (no injected impelementation): it uses java.net APIs.
	 * @param dnsResolver
	 */
	public void setDnsResolver(IDNSResolver dnsResolver) {
		this.dnsResolver = dnsResolver;
	}
}
