package com.baidu.bjf.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Stand-in for BJF, the in-house framework that loads fishingnet and cannot be had: this machine's address, read from its network interfaces.
 */
public final class NetworkInterfaceUtils {

	private NetworkInterfaceUtils() {
	}

	/**
	 * The first site-local or global IPv4 address of an interface that is up and not loopback; else
	 * the loopback address.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address.getAddress().length == 4 && !address.isLinkLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// fall back to the loopback address
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
