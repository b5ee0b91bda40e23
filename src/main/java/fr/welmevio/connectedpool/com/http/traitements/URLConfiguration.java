package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

/**
 * Reads and writes the module "configuration" endpoint. GET and POST replies are parsed
 * identically.
 */
public class URLConfiguration extends BaseGestionURL {

	public URLConfiguration(Product product) {
		super(product);
		mTAG = URLConfiguration.class.getSimpleName();
		mCodeURL = CtesWFBL.URL_CONFIG;
		endpoint = "configuration";
	}

	@Override
	protected boolean post(Object wantedState) {

		boolean resultAction = false;

		try {
			Product product = (Product) wantedState;

			// on génère la demande de configuration
			JSONObject jObject = new JSONObject();

			// The name is sent only when it differs from the current one. mProduct.generalData
			// must be non-null for the comparison.
			if ((product.generalData != null) && (!mProduct.generalData.getName().equals(product.generalData.getName()))) {
				jObject.put("name", product.generalData.getName());
			}

			if (product.inputsData != null) {
				JSONObject jIn = new JSONObject();
				// Bounded by both the array length and getNbIn(). Keys are the input indices as
				// strings: "0", "1", and so on.
				for (int i = 0; (i < product.inputsData.mInputs.length) && (i < product.manufacturerData.getNbIn()); i++) {
					Input input = product.inputsData.mInputs[i];
					// construction de la chaine pour l'input en cours
					JSONObject jImputValue = new JSONObject();
					jImputValue.put("name", input.getName());
					jImputValue.put("type", input.getType());
					jImputValue.put("unit", input.getUnitType());
					jImputValue.put("function", input.getFunction());
					jImputValue.put("interval", input.getInterval());
					// on ajoute
					jIn.put(String.valueOf(i), jImputValue);
				}
				jObject.put("inputs", jIn);
			}

			// on ajoute les informations à l'URL
			mPostRequest = jObject.toString();
			// Any exception, such as wantedState not being a Product, leaves this false, so
			// ecriture starts nothing.
			resultAction = true;
		} catch (Exception ex) {

		}
		return resultAction;
	}

	/**
	 * Builds the body itself and starts the thread directly; post() is never called on this path.
	 */
	public boolean postInternetParams(Boolean useServeur, Object wantedState) {

		boolean resultAction = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = useServeur;
		// c'est bien une Post
		mbIsGET = false;

		try {
			GeneralData generalData = (GeneralData) wantedState;

			// on crée les paramètres internet
			JSONObject jObject = new JSONObject();
			// A webSrv value of 1 is sent as true; any other value is sent as false.
			jObject.put("web", generalData.getWebSrv() == 1);
			jObject.put("url", generalData.getWebURL());

			// on ajoute les informations à l'URL
			mPostRequest = jObject.toString();
			resultAction = true;
		} catch (Exception ex) {

		}
		if (resultAction) {
			demandeDemarrage();
		}
		return resultAction;
	}

	public boolean postName(Boolean useServeur, String name) {

		boolean resultAction = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = useServeur;
		// c'est bien une Post
		mbIsGET = false;

		try {
			// on crée le nom
			JSONObject jObject = new JSONObject();
			jObject.put("name", name);

			// on ajoute les informations à l'URL
			mPostRequest = jObject.toString();
			resultAction = true;
		} catch (Exception ex) {

		}
		if (resultAction) {
			demandeDemarrage();
		}
		return resultAction;
	}

	public boolean resetSensorData(Boolean useServeur, int index) {

		boolean resultAction = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = useServeur;
		// c'est bien une Post
		mbIsGET = false;

		try {
			// on génère la demande de configuration
			JSONObject jObject = new JSONObject();

			JSONObject jIn = new JSONObject();
			// on crée un objet ou on stoque les données d'une entrée
			JSONObject jImputValue = new JSONObject();

			jImputValue.put("reset", true);

			// Resets only the input at this index. The index is not checked against the input
			// count.
			jIn.put((String.valueOf(index)), jImputValue);

			jObject.put("inputs", jIn);

			// on ajoute les informations à l'URL
			mPostRequest = jObject.toString();
			resultAction = true;
		} catch (Exception ex) {

		}
		if (resultAction) {
			demandeDemarrage();
		}
		return resultAction;
	}

	// lecture de la réponse pour un GET et un post
	private int litReponse(String responseBody) {

		try {
			JSONObject jObj = new JSONObject(responseBody);

			String[] codeError = new String[1];
			if (Utils.getJSONValue(jObj, "error", codeError)) {
				return Integer.parseInt(codeError[0]);
			} else {

				if (mProduct.generalData != null) {

					// name
					if (Utils.getJSONValue(jObj, "name", codeError)) {
						mProduct.generalData.setName(codeError[0]);
					}
					// web
					if (Utils.getJSONValue(jObj, "web", codeError)) {
						// Mirrors postInternetParams: true is stored as 1, anything else as 0.
						final int valeur = Boolean.parseBoolean(codeError[0]) ? 1 : 0;
						mProduct.generalData.setWebSrv(valeur);
					}

					// url
					if (Utils.getJSONValue(jObj, "url", codeError)) {
						mProduct.generalData.setWebURL(codeError[0]);
					}
				}

				if (mProduct.inputsData != null) {
					// When inputsData exists, a reply without an "inputs" object throws and
					// returns 19, even though name, web and url were already applied.
					JSONObject inState = jObj.getJSONObject("inputs");
					for (int i = 0; (i < mProduct.inputsData.mInputs.length && (i < mProduct.manufacturerData.getNbIn())); i++) {
						JSONObject jsonObjectInput = inState.optJSONObject(String.valueOf(i));
						if (jsonObjectInput != null) {
							mProduct.inputsData.mInputs[i].setType(jsonObjectInput.optInt("type", 0));
							mProduct.inputsData.mInputs[i].setName(jsonObjectInput.optString("name", ""));
							// An empty name falls back to the type's label, so setType must run
							// first.
							if ((mProduct.inputsData.mInputs[i].getName() == null) || mProduct.inputsData.mInputs[i].getName().isEmpty()) {
								mProduct.inputsData.mInputs[i].setName(App.getInstance().getString(mProduct.inputsData.mInputs[i].getTypeLabel()));
							}
							mProduct.inputsData.mInputs[i].setUnitType(jsonObjectInput.optInt("unit", 0));
							mProduct.inputsData.mInputs[i].setFunction(jsonObjectInput.optString("function", "x"));
							mProduct.inputsData.mInputs[i].setInterval(jsonObjectInput.optInt("interval", 0));
						} else {
							// Stops at the first missing index, leaving later inputs unchanged.
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			return 19;
		}
		return 200;
	}

	// parsing de la reponse dans le cas d'un GET
	@Override
	protected int litReponseGET(String responseBody) {
		return litReponse(responseBody);
	}

	// parsing de la reponse dans le cas d'un POST
	@Override
	protected int litReponsePOST(String responseBody) {
		return litReponse(responseBody);
	}

	// la lecture de la configuration est autorisée
	@Override
	protected boolean get() {
		// Lets lecture() start a GET; the base get() returns false.
		return true;
	}

}
