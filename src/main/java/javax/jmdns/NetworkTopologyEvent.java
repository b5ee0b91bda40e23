package javax.jmdns;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * NetworkTopologyEvent.
 */
public abstract class NetworkTopologyEvent extends EventObject {
    private static final long serialVersionUID = -8630033521752540987L;

    /**
     * source is the object firing the event. EventObject rejects null with
     * IllegalArgumentException.
     */
    protected NetworkTopologyEvent(Object source) {
        super(source);
    }

    /**
     * Returns the JmDNS instance.
     * 
     * @return JmDNS instance
     */
    public abstract JmDNS getDNS();

    /**
     * Returns the InetAddress for the event.
     * 
     * @return InetAddress
     */
    public abstract InetAddress getInetAddress();
}
