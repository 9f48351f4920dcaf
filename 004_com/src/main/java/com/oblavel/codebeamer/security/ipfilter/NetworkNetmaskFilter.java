/*
 * Allows addresses that lie in a network given as network plus netmask or network plus CIDR prefix
 * length. Both constructors end in init, which stores both as byte arrays of equal length (4 for
 * IPv4, 16 for IPv6). allows then compares the masked bytes.
 */
package com.oblavel.codebeamer.security.ipfilter;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class NetworkNetmaskFilter implements IIPFilter {

	private static final Logger logger = Logger.getLogger(NetworkNetmaskFilter.class);

	private InetAddress network;
	private InetAddress netmask;
	private byte[] networkbytes;
	private byte[] netmaskbytes;

	/**
	 * The prefix length becomes a 32- or 128-bit mask depending on whether the network is IPv4,
	 * and is then handled like an explicit netmask.
	 */
	public NetworkNetmaskFilter(InetAddress network, int cidr) throws UnknownHostException, IPFilterParseExcepton {
		int numbits = network instanceof Inet4Address ? 32 : 128;
		byte[] netmaskAsBytes = makeMask(cidr, numbits);
		InetAddress _netmask = InetAddress.getByAddress(netmaskAsBytes);
		init(network, _netmask);
	}

	public NetworkNetmaskFilter(InetAddress network, InetAddress netmask) throws IPFilterParseExcepton {
		init(network, netmask);
	}


	private void init(InetAddress _network, InetAddress _netmask) throws IPFilterParseExcepton {
		this.network = _network;
		this.netmask = _netmask;
		networkbytes = _network.getAddress();
		netmaskbytes = _netmask.getAddress();
		// Rejecting unequal lengths here lets allows index both arrays with the same bounds.
		if (networkbytes.length != netmaskbytes.length) {
			throw new IPFilterParseExcepton("Invalid network and netmask, using different IPV4 or IPV6 schemes. " + this);
		}
	}

	/**
	 * Example for 24 of 32 bits: 24 one bits shifted left by 8 give 0xFFFFFF00. toByteArray yields
	 * 00 FF FF FF 00 because the top bit is set, and dropping the leading byte leaves
	 * 255.255.255.0.
	 */
	private byte[] makeMask(int bitlength, int numbits) {
		// builds 'bitlength' leading one bits out of 'numbits' bits.
		// the trick to avoid signed numbers.
		BigInteger mask = BigInteger.valueOf(0);
		for (int i = 0; i < bitlength; i++) {
			mask = mask.shiftLeft(1).or(BigInteger.valueOf(1));
		}

		mask = mask.shiftLeft(numbits - bitlength);
		byte[] bytes = mask.toByteArray();
		// we used big integer to avoid unsigned bits. but now need to remove the sign bit:
		bytes = ArrayUtils.remove(bytes, 0);

		return bytes;
	}

	@Override
	public boolean allows(InetAddress address) {
		// Matching means:
		// the address AND netmask equals the network AND netmask for every byte.

		byte[] addressbytes = address.getAddress();
		// An IPv4 address never matches an IPv6 network, and the reverse.
		if (networkbytes.length != addressbytes.length) {
			if (logger.isDebugEnabled()) {
                logger.debug("Can not determine if address is on network/netmask, because using different IPV4 or IPV6 schemes."
                		+ " Address:" + address + ", this:" + this);
			}
			return false;
		}

        for (int i = 0; i < networkbytes.length; i++) {
        	byte net = networkbytes[i];
        	byte mask = netmaskbytes[i];
        	byte addr = addressbytes[i];

			if ((addr & mask) != (net & mask))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "NetworkNetmaskFilter[" +  network + netmask + "]";
	}
}
