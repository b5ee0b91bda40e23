/*
 * Handles the "inventory" endpoint for radio products. post builds an association or dissociation
 * request from a CommandeAssociation holding serial numbers. Replies to GET and POST both rebuild
 * the product's relay inventory from the "radioProducts" array, putting each product into the
 * first empty inventory slot. Reading stops at the first product that fails.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    * Inventaire des produits trouvés
 */
public class URLInventory extends BaseGestionURL {
	/**
	 * Holds the command from the latest post call; each call replaces it.
	 */
	private CommandeAssociation mToTrt =new CommandeAssociation();

	public URLInventory(Product product) {
		super(product);
		mTAG=URLInventory.class.getSimpleName();
		mCodeURL=CtesWFBL.URL_INVENTORY;
		endpoint = "inventory";
	}

	@Override
	protected boolean post(Object tblTrame) {
		boolean resP=true;
		try {		
			// An argument that is not a CommandeAssociation throws ClassCastException, which is
			// caught so the method returns false.
			this.mToTrt=(CommandeAssociation)tblTrame;
			JSONObject jo=new JSONObject();
			JSONArray ja=new JSONArray();
			if (this.mToTrt.mbAssociation) {
				jo.put("association",1);
				// Association sends only the first serial; dissociation sends every non-empty one.
				ja.put(this.mToTrt.mTblAssocieDissocie[0]);
				jo.put("tblmsn", ja);
			} else {
				jo.put("association",0);
				for (int i=0; i<this.mToTrt.mTblAssocieDissocie.length; i++) {
					if (!this.mToTrt.mTblAssocieDissocie[i].equals(""))
						ja.put(this.mToTrt.mTblAssocieDissocie[i]);
				}
				jo.put("tblmsn", ja);
			}
			mPostRequest=jo.toString();

		} catch (Exception localException) {resP=false;}
		return(resP);
	}

	private boolean litUnWFxIP(JSONObject jo, Product product) { 
		RelayInventory gr=product.relayInventory;
		boolean resP=true;
		int i;
		try {
			String[] sTbl=new String[1];
			// A slot counts as free only when both its serial and its name are empty.
			for (i=0; i<RelayInventory.getMaxRadioProducts(product); i++)
				if ((gr.getSN(i).equals(""))&&(gr.getNom(i).equals("")))
					break;
			// aucun emplacement libre
			if (i>=RelayInventory.getMaxRadioProducts(product))
				i=-1;
			// When no slot is free, the product is dropped and true is still returned.
			if (i!=-1) {
				if (Utils.getJSONValue(jo, "msn", sTbl))
					gr.setSN(i, sTbl[0]);
				if (Utils.getJSONValue(jo, "name", sTbl))
					gr.setNom(i, sTbl[0]);
				if (Utils.getJSONValue(jo, "dialogTimeStamp", sTbl)) {
					gr.setDialogTime(i, sTbl[0]);
				}
				if (Utils.getJSONValue(jo, "battery", sTbl)) {
					// A non-numeric battery value throws and returns false after the serial, name
					// and time have already been stored.
					gr.setBatteryValue(i, Integer.parseInt(sTbl[0]));
				}

			}

		} catch (Exception e) {resP=false;}
		return(resP);
	}

	@Override
	protected int litReponseGET(String str) {
		int codeRep=19;
		try {
			JSONObject jo=new JSONObject(str);
			boolean resP=true;
			String[] sTbl=new String[1];
			if (!Utils.getJSONValue(jo, "error", sTbl)) {

				if (mProduct.relayInventory!=null) {
					// The inventory is cleared before filling; if "radioProducts" is missing,
					// getJSONArray throws after the reset and 19 is returned.
					mProduct.relayInventory.doReset();

					JSONArray ja=jo.getJSONArray("radioProducts");
					if (ja!=null)
					for (int i=0; (i<ja.length())&&(resP); i++) {
						resP&=litUnWFxIP((JSONObject)ja.get(i), mProduct);
					}
				}
				// The code is 200 whether or not every product was read.
				codeRep=200;
			}
			else {
				codeRep=Integer.parseInt(sTbl[0]);
			}
		} catch (Exception e) {}
		return(codeRep);
	}

	@Override
	protected int litReponsePOST(String str) {
		return(litReponseGET(str));
	}

	@Override
	protected boolean get() {return(true);}


}
