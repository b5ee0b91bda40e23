package javax.jmdns;

import java.util.EventListener;

/**
 * Listen for DNS addresses being added or removed from the DNS.
 */
public interface NetworkTopologyListener extends EventListener {

    /**
     * Inform that a DNS has been added to the network topology.
     * 
     * @param event
     */
    public void inetAddressAdded(NetworkTopologyEvent event);

    /**
     * A DNS has been removed from the network topology.
     * 
     * @param event
     */
    public void inetAddressRemoved(NetworkTopologyEvent event);

}
