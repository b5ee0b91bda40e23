// Plain stand-in for the rest of the jmdns API (javax.jmdns) that the project copied into this package:
// not part of the project. It hands on to the real org.jmdns:jmdns library.
package fr.welmevio.connectedpool.com.http.javaxjmdns;

import java.net.InetAddress;
import java.util.Enumeration;

/**
 * A discovered service, wrapping the library's ServiceInfo.
 */
public class ServiceInfo {
    private final javax.jmdns.ServiceInfo mInfo;

    public ServiceInfo(javax.jmdns.ServiceInfo info) {
        mInfo = info;
    }

    /**
     * Service instance name.
     */
    public String getName() {
        return mInfo.getName();
    }

    /**
     * Application part of the type, without the leading underscore: "http" for "_http._tcp.local.".
     */
    public String getApplication() {
        return mInfo.getApplication();
    }

    /**
     * Host name of the server.
     */
    public String getServer() {
        return mInfo.getServer();
    }

    @SuppressWarnings("deprecation")
    public String[] getHostAddresses() {
        return mInfo.getHostAddresses();
    }

    public InetAddress[] getInetAddresses() {
        return mInfo.getInetAddresses();
    }

    public int getPort() {
        return mInfo.getPort();
    }

    /**
     * True once the TXT record has been received.
     */
    public boolean hasData() {
        return mInfo.hasData();
    }

    public Enumeration<String> getPropertyNames() {
        return mInfo.getPropertyNames();
    }

    /**
     * Value of a TXT record key as a string, or null.
     */
    public String getPropertyString(String name) {
        return mInfo.getPropertyString(name);
    }

    @Override
    public String toString() {
        return mInfo.toString();
    }
}
