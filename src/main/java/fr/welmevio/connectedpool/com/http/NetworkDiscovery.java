/*
 * Discovers devices on the local Wi-Fi network over mDNS, through a JmDNS instance bound to the
 * phone's Wi-Fi IPv4 address. The constructor takes a multicast lock, creates JmDNS and builds a
 * listener that passes each resolved service with a non-empty address to the caller's
 * displayDiscoveredServices. StartListenerService attaches that listener to both service types
 * from getServiceNames, ListInfo runs a blocking query for the same types, and reset detaches the
 * listener, closes JmDNS and frees the lock.
 */
package fr.welmevio.connectedpool.com.http;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkDiscovery {
	private final String DEBUG_TAG = NetworkDiscovery.class.getName();
	private static final long JMDNS_DICSOVERY_TIMEOUT = 4000;
	private Context mContext = null;
	private JmDNS mJmDNS = null;
	private ServiceListener mServiceListener = null;
	private WifiManager.MulticastLock mMulticastLock;
	private DecouverteHTTP mAppelant;
	private ArrayList<ServiceInfo> infComp;

	public NetworkDiscovery(Context currentContext, DecouverteHTTP appelant) {
		mContext = currentContext;
		mAppelant = appelant;
		try {
			WifiManager wifi = (WifiManager) mContext.getSystemService(android.content.Context.WIFI_SERVICE);
			if (mMulticastLock != null && mMulticastLock.isHeld()) {
				mMulticastLock.release();
			}

			WifiInfo wifiInfo = wifi.getConnectionInfo();
			mMulticastLock = wifi.createMulticastLock(getClass().getName());
			// With reference counting off, one release frees the lock no matter how many times
			// acquire ran.
			mMulticastLock.setReferenceCounted(false);

			int intaddr = wifiInfo.getIpAddress();
			// WifiInfo packs the IPv4 address with the first octet in the low byte, so 0x0101A8C0
			// becomes the bytes C0, A8, 01, 01, that is 192.168.1.1.
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
			InetAddress addr = InetAddress.getByAddress(byteaddr);
			
			// Android filters multicast packets on Wi-Fi unless this lock is held, and mDNS
			// replies arrive by multicast.
			if(!mMulticastLock.isHeld())
				mMulticastLock.acquire();

			if (mJmDNS != null) {
				if (mServiceListener != null) {
					// il existe un lister, on doit le refermer
					for (String serviceName : getServiceNames()) {
						mJmDNS.removeServiceListener(serviceName, mServiceListener);
					}
					mServiceListener = null;
				}

				// on vide tout les services enregistrés et on ferme JmDns
				mJmDNS.unregisterAllServices();

				try {
					mJmDNS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			mJmDNS = JmDNS.create(addr);
			// creation du listener JmDNS
			mServiceListener = new ServiceListener() {		
				public void serviceResolved(ServiceEvent event) {
					// Traitement de la découverte des services HTTP
					ServiceInfo vServiceInfo = event.getInfo();
					// A service whose host addresses, inet addresses and server name all come back
					// empty is dropped here.
					if(!Utils.ServiceInfo_DonneAdresse(vServiceInfo).equals(""))
						mAppelant.displayDiscoveredServices(vServiceInfo);
				}
			
				public void serviceRemoved(ServiceEvent event) {						
				}

				public void serviceAdded(ServiceEvent event) {						
				}
			};
		} catch (IOException e) {
			Log.d(DEBUG_TAG, "Error in JmDNS creation: " + e);
		}
	}

	public String[] getServiceNames() {
		return new String[]{"_solemwf._tcp.local.", "_solemv2._tcp.local."};
	}
	
	// Démarrage du listener du service
	public void StartListenerService()	{
		if (mJmDNS != null)	{
			for(String serviceName : getServiceNames()) {
				mJmDNS.addServiceListener(serviceName, mServiceListener);
			}
		}
	}
	
	public List<ServiceInfo> ListInfo()		{
		if (mJmDNS != null && mServiceListener != null) {
			infComp = new ArrayList<ServiceInfo>();
			for (String serviceName : this.getServiceNames()) {
				// Each list call waits up to 4000 ms, so the two service types can block the
				// caller for about 8 seconds.
				infComp.addAll(Arrays.asList(mJmDNS.list(serviceName, JMDNS_DICSOVERY_TIMEOUT)));
			}				
		}
		return infComp;
	}
	
	public void reset() {
		if (mJmDNS != null) {
			if (mServiceListener != null) {
				for(String serviceName : getServiceNames()) {
					mJmDNS.removeServiceListener(serviceName, mServiceListener);
				}
				mServiceListener = null;
			}
			// on vide tout les services enregistrés et on ferme JmDns
			mJmDNS.unregisterAllServices();
			
			try {
				mJmDNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Once null, StartListenerService and ListInfo skip their JmDNS work.
		mJmDNS = null;
		
		if(mMulticastLock != null && mMulticastLock.isHeld())
			mMulticastLock.release();
	}
}
