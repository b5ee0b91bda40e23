package fr.welmevio.connectedpool.com.http;

import javax.jmdns.ServiceInfo;

import java.net.InetAddress;
import java.util.Enumeration;

import org.json.JSONObject;

public class Utils {
	/**
	 * Extracts the node name from the specified service name.
	 * 
	 * @param serviceName
	 *            the service name received from the mDNS query.
	 * @return the node name
	 */
	public static String extractNodeNameFromServiceName(String serviceName) {
		// Replace _prov_ by _
		if (serviceName.contains("_prov_")) {
			// A single pass each, so "a_prov__b" becomes "a__b" and then "a_b", but "a___b"
			// becomes only "a__b".
			serviceName = serviceName.replace("_prov_", "_");
		}
		
		// Replace __ by _
		if(serviceName.contains("__")) {
			serviceName = serviceName.replace("__", "_");
		}
		return serviceName;
	}
	
	/**
	 * Extracts the ip address from the specified service name.
	 * 
	 * @param serviceName
	 *            the service name received from the mDNS query.
	 * @return the ip address
	 */
	public static String extractIpAddressFromServiceName(String serviceName) {
		if(serviceName.contains("http")) {
			String[] tabUrl = serviceName.split("http://");
			if(tabUrl.length > 1)
				serviceName = tabUrl[1];
		}
		return serviceName;
	}	

	/**
	 * Returns the beginning of a URL given its server and port.
	 */
	public static String constructUrlPrefix(String server, String port) {
		StringBuilder sb = new StringBuilder();
		if (!server.startsWith("http://")) {
			sb.append("http://");
		}
		sb.append(server);
		if (port != null && !"".equals(port.trim())) {
			sb.append(":");
			sb.append(port);
		}
		return sb.toString();
	}	

	/**
	 * Vérification de l'URL et assemblage de la requête.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return une adresse compléte ou une adresse vide pour signaler
	 *         l'inexistance de celle-ci
	 */
	public static String ServiceInfo_DonneAdresse(ServiceInfo noeud) {
		// Récuperation de l'URL de base de référence
		String reference = "";
		// Récupération de l'adresse
		String[] adressesHote = noeud.getHostAddresses();
		// Tries the host address string first, then the InetAddress, then the server name. An
		// empty result means no address, and callers test for "".
		if (adressesHote.length > 0)
			reference = adressesHote[0];
		else {
			InetAddress[] adressesInet = noeud.getInetAddresses();
			if (adressesInet.length > 0)
				reference = adressesInet[0].getHostAddress();
			else {
				// Récupération du nom de l'hôte
				reference = noeud.getServer();
				if (reference == null)
					reference = "";
			}
		}
		reference = reference.trim();
		return reference;
	}
	
	/**
	 * Retourne le port utilisé pour un service
	 * 
	 * @param noeud
	 *            noeud décrivant le service
	 * @return port du service
	 */
	public static int ServiceInfo_DonnePort(ServiceInfo noeud)	{
		int iPort = noeud.getPort();
		// A zero or negative port falls back to 80.
		if(iPort <= 0)
			iPort = 80;
		return iPort; 
	}

	/**
	 * Lecture d'un enregistrement TXT.
	 * 
	 * @param noeud
	 *            noeud décrivant le service
	 * @param PropertyName
	 *            nom de la propriété recherchée
	 * @return valeur de la propriété, ou une chaîne vide si elle est absente
	 */
	private static String ServiceInfo_DonneTxtRecord(ServiceInfo noeud, String PropertyName)	{
		String iTxtRecord = "";
		// Keys match exactly and are case-sensitive. The first match wins, and a missing key or no
		// data gives "".
		if (noeud.hasData()) {
			Enumeration<String> TxTKeyEnum = noeud.getPropertyNames();
			while (TxTKeyEnum.hasMoreElements()) {
				String mKey = TxTKeyEnum.nextElement();
				// Test de la présence d'un ID
				if (mKey.equals(PropertyName)) {
					iTxtRecord = noeud.getPropertyString(mKey);
					break;
				}
			}
		}
		return iTxtRecord;
	}
	
	/**
	 * Retourne la description du projet.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return description du projet
	 */
	public static String ServiceInfo_DonneDescription(ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "IS");
	}
	
	/**
	 * Retourne le numéro de série de l'élément.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return numéro de série de l'élément
	 */
	public static String ServiceInfo_DonneNumeroSerie(ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "MSN");
	}
			
	/**
	 * Retourne le MID de série de l'élément.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return MID de l'élément
	 */
	public static String ServiceInfo_DonneMIDSerie(ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "MID");
	}
	
	/**
	 * Retourne l'adresse MAC de l'élément.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return adresse MAC de l'élément
	 */
	public static String ServiceInfo_DonneAdresseMAC(ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "MAC");
	}
	
	/**
	 * Retourne le niveau de signal sur la liaison Wi-Fi.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return niveau de signal
	 */
	public static String ServiceInfo_DonneNiveau(ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "LEVEL");
	}
	
	/**
	 * Retourne le nom court de l'élément.
	 * 
	 * @param noeud
	 *            noeud décrivant le projet
	 * @return nom court de l'élément
	 */
	public static String ServiceInfo_DonneFonction(
			ServiceInfo noeud) {
		return ServiceInfo_DonneTxtRecord(noeud, "DO");
	}
    
    /**
	 * Retourne le contenu d'un champ d'un message JSON.
	 * 
	 * @param JSONReponse
	 *            Réponse JSON
	 * @param NomChamp
	 *            Nom du champ à récupérer
	 * @param Reponse
	 *            Valeur du champ en cas de réussite
	 * @return vraie si la présence de l'information. Faux en cas d'échec ou
	 *         l'inexistence du champ.
	 */
	public static boolean getJSONValue(JSONObject JSONReponse, String NomChamp,
			String[] Reponse) {
		// Reponse needs at least one element. Any failure, such as a missing field or a null
		// object, stores "" and returns false.
		try {
			Reponse[0] = JSONReponse.getString(NomChamp);
			return true;
		} catch (Exception e) {
			Reponse[0] = "";
			return false;
		}
	}
}
