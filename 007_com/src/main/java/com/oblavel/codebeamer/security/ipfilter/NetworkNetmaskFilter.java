package com.oblavel.codebeamer.security.ipfilter;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Filters IPv4 and IPv6 address inputs by network and netmask (or CIDR prefix length).
 */
public class NetworkNetmaskFilter implements IIPFilter {

	private static final Logger logger = Logger.getLogger(NetworkNetmaskFilter.class);

	private InetAddress network;
	private InetAddress netmask;

	private byte[] networkbytes;
	private byte[] netmaskbytes;

	public NetworkNetmaskFilter(InetAddress network, int cidr) throws UnknownHostException, IPFilterParseExcepton {
		
		// The mask width follows the network's family: 32 bits for IPv4, otherwise 128.
		int numbits = network instanceof Inet4Address? 32 : 128; 
		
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
		
		this.networkbytes = _network.getAddress();
		this.netmaskbytes = _netmask.getAddress();
		
		// Network and mask must be the same length, i.e. both IPv4 or both IPv6.
		if (networkbytes.length != netmaskbytes.length) {
			throw new IPFilterParseExcepton("Invalid network and netmask, using different IPV4 or IPV6 schemes. " + this);
		}
	}
	
	/**
	 * Builds a mask with the top bitlength of numbits bits set, e.g. bitlength 24 and numbits 32
	 * give 255.255.255.0.
	 */
	private byte[] makeMask(int bitlength, int numbits) {

		BigInteger mask = BigInteger.valueOf(0);
		for (int i=0; i < bitlength; i++) {
			mask = mask.shiftLeft(1).or(BigInteger.valueOf(1));
		}
		mask = mask.shiftLeft(numbits - bitlength);
		
		// drop the leading byte, which holds only the guard bit set just above the mask
		byte[] bytes = mask.setBit(numbits).toByteArray();
		// Removing the first byte assumes toByteArray returned numbits/8 + 1 bytes, which holds
		// because the guard bit at position numbits is always set, for any bitlength.
		bytes = ArrayUtils.remove(bytes, 0);
		
		return bytes;
	}

	@Override
	public boolean allows(InetAddress address) {
		
		final byte[] addressbytes = address.getAddress();
		
		// An address of the other family never matches.
		if (networkbytes.length != addressbytes.length) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can not determine if address is on network/netmask, because using different IPV4 or IPV6 schemes. Address:" + address + ", this:" + this );
			}
			return false;
		}
		
		for (int i=0; i<this.networkbytes.length; i++) {
			byte net = this.networkbytes[i];
			byte mask = this.netmaskbytes[i];
			byte addr = addressbytes[i];
			if ( (addr & mask) != (net & mask) ) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "NetworkNetmaskFilter[" + network + netmask + "]";
	}
}
