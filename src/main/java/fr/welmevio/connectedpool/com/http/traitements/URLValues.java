/*
 * Reads instant input values from the "values" endpoint. getInputInstantValue writes a POST body
 * naming one input and starts the request. The shared parser stores each returned current value
 * into the product's input data, whether the reply came from a GET or a POST.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/*
	 * Valeurs instantanées
 */
public class URLValues extends BaseGestionURL {

	public URLValues(Product product) {
		super(product);

		mTAG=URLValues.class.getSimpleName();
		mCodeURL=CtesWFBL.URL_VALUES;
		endpoint = "values";
	}

	/**
	 * Sends {"inputs":[i]}; mbIsGET stays false afterwards, so later requests from this instance
	 * are POSTs.
	 */
	public boolean getInputInstantValue(Boolean bAlloff ,int i) {

		mURLServeurStr= WebConstants.getDomain(App.getInstance());

		mbUseServeur=bAlloff;

		boolean bOK=false;

		mbIsGET=false;

		try {
			JSONObject jo=new JSONObject();
			JSONArray ja=new JSONArray();
			ja.put(i);
			jo.put("inputs",ja);

			mPostRequest=jo.toString();

			bOK=true;

		} catch (Exception localException) {
		}



		if (bOK)
			demandeDemarrage();

		return(bOK);
	}

	private int litReponse(String str) {
		int codeRep=19;
		String[] sTbl=new String[1];
		try {
			JSONObject json=new JSONObject(str);

			if (!Utils.getJSONValue(json, "error", sTbl)) {

				if (mProduct.inputsData!=null) {
					// A missing "inputs" array throws, and 19 is returned.
					JSONArray ja=json.getJSONArray("inputs");
					if (ja!=null)
						for (int i=0; i<ja.length(); i++) {
							JSONObject joIn=ja.optJSONObject(i);
							if (joIn!=null) {
								// The -1 defaults mark missing fields. Entries with a negative
								// value, or with an index that is negative or past the input
								// table, are skipped.
								int idx=joIn.optInt("input", -1);
								int value=joIn.optInt("current", -1);

								if ((value>=0) && (idx >=0) && (idx<mProduct.inputsData.mInputs.length))
									mProduct.inputsData.mInputs[idx].setCurrentValue(value);
							}
							
						}
				}

				// 200 is also returned when inputsData is null and nothing is stored.
				codeRep=200;
			}
			else {
				codeRep=Integer.parseInt(sTbl[0]);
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
	protected boolean get() {return(true);}
	/**
	 * Reports success without touching mPostRequest, so the body written by getInputInstantValue
	 * is kept.
	 */
	@Override
	protected boolean post(Object tblTrame) {return(true);}



}
