package com.oblavel.codebeamer.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility that checks the list of MAC addresses.
 *
 */
public class HardwareAddress {
	
    private static final Logger logger = Logger.getLogger(HardwareAddress.class);
	
    private static final Pattern wlanPattern = Pattern.compile("Wireless|wlan|Drahtlos", Pattern.CASE_INSENSITIVE);
    
    /**
     * Group 1 captures the trailing digits of names starting with "e". For example "en0" gives
     * card number 0.
     */
    private static final Pattern ethPattern = Pattern.compile("^e.+([0-9]+)", Pattern.CASE_INSENSITIVE);
	
    /**
     * Matches interface names starting with "docker" and ending in a digit, such as "docker0".
     */
    private static final Pattern dockerPattern = Pattern.compile("^docker.*([0-9]+)", Pattern.CASE_INSENSITIVE);
	
    // Microsoft Wi-Fi Direct virtual adapters are not treated as real network cards
    private static final Pattern microsoftWifiDirectVirtualPattern = Pattern.compile("^Microsoft Wi-Fi Direct Virtual Adapter.*", Pattern.CASE_INSENSITIVE);
	
    // known virtual machine vendor prefixes of MAC addresses, e.g. 00:50:56:C3:00:01
    private static final Pattern vmPattern = Pattern.compile("^((00:50:56)|(00:0C:29)|(00:05:69)|(00:03:FF)|(00:1C:42)|(00:0F:4B)|(00:16:3E)|(08:00:27)):.*", Pattern.CASE_INSENSITIVE);	
	
	/**
	 * Cards are kept in a TreeSet, so compareTo decides both the order and which cards count as
	 * duplicates. Of two cards that compare as 0, only the first one added is kept.
	 */
	static class NetworkCard implements Comparable<NetworkCard> {
		String name;
		String displayName;
		String hardwareAddress;
		
		boolean isEthCard = false;
		int ethCardNumber = 0;
		boolean isWlanCard = false;
		
		NetworkCard(String name, String displayName, String hardwareAddress) {
			this.name = name == null ? "" : name;
			this.displayName = displayName == null ? "" : displayName;
			this.hardwareAddress = hardwareAddress;
			
			Matcher m = ethPattern.matcher(name);
			isEthCard = m.matches();
			
			if (isEthCard) {
				try {
					// If the digits cannot be parsed, ethCardNumber stays 0.
					ethCardNumber = Integer.parseInt(m.group(1));
				} catch (NumberFormatException ex) {
				}
			}
			
			isWlanCard = isWlanName(this.name, this.displayName);
		}
		
		@Override
		public String toString() {
			String str = name + ';' + displayName + ';' + hardwareAddress;
			return str;
		}

		/**
		 * Network cards are ordered
		 * <ul>
		 * <li> wlan cards before non wlan cards </li>
		 * <li> among eth cards or among non eth cards by increasing card number </li>
		 * <li> then by name/display name, ignoring case </li>
		 * </ul>
		 */
		@Override
		public int compareTo(NetworkCard nc) {
			if (this == nc) {
				return 0;
			} else
			if (isWlanCard != nc.isWlanCard) {
				return isWlanCard ? -1 : 1;
			} else
			if (isEthCard == nc.isEthCard) {
				// define order only for eth cards or only for non eth cards
				int c = ethCardNumber-nc.ethCardNumber;
				if (c != 0)
					return c;
			}

			// Name and display name break ties. Two cards with equal names and display names
			// (ignoring case) collapse into one set entry.
			int cmp = name.compareToIgnoreCase(nc.name);
			if (cmp == 0)
				cmp = displayName.compareToIgnoreCase(nc.displayName);
			return cmp;
		}
	}

