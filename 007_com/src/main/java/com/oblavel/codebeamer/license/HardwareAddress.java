/*
 * Lists the MAC addresses that identify this host, in a stable order. getAvailableAddresses
 * returns the configured CB_MAC_ADDRESS value if one is set. Otherwise it walks the platform's
 * network interfaces and drops loopback, virtual, point-to-point, container-bridge and one kind of
 * virtual Wi-Fi adapter. It formats each remaining address with byteToHexString and wraps it in a
 * NetworkCard. A TreeSet then applies NetworkCard's ordering: wireless first, then by trailing
 * digit, then by name. main logs the resulting list with the local host name.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.utils.EnvironmentUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HardwareAddress {

	private static final Logger logger = Logger.getLogger(HardwareAddress.class);

    private static final Pattern wlanPattern = Pattern.compile("Wireless|wlan|Drahtlos", Pattern.CASE_INSENSITIVE);
    /**
     * The whole name must start with "e" and end in a digit; because ".+" is greedy, group 1
     * captures only the last digit, so "eth12" yields 2.
     */
    private static final Pattern ethPattern = Pattern.compile("^e.+([0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Full match, so the name must start with "docker" and end in a digit, e.g. "docker0".
     */
    private static final Pattern dockerPattern = Pattern.compile("^docker.*([0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matched against the display name's start; adapters whose display name begins this way are
     * dropped during detection.
     */
    private static final Pattern microsoftWifiDirectVirtualPattern = Pattern.compile("^Microsoft Wi-Fi Direct Virtual Adapter.*", Pattern.CASE_INSENSITIVE);
    // MAC address prefixes of virtual machine network adapters
    private static final Pattern vmPattern = Pattern.compile("^((00:50:56)|(00:0C:29)|(00:05:69)|(00:03:FF)|(00:1C:42)|(00:0F:4B)|(00:16:3E)|(08:00:27)):.*", Pattern.CASE_INSENSITIVE);

    /**
     * Sort key for one accepted interface; its compareTo sets the order of the returned addresses
     * and, inside a TreeSet, also decides which cards count as duplicates.
     */
    static class NetworkCard implements Comparable<NetworkCard> {
        String name;
        String displayName;
        String hardwareAddress;

        boolean isEthCard = false;
        int ethCardNumber = 0;
        boolean isWlanCard = false;

        NetworkCard(String name, String displayName, String hardwareAddress) {
            // Null names become "" so compareTo can compare names and display names without null
            // checks.
            this.name = (name == null ? "" : name);
            this.displayName = (displayName == null ? "" : displayName);
            this.hardwareAddress = hardwareAddress;

            Matcher m = ethPattern.matcher(name);
            isEthCard = m.matches();
            if (isEthCard) {
                try {
                    ethCardNumber = Integer.parseInt(m.group(1));
                } catch (NumberFormatException ex) {
                }
            }
            // Wireless detection looks at both names, so an adapter flagged only by its display
            // name still counts as wireless.
            isWlanCard = isWlanName(this.name, this.displayName);
        }

        @Override
        public String toString() {
            String str = name + ';' + displayName + ';' + hardwareAddress;
            return str;
        }

        /**
         * Wireless cards sort before all others. Two cards of the same Ethernet kind are next
         * ordered by ethCardNumber, e.g. "eth0" before "eth1"; non-Ethernet cards all keep 0 and
         * tie there. Name, then display name, both ignoring case, decide the rest. A full tie
         * returns 0, so a TreeSet keeps only the first such card.
         */
        public int compareTo(NetworkCard nc) {
            if (this == nc) {
                return 0;
            }
            if (this.isWlanCard != nc.isWlanCard) {
                return (this.isWlanCard) ? -1 : 1;
            }

            if (this.isEthCard == nc.isEthCard) {
                int c = this.ethCardNumber - nc.ethCardNumber;
                if (c != 0) {
                    return c;
                }
            }

            int cmp = this.name.compareToIgnoreCase(nc.name);
            if (cmp == 0) {
                cmp = this.displayName.compareToIgnoreCase(nc.displayName);
            }
            return cmp;
        }
    }

    protected static List<String> getAvailableAddresses() {
    	// A configured CB_MAC_ADDRESS replaces detection entirely and is returned as a one-element
    	// list, unformatted and unchecked.
    	if (EnvironmentUtils.hasConfiguration("CB_MAC_ADDRESS")) {
    		return Arrays.asList(EnvironmentUtils.getConfiguration("CB_MAC_ADDRESS"));
    	} else {
	        Set<NetworkCard> networkCards = new TreeSet<NetworkCard>();
	        try {
	            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
	            if (nets != null) {
	                for (NetworkInterface netint : Collections.list(nets)) {
	                    // A failure reading one interface is logged and only that interface is
	                    // skipped; the loop carries on with the rest.
	                    try {
	                        boolean isLoopback = netint.isLoopback();
	                        boolean isVirtual = netint.isVirtual();
	                        boolean isPointToPoint = netint.isPointToPoint();
	                        boolean isDocker = dockerPattern.matcher(netint.getName()).matches();
	                        boolean isMicrosoftVirtualAdapter = microsoftWifiDirectVirtualPattern.matcher(netint.getDisplayName()).matches();
	                        byte[] mac = netint.getHardwareAddress();
	                        // hexCode is "" for a missing or rejected address; the filter below
	                        // keeps only strings longer than 8 characters, i.e. at least four
	                        // bytes ("aa:bb:cc" is exactly 8), so a 6-byte MAC (17 characters)
	                        // passes.
	                        String hexCode = byteToHexString(mac);
	                        // Create filters to ensure we're getting the correct MAC address only
	                        if (!isPointToPoint
	                                && !isDocker
	                                && !isMicrosoftVirtualAdapter
	                                && !isLoopback
	                                && !isVirtual
	                                && hexCode.length() > 8) {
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

	        // On macOS (os.name starting with "MAC" in any case), cards not named like Ethernet
	        // are moved behind the Ethernet ones, each group keeping its sorted order; elsewhere
	        // the TreeSet order is returned unchanged.
	        boolean isMacOs = System.getProperty("os.name").toUpperCase().startsWith("MAC");
	        List<String> macAddresses = new ArrayList<String>();
	        List<String> nonEthCardMacAddresses = new ArrayList<String>();
	        for (NetworkCard nc : networkCards) {
	            if (isMacOs && !nc.isEthCard) {
	                nonEthCardMacAddresses.add(nc.hardwareAddress);
	            } else {
	                // add this mac address
	                macAddresses.add(nc.hardwareAddress);
	            }
	        }
	        // append the non-ethernet mac addresses to the end of the list
	        macAddresses.addAll(nonEthCardMacAddresses);

	        return macAddresses;
    	}
    }

    protected static boolean isWlanName(String name, String displayName) {
        // Uses find() rather than matches(), so the keyword may appear anywhere,
        // case-insensitively, e.g. "wlan0" or "My Wireless Adapter"; a null name is treated as "".
        Matcher m = wlanPattern.matcher(name == null ? "" : name);
        boolean isWlan = m.find();
        if (!isWlan) {
            m = wlanPattern.matcher(displayName == null ? "" : displayName);
            isWlan = m.find();
        }
        return isWlan;
    }

    /**
     * Full match on the first three colon-separated octets against the listed prefixes, ignoring
     * case, so it expects the colon format produced by byteToHexString.
     */
    protected static boolean isVmMacAddress(String address) {
        return vmPattern.matcher(address).matches();
    }

    /**
     * Joins bytes as lowercase two-digit hex separated by ':', e.g.
     * {0x00,0x1A,0x2B,0x3C,0x4D,0x5E} gives "00:1a:2b:3c:4d:5e"; null or empty input gives "".
     */
    protected static String byteToHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        if (bytes != null) {
            // addresses with leading zero bytes need at least 3 remaining bytes
            int numberOfLeadingZeros = 0;
            while (numberOfLeadingZeros < bytes.length && bytes[numberOfLeadingZeros] == 0) {
                ++numberOfLeadingZeros;
            }
            // Bytes are printed only if none are leading zeros or at least three follow them; 8
            // bytes with 7 leading zeros leave 1 and yield "", and an all-zero array also yields
            // "".
            if (numberOfLeadingZeros == 0 || (bytes.length - numberOfLeadingZeros) > 2) {
            	for (int i = 0; i < bytes.length; i++) {
                    if (buf.length() != 0) {
                        buf.append(':');
                    }
                    // %02x prints a byte as its unsigned value, so (byte)0xE0 becomes "e0".
                    String code = String.format("%02x", bytes[i]);
                    buf.append(code);
                }
            }
        }
        return buf.toString();
    }
    
    /**
     * Logs all available hardware addresses together with the local host name.
     * 
     * @param args not used
     */
    public static void main(String[] args) {
    	// Stays "unknown" when the local host cannot be resolved; the addresses are still logged.
    	String hostName = "unknown";
    	try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			hostName = inetAddress.getHostName();
		} catch (UnknownHostException e) {
			// ignore
		}
    	
        for (String address : HardwareAddress.getAvailableAddresses()) {
        	logger.info(hostName + " hardware address <" + address + ">");
        }
    }
}
