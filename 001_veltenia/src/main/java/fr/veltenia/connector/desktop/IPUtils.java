package fr.veltenia.connector.desktop;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The Class IPUtils.
 */
public final class IPUtils {

    /**
     * Instantiates a new IP utils.
     */
    private IPUtils() {
    }

    /**
     * Gets all the addresses of the local machine.
     * 
     * @return the local addresses
     */
    public static List<String> getLocalMachineIpList() {
        // Collects every address of every interface, IPv6 and loopback included; a SocketException
        // returns whatever was collected, usually an empty list.
        List<String> res = new ArrayList<String>();
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> iNetAdresses = networkInterface.getInetAddresses();
                while (iNetAdresses.hasMoreElements()) {
                    InetAddress iNetAdress = iNetAdresses.nextElement();
                    res.add(iNetAdress.getHostAddress());
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return res;
    }

    /**
     * Gets the local ips.
     * 
     * @return the local ips
     */
    public static List<String> getLocalIps() {
        return getLocalIps(false);
    }

    /**
     * Gets the local ips.
     * 
     * @param strict
     *            the strict
     * @return the local ips
     */
    public static List<String> getLocalIps(boolean strict) {
        // When the fr.veltenia.ip system property is set, it is returned alone and no interface
        // is read.
        String localMachineIP = System.getProperty("fr.veltenia.ip");
        List<String> localMachineIPs = new ArrayList<String>();
        if (localMachineIP == null) {
            for (String ip : getLocalMachineIpList()) {
                if (ip.startsWith("192")) {
                    localMachineIPs.add(ip);
                } else if (!strict && ip.equals("127.0.0.1")) {
                    localMachineIPs.add(ip);
                }
            }
        } else {
            localMachineIPs.add(localMachineIP);
        }
        return localMachineIPs;
    }
}
