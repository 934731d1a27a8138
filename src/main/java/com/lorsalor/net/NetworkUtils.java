package com.lorsalor.net;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/** Network helpers: the address this device is reached at on its local network. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The IPv4 address of the first network interface that is up and not the loopback one, or
     * null when there is none.
     */
    public static Inet4Address getLocalIpv4Address(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return (Inet4Address) address;
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to ask: no address.
        }
        return null;
    }
}
