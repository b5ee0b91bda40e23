package javax.jmdns;

import java.util.EventListener;

/**
 * Service Type Listener.
 * <p>
 * The service type listener is notified, when a new type of service is found on
 * the network.
 */
public interface ServiceTypeListener extends EventListener {

	/**
	 * A new service type is discovered on the network.
	 * 
	 * @param event
	 */
	public void serviceTypeAdded(ServiceEvent event);

	/**
	 * A new subtype for the service type has been discovered on the network.
	 * 
	 * @param event
	 */
	public void subTypeForServiceTypeAdded(ServiceEvent event);

}
