package fr.welmevio.connectedpool.com.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import javax.jmdns.ServiceInfo;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.UnWFForAdd;

/**
 * Runs one mDNS scan on a background task and fills the parent link's list of products to add, one
 * entry per serial number. The UI handler gets message 9 for each service found, with obj holding
 * the entry. It gets message 10 when the scan ends. Both messages have arg1 and arg2 at 0.
 */
public class DecouverteHTTP
{

	private HTTP_BaseLink mParent = null;
	
	protected Context mUsrContext = null;
	
	private NetworkDiscovery		mNetworkDiscovery	= null;
	
	/**
	 * Handler utilise pour les messages de mise a jour de l'UI.
	 */
    private Handler    mMainHandler;
	
    private Bundle     mIpBundle;

	
	
	/**
	 * AsyncTask qui permet de scanner le reseau WELMEVIO.
	 */
	private class Discovery extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// AsyncTask reuses pool threads, so this name stays on the thread after the task ends.
			Thread.currentThread().setName("Discovery JmDns");

			// C'est parti pour le JmDns ...
			Discovery();

			return null;
		}

	}

	public DecouverteHTTP(HTTP_BaseLink link) {
		mParent = link;
		mUsrContext = mParent.mContext;
		mMainHandler = null;
		mIpBundle = new Bundle(4);
	}

	// Lancer la decouverte
	public boolean LanceDecouverte(Handler nuHandlerUI) 
	{
		// Clears the list before any result arrives. Returns true only when a scan was started.
		// Without Wi-Fi, message 10 is sent at once so the UI still receives an end of scan.
		mMainHandler = nuHandlerUI;
		Message msg;
		boolean lResuLancement = false;

		mParent.getListeWFToAdd().clear();
		
		if( mParent.estConnecteEnWifi()==true )
		{
			lResuLancement = true;
			new Discovery().execute();
		}
		else
		{
			// Pas de Wifi : on signale directement la fin du scan (10)
			msg = Message.obtain( mMainHandler, CtesWFBL.NOTIFICATION_END_DNSSD, 0, 0 );
			msg.setData( mIpBundle );
			msg.sendToTarget();
		}
		
		return lResuLancement;
	}


	
	
	/**
	 * Only detaches the UI handler. A running scan continues but sends no further messages.
	 */
	public void StoppeDecouverte() 
	{

		// Rien a faire, laisser le Handler se barrer tout seul...
		mMainHandler = null;
	}

	
	
	/**
	 * Runs on the background thread. The end message is sent before reset. The instance is then
	 * dropped, so the next scan builds a new NetworkDiscovery. An exception is printed; if it
	 * occurs before the end message, message 10 is sent from the catch, so the UI still gets it.
	 */
	private void Discovery() 
	{
		boolean lFinEnvoyee = false;
		try 
		{
			if( mNetworkDiscovery == null )
			{
				mNetworkDiscovery = new NetworkDiscovery( mUsrContext, this );
			}

			mNetworkDiscovery.StartListenerService();

			mNetworkDiscovery.ListInfo();

			// Fin du scan (10)
			signaleFinScan();
			lFinEnvoyee = true;

			mNetworkDiscovery.reset();
			mNetworkDiscovery = null;

		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();

			// Fin du scan (10), meme quand l'exception l'a devancee
			if( !lFinEnvoyee )
			{
				signaleFinScan();
			}
		}
	}

	/**
	 * Sends the end of scan (message 10) to the UI handler, if one is still attached.
	 */
	private void signaleFinScan()
	{
		Handler lHandler = mMainHandler;
		if( lHandler!=null )
		{
			Message msg = Message.obtain( lHandler, CtesWFBL.NOTIFICATION_END_DNSSD, 0,0 );
			msg.setData( mIpBundle );
			msg.sendToTarget();
		}
	}

	
	
	/**
	 * Adds an entry only when no entry has this serial number yet. Repeated announcements of one
	 * product therefore update a single entry.
	 */
	private void checkCreationProduitDansListe( String sNumeroSerie )
	{
		boolean   lbTrvProduit = false;
		UnWFForAdd lObjetWFToAddEnCours = null;
		
		// D'abord, on cherche si on ne l'a pas deja
		for( UnWFForAdd lunObjetWFToAdd : mParent.getListeWFToAdd() )
		{
			if( lunObjetWFToAdd.mMSN.equals( sNumeroSerie ) )
			{
				lbTrvProduit = true;
				lObjetWFToAddEnCours = lunObjetWFToAdd;
				break;
			}
		}
		
		if( lbTrvProduit == false )
		{
			lObjetWFToAddEnCours = new UnWFForAdd();
			lObjetWFToAddEnCours.mMSN = sNumeroSerie;
			mParent.getListeWFToAdd().add( lObjetWFToAddEnCours );
		}
	}

	
	
	// Renseigne le produit correspondant au service decouvert et le transmet
	// au Handler de l'UI (message 9).
	public void displayDiscoveredServices( ServiceInfo nuServiceInfo )
	{
		String  lNumeroSerie;
		UnWFForAdd lObjetWFToAddEnCours = null;
		    
		// service _solemv2 : le nom du service est le numero de serie
		if( CtesHTTPWF.SERVICE_NAME_SOLEMV2.contains( nuServiceInfo.getApplication() ) )
		{
			String	serviceName = nuServiceInfo.getName();
			lNumeroSerie = serviceName;
			
			checkCreationProduitDansListe( lNumeroSerie );
			
			for( UnWFForAdd lunObjetWFToAdd : mParent.getListeWFToAdd() )
			{
				if( lunObjetWFToAdd.mMSN.equals( lNumeroSerie ) )
				{
					lObjetWFToAddEnCours = lunObjetWFToAdd;

					lObjetWFToAddEnCours.mPort   = Utils.ServiceInfo_DonnePort( nuServiceInfo );
					lObjetWFToAddEnCours.mAdIP   = Utils.ServiceInfo_DonneAdresse( nuServiceInfo );

					// The first four characters of the serial number are two hex bytes: "0A08..."
					// gives mMType 10 and mNbVoies 8. A name shorter than four characters, or with
					// non-hex digits there, throws.
					lObjetWFToAddEnCours.mMType  = Integer.parseInt( lNumeroSerie.substring( 0, 2 ) , 16);
					lObjetWFToAddEnCours.mNbVoies= Integer.parseInt( lNumeroSerie.substring( 2, 4 ) , 16);
					
					// on recopie dans le manufacturedata etc...

					ManufacturerData FakeMD = new ManufacturerData();
					
					FakeMD.setSN( lNumeroSerie );
					
					FakeMD.setType(lObjetWFToAddEnCours.mMType);

					lObjetWFToAddEnCours.mMID = FakeMD.getSN();
					
					// V2 products always get this fixed version; no level record is read for them.
					lObjetWFToAddEnCours.mVSoft  = "6.0.0";
					break;
				}
			}

		}
		else
		{
			
			// on recupere le nom du service pour la mise a jour de la ListView
			String	serviceName = nuServiceInfo.getName();
			
			lNumeroSerie = Utils.ServiceInfo_DonneNumeroSerie( nuServiceInfo );
	
			checkCreationProduitDansListe(lNumeroSerie );

						
			for( UnWFForAdd lunObjetWFToAdd : mParent.getListeWFToAdd() )
			{
				if( lunObjetWFToAdd.mMSN.equals( lNumeroSerie ) )
				{
					Utils.ServiceInfo_DonneAdresse( nuServiceInfo );
			
					// on le memorise
					lunObjetWFToAdd.mPort   = Utils.ServiceInfo_DonnePort( nuServiceInfo );
					lunObjetWFToAdd.mAdIP   = Utils.ServiceInfo_DonneAdresse( nuServiceInfo );
		    			    			
					lunObjetWFToAdd.mNom    = serviceName.toUpperCase();
					lunObjetWFToAdd.mMacAddr= Utils.ServiceInfo_DonneAdresseMAC( nuServiceInfo );
					lunObjetWFToAdd.mMID    = Utils.ServiceInfo_DonneMIDSerie( nuServiceInfo );
					
		    		    			

					// quelle est la capa
		    			    			
					String lsDescription = Utils.ServiceInfo_DonneDescription(nuServiceInfo);
					if (lsDescription != null) 
					{
					    // The description is read as "(Kind:<hex> Out:<decimal>)": "(Kind:1A
					    // Out:6)" gives mMType 26 and mNbVoies 6. Without both parentheses or a
					    // space between them, both fields keep their previous values.
					    int        lIndEcOuv = lsDescription.indexOf( '(' );
					    int        lIndEcFer = lsDescription.indexOf( ')' );
					    if( lIndEcOuv > -1 && lIndEcFer > -1 )
					    {
					    	String     lsSurstr  = lsDescription.substring( lIndEcOuv+1, lIndEcFer );
					    	int        lIndEsp   = lsSurstr.indexOf( ' ' );
					    	String     lsKind    = "??";
					    	String     lsNbVoies = "??";
					    	if (lIndEsp > -1) 
					    	{						    				    							
					    		lsKind = lsSurstr.substring(0, lIndEsp);
					    		lsNbVoies = lsSurstr.substring( lIndEsp+1 );

					    		// on retire les prefixes
					    		lsKind    = lsKind.replace( "Kind:", "" );
					    		lsNbVoies = lsNbVoies.replace( "Out:", "");
					    	
					    		lunObjetWFToAdd.mMType = Integer.parseInt( lsKind, 16 );
					    		lunObjetWFToAdd.mNbVoies= Integer.parseInt( lsNbVoies );
					    	}
					    }
					    
					}

					String lsNiveau = Utils.ServiceInfo_DonneNiveau(nuServiceInfo);
					if( lsNiveau != null )
					{
	
					    // The level uses the same layout: "(Hard:3 Soft:2.1)" sets mIHard to "3"
					    // and mVSoft to "2.1", both kept as text.
					    int        lIndEcOuv = lsNiveau.indexOf( '(' );
					    int        lIndEcFer = lsNiveau.indexOf( ')' );
					    if( lIndEcOuv > -1 && lIndEcFer > -1 )
					    {
					    	String     lsSurstr = lsNiveau.substring( lIndEcOuv+1, lIndEcFer );
					    	int        lIndEsp  = lsSurstr.indexOf( ' ' );
	
					    	String     lsHard   = null;
					    	String     lsVSoft  = null;
	
					    	if( lIndEsp > -1 )
					    	{
					    		lsHard = lsSurstr.substring( 0, lIndEsp );
					    	    	lsVSoft= lsSurstr.substring( lIndEsp+1 );
	
					    	    	lsHard  = lsHard.replace(  "Hard:",   "" );
					    	    	lsVSoft = lsVSoft.replace( "Soft:",   "" );
	
					    	    	lunObjetWFToAdd.mIHard = lsHard;
					    	    	lunObjetWFToAdd.mVSoft = lsVSoft;
					    	}
	
					    }
					}
	
					// Flags are reset on every announcement so a function no longer listed does
					// not stay set. The tests below are case-sensitive substring checks.
					lunObjetWFToAdd.mbIrrigation = lunObjetWFToAdd.mbRelais = lunObjetWFToAdd.mbOtafu = lunObjetWFToAdd.mbInstallation = false;
	
					String lsFonction = Utils.ServiceInfo_DonneFonction(nuServiceInfo);
					if ( lsFonction != null ) 
					{
						lunObjetWFToAdd.mbIrrigation = lsFonction.contains("Irrigation");
						lunObjetWFToAdd.mbRelais     = lsFonction.contains("Lighting");
						lunObjetWFToAdd.mbOtafu      = lsFonction.contains("Otafu");
						lunObjetWFToAdd.mbInstallation = lsFonction.contains("Setup");
					}

					lObjetWFToAddEnCours = lunObjetWFToAdd;
					break;
				}  // fin if si objet trouve
			}  // fin for each sur la liste a ajouter

		}
		
		// Local copy, because StoppeDecouverte may null the field from another thread between the
		// check and the send.
		Handler lHandler = mMainHandler;
		if( lHandler != null )
		{
		    Message msg = Message.obtain( lHandler, CtesWFBL.NOTIFICATION_SERVICE_DNSSD, 0, 0 );
		    msg.setData( mIpBundle );
		    msg.obj = lObjetWFToAddEnCours;
		    msg.sendToTarget();
		}
	}

	
	
}
