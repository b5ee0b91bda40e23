/*
 * Exchanges product identity and web settings with the "information" endpoint. post turns either a
 * name string or the product's general web settings into a JSON body. The shared parser copies the
 * reply into the product's manufacturer and general data, whether the reply came from a GET or a
 * POST. The parser returns 200 on success, the server's code when an "error" field is present, 10
 * when a product data block is null, and 19 when any exception is thrown.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/*
	 * Informations sur le produit
 */
public class URLInformation extends BaseGestionURL {

	public URLInformation(Product product) {
		super(product);

		mTAG=URLInformation.class.getSimpleName();
		mCodeURL=CtesWFBL.URL_INFORMATION;
		endpoint = "information";
		
	}

	@Override
	protected boolean post(Object tblTrame) {
		// Stays false for any argument that is neither a String nor a GeneralData, so no body is
		// prepared.
		boolean resP=false;
		try {		
			JSONObject jo=new JSONObject();
			if (tblTrame instanceof String) {
				jo.put("name", tblTrame);
				mPostRequest=jo.toString();
				resP=true;
			} else if (tblTrame instanceof GeneralData) {
				// The web flag goes out as a boolean that is true only when getWebSrv() equals 1.
				jo.put("web", ((GeneralData)tblTrame).getWebSrv()==1);
				jo.put("url", ((GeneralData)tblTrame).getWebURL());
				mPostRequest=jo.toString();
				resP=true;
			}

		} catch (Exception localException) {}
		return(resP);
	}

	private int litReponse(String str)	{
		// Any exception is swallowed, so 19 is returned whenever parsing fails.
		int codeRep=19;
		String[] sTbl=new String[1];
		try {
			if ((mProduct.generalData!=null) && (mProduct.manufacturerData!=null) && (mProduct.communicationData!=null)) {
				JSONObject json=new JSONObject(str);
				if (!Utils.getJSONValue(json, "error", sTbl)) {
					
					Utils.getJSONValue(json, "msn", sTbl);
					// la réponse n'est prise en compte que pour le même numéro de série ou un numéro encore vide
					if ((sTbl[0].equals(mProduct.manufacturerData.getSN()))||(mProduct.manufacturerData.getSN().isEmpty())) {
						if (Utils.getJSONValue(json, "msn", sTbl))
							mProduct.manufacturerData.setSN(sTbl[0]);
	
						// Each pair of hex digits at the start of the serial gives one value; a
						// serial starting "0A0302" gives type 10, 3 outputs and 2 inputs. A serial
						// shorter than six characters throws and yields 19, after the serial
						// itself has already been stored.
						mProduct.manufacturerData.setType(Integer.parseInt(mProduct.manufacturerData.getSN().substring(0, 2),16));
						mProduct.manufacturerData.setNbOut(Integer.parseInt(mProduct.manufacturerData.getSN().substring(2, 4),16));
						mProduct.manufacturerData.setNbIn(Integer.parseInt(mProduct.manufacturerData.getSN().substring(4, 6),16));
						
						if (Utils.getJSONValue(json, "bluetoothMacAddress", sTbl))
							mProduct.manufacturerData.setBleAddress(sTbl[0]);
		
						if (Utils.getJSONValue(json, "wifiMacAddress", sTbl))
							mProduct.manufacturerData.setWifiAddress(sTbl[0]);
		
						if (Utils.getJSONValue(json, "vsoft", sTbl))
							mProduct.manufacturerData.setVSoft(sTbl[0]);
						if (Utils.getJSONValue(json, "hard", sTbl))
							mProduct.manufacturerData.setIHard(sTbl[0]);
						if (Utils.getJSONValue(json, "mid", sTbl))
							mProduct.manufacturerData.setIDWeb(sTbl[0]);
						if (Utils.getJSONValue(json, "name", sTbl))
							mProduct.generalData.setName(sTbl[0]);
						if (Utils.getJSONValue(json, "ssid", sTbl))
							mProduct.generalData.setSsidInstall(sTbl[0]);
						if (Utils.getJSONValue(json, "cdate", sTbl))
							mProduct.generalData.setDateHeureCourante(sTbl[0]);
						if (Utils.getJSONValue(json, "web", sTbl)) {
							int state;
							try {
								// "web" may arrive as a number or as text; text that is not
								// numeric falls back to boolean parsing, so anything but "true"
								// (any case) gives 0.
								state=Integer.parseInt(sTbl[0]);
							} catch (NumberFormatException e) {
								state=Boolean.parseBoolean(sTbl[0])?1:0;
							}
							mProduct.generalData.setWebSrv(state);
						}
						if (Utils.getJSONValue(json, "url", sTbl))
							mProduct.generalData.setWebURL(sTbl[0]);
						// Mode 0 clears the web group id and site; a non-numeric mode throws and
						// ends parsing with 19.
						if (Utils.getJSONValue(json, "mode", sTbl) && Integer.parseInt(sTbl[0])==0) {
							mProduct.generalData.setWebGID("");
							mProduct.generalData.setWebSite("");
	
						}
					}
					// 200 is also returned when the serial did not match and nothing was copied.
					codeRep=200;

				}
				else {
					// When an "error" field is present, its value is returned as the result code.
					codeRep=Integer.parseInt(sTbl[0]);
				}
			} else {
				codeRep=10;
			}

		} catch (Exception e) {}
		return(codeRep);
	}

	@Override
	protected int litReponseGET(String str) {
		return(litReponse(str));
	}

	@Override
	protected int litReponsePOST(String str) {
		return(litReponse(str));
	}

	@Override
	protected boolean get() {
		// GET needs no body, so there is nothing to prepare.
		return(true);
	}


}
