/*
 * Declares the full set of device operations the app can request, from identification and Wi-Fi
 * setup to configuration, sensors and association. Each call returns nothing. In the HTTP
 * requester, the outcome is posted as an event once the device answers. Operations that transport
 * cannot carry report an error at once.
 */
package fr.welmevio.connectedpool.com.requesters;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/**
 * Interface listing all communication protocol with a device.
 *
 */
public interface CommunicationProtocol
{
	//region "interface"
	public void identification();
	public void identificationInstall();
	public void identificationList();
	public void exitBleInstall(String SN, int imageChoice);
	/**
	 * Adds an update flag to the two-argument form. An implementation may treat both overloads the
	 * same, as the HTTP requester does by failing both.
	 */
	public void exitBleInstall(String SN, int imageChoice, boolean isUpdate);
	public void getHotspots();
	public void wifiConfig(String hotspotName, Hotspot hotspot, String password);
	public void writeName(String name);
	public void writeInternetParams(GeneralData generalDataCache, boolean blacklistOperation);
	public void inventory();
	public void inventoryList();
	public void readSecurityCode();
	public void writeSecurityCode(int code);
	public void readConfiguration();
	public void writeConfiguration(Product product);
	public void readState();
	public void association(CommandeAssociation commandeAssociationDissociation);
	public void dissociation(CommandeAssociation product);
	public void testLora();
	public void readSensorValue(int inputNum);
	public void resetSensorData(int inputNum);
	public void ackInputsAlerts();
	public void sendManualCommand(JSONObject manualJSON);
	public void sensorPreFeed(int inputIndex, boolean start);
	public void writeCellularConfiguration(Product product);
	public void calibrate(int tempCalib, int probeNum);
	public void setupRead();
	public void readNetworkConfiguration();
	public void writeNetworkConfiguration(Product product);
	//endregion
}
