/*
 * Fetches real-time status from the "status" endpoint and lets the caller acknowledge alerts.
 * Replies to GET and POST both go to handleState. post() builds no body, so POST bodies come only
 * from the two acknowledgement methods. Each of them sets the server domain, switches to POST,
 * writes the body and starts the request.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    * Données temps réel
 */
public class URLStatus extends BaseGestionURL {

	public URLStatus(Product product) {
		super(product);

		mTAG=URLStatus.class.getSimpleName();
		mCodeURL=CtesWFBL.URL_STATUS;
		endpoint = "status";
	}



	@Override
	protected int litReponseGET(String str) {
		return(handleState(str));
	}

	@Override
	protected int litReponsePOST(String str) {
		return(handleState(str));
	}

	@Override
	protected boolean post(Object tblTrame) {
		// Returning false means no POST body is prepared through this path.
		return(false);
	}

	@Override
	protected boolean get() {return(true);}

	/**
	 * Acquittement des alertes pour les sorties.
	 */
	public boolean ackOutputsAlerts(Boolean bAlloff) {

		// Targets the web domain; bAlloff decides whether the server is used.
		mURLServeurStr= WebConstants.getDomain(App.getInstance());

		mbUseServeur=bAlloff;

		boolean bOK=false;

		mbIsGET=false;

		try {
			JSONObject jo=new JSONObject();

			JSONArray ja=new JSONArray();

			ja.put(0xff);

			jo.put("outputsAlerts", ja);

			mPostRequest=jo.toString();

			bOK=true;

		} catch (Exception localException) {
		}

		// The request starts only when the body was built; mbIsGET stays false afterwards, so this
		// instance remains in POST mode.
		if (bOK)
			demandeDemarrage();

		return(bOK);
	}

	/**
	 * Acquittement des alertes pour les entrées.
	 */
	public boolean ackInputsAlerts(Boolean bAlloff) {

		mURLServeurStr= WebConstants.getDomain(App.getInstance());

		mbUseServeur=bAlloff;

		boolean bOK=false;

		mbIsGET=false;

		try {
			JSONObject jo=new JSONObject();

			JSONArray ja=new JSONArray();

			JSONObject jTmp=new JSONObject();

			// The resulting body is {"inputsAlerts":[{"type":255,"inputs":{"255":[255]}}]}.
			jTmp.put("type", 0xff);

			JSONObject joInputs=new JSONObject();

			JSONArray jaInputs=new JSONArray();

			jaInputs.put(0xff);

			joInputs.put(String.valueOf(0xff), jaInputs);

			jTmp.put("inputs", joInputs);

			ja.put(jTmp);

			jo.put("inputsAlerts", ja);

			mPostRequest=jo.toString();

			bOK=true;

		} catch (Exception localException) {
		}

		if (bOK)
			demandeDemarrage();

		return(bOK);

	}


}
