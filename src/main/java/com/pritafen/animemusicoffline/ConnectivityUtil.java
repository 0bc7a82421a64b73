/*
 * Tells whether any network interface other than loopback is up; it looks only at the interface
 * list, not at whether any host can be reached.
 */
package com.pritafen.animemusicoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * Whether the device has a network: an interface other than loopback that is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The interface list can come back null when there are no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and treated as being offline.
            e.printStackTrace();
        }
        return false;
    }
}