	/**
	 * Returns the list of known hardware addresses in the order of their network cards,
	 * skipping loopback, virtual, point-to-point, docker and Wi-Fi Direct virtual adapters.
	 * On Mac the addresses of non eth cards are moved to the end of the list.
	 */
	protected static List<String> getAvailableAddresses() {
		// Sorted by NetworkCard.compareTo, so the returned order does not depend on the order in
		// which the system lists its interfaces.
		Set<NetworkCard> networkCards = new TreeSet<>();
		
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			if (nets != null) {
				for (NetworkInterface netint: Collections.list(nets)) {
					// Errors are caught per interface, so one failing interface does not drop the
					// others.
					try {
						boolean isLoopback = netint.isLoopback(); // e.g. lo0, lo
						boolean isVirtual = netint.isVirtual();
						boolean isPointToPoint = netint.isPointToPoint(); // e.g. utun0, utun1, utun2
						boolean isDocker = dockerPattern.matcher(netint.getName()).matches();
						boolean isMicrosoftVirtualAdapter = microsoftWifiDirectVirtualPattern.matcher(netint.getDisplayName()).matches();
						byte[] mac = netint.getHardwareAddress();

						String hexCode = byteToHexString(mac);
						
						// A length over 8 means at least 4 formatted bytes ("aa:bb:cc" is exactly
						// 8 characters). This also drops the empty string that byteToHexString
						// returns for null or skipped addresses.
						if (!isPointToPoint && !isDocker && !isMicrosoftVirtualAdapter && !isLoopback && !isVirtual && hexCode.length() > 8) {
							networkCards.add(new NetworkCard(netint.getName(), netint.getDisplayName(), hexCode));
						}
					} catch (Exception ex) {
						logger.warn(ex.toString(), ex);
					}
				}
			}
		} catch (SocketException ex) {
			logger.warn(ex.toString(), ex);
		}
		
        // Only the MAC ordering below depends on the OS name.
        boolean isMacOs = System.getProperty("os.name").toUpperCase().startsWith("MAC"); 

		List<String> macAddresses = new ArrayList<>();
		List<String> nonEthCardMacAddresses = new ArrayList<>();
		
		for (NetworkCard nc: networkCards) {
			// on Mac the addresses of non eth cards are put at the end of the list
			
			if (isMacOs && !nc.isEthCard) {
				nonEthCardMacAddresses.add(nc.hardwareAddress);
			} else {
				macAddresses.add(nc.hardwareAddress);
			}
		}
		
		// Non-eth addresses are appended after all others and keep their sorted order.
		macAddresses.addAll(nonEthCardMacAddresses);
		
		return macAddresses;
	}
	
	/**
	 * Returns true if name or displayName corresponds to a wi-fi name
	 */
	protected static boolean isWlanName(String name, String displayName) {
		// find() matches the pattern anywhere in the text, and null is treated as empty. A match
		// in either the name or the display name is enough.
		Matcher m = wlanPattern.matcher(name == null ? "" : name);
		boolean isWlan = m.find();
		
		if (!isWlan) {
			m = wlanPattern.matcher(displayName == null ? "" : displayName);
			isWlan = m.find();
		}
		
		return isWlan;
	}
	
	/**
	 * Returns true if the address is set for a virtual machine
	 */
	protected static boolean isVmMacAddress(String address) {
		// The pattern is case-insensitive, so both lower-case output of byteToHexString and
		// upper-case input match.
		return vmPattern.matcher(address).matches();
	}
	
	/**
	 * Converts a byte array into human readable hexa representation
	 */
	protected static String byteToHexString(byte[] b) {
        StringBuilder buf = new StringBuilder();

        if (b != null) {
        	// find the number of leading zeros in the address
        	int numberOfLeadingZeros = 0;
        	
        	// When loop ends, this holds the count of leading zero bytes; an all-zero array gives
        	// b.length.
        	for (; numberOfLeadingZeros<b.length; ++numberOfLeadingZeros) {
        		if (b[numberOfLeadingZeros] != 0) {
        			break;
        		}
        	}
        	
        	// if no leading zero is found or more than 2 bytes follow the leading zeros
        	// then process the address otherwise skip it
        	if (numberOfLeadingZeros == 0 || (b.length - numberOfLeadingZeros) > 2) {
	            for (int i=0; i<b.length; ++i) {
	                if (buf.length() != 0) {
	                	buf.append(':');
	                }
	    
	                // Formats as two lower-case hex digits; a negative byte such as -1 prints as
	                // "ff".
	                String code = String.format("%02x", b[i]);			
	                buf.append(code);
	            }        		
        	}
        }

        return buf.toString();
    }
    
    /**
     * Logs the available hardware addresses of this host
     */
    public static void main(String[] args) {
        // Kept as the label when the local host name cannot be resolved.
        String hostName = "unknown";

        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostName = inetAddress.getHostName();
        } catch (UnknownHostException e) {
        }

        for (String address: getAvailableAddresses()) {
            logger.info(hostName + " hardware address <" + address + ">");
        }
    }
}
