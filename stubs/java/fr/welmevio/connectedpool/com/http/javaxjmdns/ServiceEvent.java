// Plain stand-in for the rest of the jmdns API (javax.jmdns) that the project copied into this package:
// not part of the project. It hands on to the real org.jmdns:jmdns library.
package fr.welmevio.connectedpool.com.http.javaxjmdns;

import java.util.EventObject;

/**
 * A service event, wrapping the library's event. Its source is the JmDNS instance.
 */
public class ServiceEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient javax.jmdns.ServiceEvent mEvent;

    public ServiceEvent(JmDNS source, javax.jmdns.ServiceEvent event) {
        super(source);
        mEvent = event;
    }

    /**
     * The service's details, or null. They are complete for a resolved service.
     */
    public ServiceInfo getInfo() {
        javax.jmdns.ServiceInfo info = mEvent.getInfo();
        return (info == null) ? null : new ServiceInfo(info);
    }
}
