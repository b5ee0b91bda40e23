// Plain stand-in for the rest of the jmdns API (javax.jmdns) that the project copied into this package:
// not part of the project. It hands on to the real org.jmdns:jmdns library.
package fr.welmevio.connectedpool.com.http.javaxjmdns;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * mDNS responder and browser bound to one interface address. Each project ServiceListener is
 * wrapped in a javax.jmdns.ServiceListener forwarding every event, kept per service type so that
 * removeServiceListener finds it again.
 */
public class JmDNS implements Closeable {
    private final javax.jmdns.JmDNS mJmDNS;
    private final Map<String, Map<ServiceListener, javax.jmdns.ServiceListener>> mListeners = new HashMap<>();

    private JmDNS(javax.jmdns.JmDNS jmDNS) {
        mJmDNS = jmDNS;
    }

    /**
     * Creates an instance bound to addr.
     */
    public static JmDNS create(InetAddress addr) throws IOException {
        return new JmDNS(javax.jmdns.JmDNS.create(addr));
    }

    /**
     * Listens for services of a fully qualified type such as "_http._tcp.local.".
     */
    public void addServiceListener(String type, final ServiceListener listener) {
        javax.jmdns.ServiceListener wrapper;
        synchronized (mListeners) {
            Map<ServiceListener, javax.jmdns.ServiceListener> byListener = mListeners.get(type);
            if (byListener == null) {
                byListener = new HashMap<>();
                mListeners.put(type, byListener);
            }
            if (byListener.containsKey(listener)) {
                return;
            }
            wrapper = new javax.jmdns.ServiceListener() {
                @Override
                public void serviceAdded(javax.jmdns.ServiceEvent event) {
                    listener.serviceAdded(new ServiceEvent(JmDNS.this, event));
                }

                @Override
                public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                    listener.serviceRemoved(new ServiceEvent(JmDNS.this, event));
                }

                @Override
                public void serviceResolved(javax.jmdns.ServiceEvent event) {
                    listener.serviceResolved(new ServiceEvent(JmDNS.this, event));
                }
            };
            byListener.put(listener, wrapper);
        }
        mJmDNS.addServiceListener(type, wrapper);
    }

    public void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener wrapper = null;
        synchronized (mListeners) {
            Map<ServiceListener, javax.jmdns.ServiceListener> byListener = mListeners.get(type);
            if (byListener != null) {
                wrapper = byListener.remove(listener);
                if (byListener.isEmpty()) {
                    mListeners.remove(type);
                }
            }
        }
        if (wrapper != null) {
            mJmDNS.removeServiceListener(type, wrapper);
        }
    }

    public void unregisterAllServices() {
        mJmDNS.unregisterAllServices();
    }

    /**
     * Services of the given type answering within timeout milliseconds. Blocks meanwhile.
     */
    public ServiceInfo[] list(String type, long timeout) {
        javax.jmdns.ServiceInfo[] infos = mJmDNS.list(type, timeout);
        ServiceInfo[] result = new ServiceInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            result[i] = new ServiceInfo(infos[i]);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        synchronized (mListeners) {
            mListeners.clear();
        }
        mJmDNS.close();
    }
}
