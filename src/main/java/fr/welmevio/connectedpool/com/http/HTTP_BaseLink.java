/*
 * Process-wide singleton, created lazily by getInstance, that holds the Wi-Fi and connectivity
 * services, the list of devices found by a LAN scan, a list of server IDs and some shared device
 * data objects. decouvreLAN replaces the device list and creates a new DecouverteHTTP. That object
 * clears the list, checks estConnecteEnWifi, and then fills the list from a background thread.
 * stoppeDecouverteLAN only detaches the UI handler and drops the scanner.
 */
package fr.welmevio.connectedpool.com.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;
import fr.welmevio.connectedpool.data_model.models.UnWFForAdd;

import java.util.ArrayList;

public class HTTP_BaseLink
{

	/**
	 * Set from App.getInstance() before the constructor body runs, so the constructor's
	 * getSystemService calls can use it; DecouverteHTTP also reads it directly.
	 */
	public  Context			mContext	= App.getInstance();

	private WifiManager		mWifiManager;

	private ConnectivityManager mConnectivity;

	private DecouverteHTTP          mExploreLAN	= null;

	private static HTTP_BaseLink    instance;

	public ManufacturerData           mMDToUse    = null;

	public GeneralData                mGDToUse	  = null;

	public CommunicationData          mCDToUse 	  = null;

	public RelayScanStatusData        mMBSDToUse  = null;

	public RelayInventory             mMBTAToUse  = null;

	private ArrayList<UnWFForAdd>   mListeWF;
	private ArrayList<String>       mListeIDSrvWeb;
	
	
	public WifiManager getWifiManager()
	{
		return mWifiManager;
	}

	
	
	/**
	 * Returns the list itself, so additions made by the discovery thread are seen by callers;
	 * after decouvreLAN swaps in a new list, a reference obtained earlier still points to the old
	 * one.
	 */
	public ArrayList<UnWFForAdd> getListeWFToAdd()
	{
		// gn!!!! off ce n'est pas protege!!!
		return mListeWF;
	}

	
	public ArrayList<String> getListeIDsServeur()
	{
		return mListeIDSrvWeb;
	}
	
	
	/**
	 * Empties both lists in place, so references callers already hold become empty too.
	 */
	public void clearAllLists()
	{
		mListeWF.clear();
		mListeIDSrvWeb.clear();
	}
	
	
	public HTTP_BaseLink()
	{
		mWifiManager = (WifiManager)mContext.getSystemService( Context.WIFI_SERVICE );

		mConnectivity = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		
		mListeWF = new ArrayList<UnWFForAdd>();
		mListeWF.clear();
		
		mListeIDSrvWeb = new ArrayList<String>();
		mListeIDSrvWeb.clear();
		
	}

	
	
	/**
	 * Synchronized so two threads making the first call still share one instance.
	 */
	public static synchronized HTTP_BaseLink getInstance()
	{
		if( instance == null )
		{
			instance = new HTTP_BaseLink();
		}

		return instance;
	}

	
	
	public void decouvreLAN( Handler nuHandlerUI )
	{
		mListeWF = new ArrayList<UnWFForAdd>();
		mExploreLAN = new DecouverteHTTP( this );
		mExploreLAN.LanceDecouverte( nuHandlerUI );
	}

	
	
	/**
	 * A running scan is not interrupted; it just stops posting its found-service and end messages
	 * to the UI.
	 */
	public void stoppeDecouverteLAN()
	{
		if( mExploreLAN != null )
		{
			mExploreLAN.StoppeDecouverte();
			mExploreLAN = null;
		}
	}

	
	
	public boolean estConnecteEnWifi()
	{
		if( mWifiManager.isWifiEnabled() )
		{
			WifiManager wifi = (WifiManager)mContext.getSystemService( Context.WIFI_SERVICE );

			ConnectivityManager lConManager = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo         mWifi       = lConManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

			if( mWifi.isConnected() && mWifi.isAvailable() )
			{
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				// Returns true only with Wi-Fi enabled, the Wi-Fi network connected and available,
				// and a nonzero IP address.
				if( wifiInfo != null && wifiInfo.getIpAddress() != 0 )
				{
					return true;
				}
			}

		}

		return false;
	}

	
	
	public boolean isOnline()
	{
		// Counts any active network, including one still connecting, so it can be true while
		// estConnecteEnWifi is false.
		ConnectivityManager cm          = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo         netInfo     = cm.getActiveNetworkInfo();
		boolean             lbEstOnline = false;

		if( (netInfo != null) && netInfo.isConnectedOrConnecting() )
		{
			lbEstOnline = true;
		}

		return lbEstOnline;
	}

	
	
	public String donneSSID()
	{
		String lSSID = "";
		if( mWifiManager.isWifiEnabled() )
		{
			WifiManager wifi = (WifiManager)mContext.getSystemService( Context.WIFI_SERVICE );

			ConnectivityManager lConManager = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo         mWifi       = lConManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

			if( mWifi.isConnected() && mWifi.isAvailable() )
			{
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				if( wifiInfo != null && wifiInfo.getIpAddress() != 0 )
				{
					lSSID = wifiInfo.getSSID();
					int newBegin = 0;
					int newEnd   = lSSID.length();
					
					// on retire les guillemets autour du SSID
					if(lSSID.subSequence(0, 1).equals("\""))
						newBegin = 1;
					
					
					
					if(lSSID.subSequence(lSSID.length()-1, lSSID.length()).equals("\""))
						newEnd = lSSID.length()-1;
					
					// Drops a leading and a trailing quote only if present: for "Home" (6
					// characters), newBegin is 1 and newEnd is 5, giving Home; if any Wi-Fi check
					// fails, the result stays empty.
					lSSID = lSSID.substring( newBegin, newEnd );
				}
			}
		}
		return lSSID;
	}

}
