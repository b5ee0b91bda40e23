package javax.jmdns;

import java.util.EventListener;

/**
 * Listen for service changes.
 */
public interface ServiceListener extends EventListener {

    /**
     * A service has been added.
     * 
     * @param event
     */
    public void serviceAdded(ServiceEvent event);

    /**
     * A service has been removed.
     * 
     * @param event
     */
    public void serviceRemoved(ServiceEvent event);

    /**
     * A service has been resolved. Its details are now available in the
     * ServiceInfo record.
     * 
     * @param event
     */
    public void serviceResolved(ServiceEvent event);

}
