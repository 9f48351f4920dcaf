package com.oblavel.codebeamer.license;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the MAC address from the network configuration output on Windows.
 */
class MacAddressWindowsParser implements MacAddressParser {
	/**
	 * Labels of network adapter sections, tried in this order; the first label whose section holds
	 * an address wins, so earlier entries take priority.
	 */
	private static final String[] internationalPatterns= {
		"Drahtlos",// de
		"LAN-Verbindung", // de
		"Wireless", // en
		"Local Area", // en
		"Ethernet", 
		};
	/**
	 * Matches six or more hex pairs joined by '-', e.g. "00-1A-2B-3C-4D-5E"; case is ignored so
	 * lower-case output also matches.
	 */
	private static final Pattern pattern= Pattern.compile("(([0-9A-F][0-9A-F]-){5,}[0-9A-F][0-9A-F])", Pattern.CASE_INSENSITIVE);
	private	String	macAdddres;
	/**
	 * @return the MAC address in upper case with ':' separators, or null
	 */
	@Override
	public String getMacAddress() {
		// Converts e.g. "00-1a-2b-3c-4d-5e" to "00:1A:2B:3C:4D:5E".
		return macAdddres==null ? null : macAdddres.replace('-', ':').toUpperCase();
	}
	
	/**
	 * @param	content
	 */
	protected MacAddressWindowsParser(String content) {
		// A null content makes the indexOf below throw a NullPointerException, so callers must
		// pass the command output.
		String lowerCaseContent= content==null ? null : content.toLowerCase();
		for (int i=0, len= internationalPatterns.length; macAdddres==null && i<len; i++) {
			int idx= lowerCaseContent.indexOf(internationalPatterns[i].toLowerCase());
			// A label found at position 0 is skipped and left to the whole-content search below.
			if (idx>0) {
				// Searching from the label onward picks the first address at or after that adapter
				// section.
				String cnt= content.substring(idx);
				Matcher matcher= pattern.matcher(cnt);
				if (matcher.find()) {
					macAdddres= matcher.group(1);
				}
			}
		}
		// Fallback: when no known label precedes an address, take the first address anywhere in
		// the output.
		if (macAdddres==null) {
			Matcher matcher= pattern.matcher(content);
			if (matcher.find()) {
				macAdddres= matcher.group(1);
			}
		}
	}
}
