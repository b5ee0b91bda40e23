package fr.welmevio.connectedpool.com.http.traitements;

import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.http.Utils;
import fr.welmevio.connectedpool.com.requesters.HttpRequester;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module request per instance. Subclasses set endpoint and mCodeURL, build mPostRequest in
 * post(), and parse replies in litReponseGET/POST. Being a Thread, an instance can be started once
 * only; a second lecture or ecriture makes start() throw IllegalThreadStateException.
 */
public class BaseGestionURL extends Thread {

	// initialise un tag pour investigations de debug
	public String mTAG = BaseGestionURL.class.getSimpleName();

	// produit concerné par la requête
	protected Product mProduct;

	// donnees
	protected String mGetRequest;
	protected String mPostRequest;

	// domaine du serveur à utiliser
	protected String mURLServeurStr;

	// renseigne si la requête est un GET (sinon POST)
	boolean mbIsGET;

	// renseigne si on passe par le serveur distant plutôt que par le module en local
	protected boolean mbUseServeur;


	// code d'URL en cours de traitement
	protected int mCodeURL;

	// endpoint à utiliser suivant la URL voulu
	protected String endpoint;

	// constructeur
	public BaseGestionURL(Product product) {
		mProduct = product;
		mGetRequest = "";
		mPostRequest = "";
		mURLServeurStr = "";
		mbIsGET = true;
		mbUseServeur = false;
		// Sent back in every end notification. Subclasses replace it; URLConfiguration uses 41.
		mCodeURL = 2;
		endpoint = "";
	}

	// -----------------------------------------------------------------------------------------
	// lecture (GET) et écriture (POST), renvoient si la requête a été lancée
	// -----------------------------------------------------------------------------------------

	public boolean lecture(boolean useServeur) {

		boolean resultAction = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = useServeur;
		// c'est bien une GET
		mbIsGET = true;
		// The base get() returns false, so without a subclass override no GET is ever started.
		if (get()) {
			demandeDemarrage();
			resultAction = true;
		}
		return resultAction;
	}

	public boolean ecriture(boolean useServeur, Object wantedState) {

		boolean resultAction = false;

		mURLServeurStr = WebConstants.getDomain(App.getInstance());
		mbUseServeur = useServeur;
		// c'est bien une Post
		mbIsGET = false;
		if (post(wantedState)) {
			demandeDemarrage();
			resultAction = true;
		}
		return resultAction;
	}

	private void gereTransmission() {

		// Création de l'url à utiliser
		String url = donneURL();

		WebRequest request = WebConstants.createWebRequest(mbIsGET ? WebConstants.REQUEST_URL_GET : WebConstants.REQUEST_URL_POST, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// response
						Log.e("Response", response.toString());
						if (mbIsGET) {
							// on lit le retour
							int erreur = litReponseGET(response.toString());
							// A parser result of 200 maps to outcome 1; anything else maps to 13,
							// carrying the parser's code as the error.
							if (erreur == 200) {
								notifieFinTraitementURL(mbIsGET, 1, erreur);
							} else {
								notifieFinTraitementURL(mbIsGET, 13, erreur);
							}
						} else {
							// on est en POST
							int erreur = litReponsePOST(response.toString());
							if (erreur == 200) {
								notifieFinTraitementURL(mbIsGET, 1, erreur);
							} else {
								notifieFinTraitementURL(mbIsGET, 13, erreur);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// error
						Log.e("Response error", error.toString());
						// Network-level failures carry error code 0.
						notifieFinTraitementURL(mbIsGET, 13, 0);
					}
				}
		);
		// Remote server gets a single attempt with a 40 s timeout. The local module gets a 20 s
		// timeout and up to 2 retries, with no backoff growth.
		if (mbUseServeur) {
			request.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0.0F));
		} else {
			request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 0.0F));
		}

		// headers
		HashMap<String, String> headers = new HashMap<>();
		if (mbUseServeur) {
			String token = App.getInstance().getUserToken();
			// Without a user token the remote call cannot be authorised. It is reported as failed
			// with 13 before anything is queued.
			if (token.equals("")) {
				notifieFinTraitementURL(mbIsGET, 13, 0);
				return;
			} else {
				headers.put("Authorization", token);
				headers.put("Accept", "version=2.0");
			}
		} else {
			headers.put("Connection", "close");
		}
		// in all cases
		headers.put("Date", donneDateHeure());
		// add
		request.addHeaders(headers);


		// corps de la requête pour un POST
		if (!mbIsGET) {
			try {
				// A body that is not valid JSON is only logged, and the request is still sent
				// without params.
				request.addParams(new JSONObject(mPostRequest));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.e("Request", request.getUrl());
		// This thread ends once the request is queued; the reply arrives later through the
		// listeners.
		App.getInstance().addToRequestQueue(request);
	}

	// override des threads
	@Override
	public void run() {
		gereTransmission();
	}

	// demande le démarrage de la gestion de connexion
	void demandeDemarrage() {
		start();
	}

	protected String donneURL() {

		String URLStr = "";

		// on choisit le type d'url à utiliser : serveur distant ou module en local
		if (mbUseServeur) {
			URLStr = "https://" + mURLServeurStr + "/api/module/";
		} else {
			URLStr = "http://" + mProduct.communicationData.getAddress() + "/v2/module/";
		}

		// URL de base
		// on regarde si c'est un module seul ou un module rattaché à un parent

		if (!mProduct.generalData.getParentSN().isEmpty()) {
			// A child module is addressed through its parent's SN and identified by an SN suffix
			// after the endpoint.
			URLStr += mProduct.generalData.getParentSN();
		} else {
			// c'est un module seul donc SN du module
			URLStr += mProduct.manufacturerData.getSN();
		}

		// ajouter le endPoint
		URLStr += "/" + endpoint;

		if (!mProduct.generalData.getParentSN().isEmpty()) {
			// c'est un module fils, on ajoute une partie du SN du module en question
			URLStr += "/" + mProduct.manufacturerData.getSN().substring(mProduct.manufacturerData.getSN().length() - 10, mProduct.manufacturerData.getSN().length() - 4);
		}

		// on a l'url à utiliser on l'envoie
		return URLStr;
	}

	// renvoie au requester le résultat du traitement de la requête
	private void notifieFinTraitementURL(boolean ret, int eCodeURL, int erreur) {

		// Any exception here is dropped silently, including a requester that is not an
		// HttpRequester.
		try {

			// on informe le produit que l'on a fini de traiter les datas
			Bundle bundle;
			// on envoie le bundle
			if (mProduct.manufacturerData != null) {
				bundle = WFBLUtils.BundleNotification(mCodeURL, ret, eCodeURL, erreur, mProduct.manufacturerData.getSN());
			} else {
				bundle = WFBLUtils.BundleNotification(mCodeURL, ret, eCodeURL, erreur, "");
			}

			HttpRequester requester = (HttpRequester) mProduct.getRequester();
			HTTPEvent event = new HTTPEvent(mProduct, CtesWFBL.NOTIFICATION_END_WORKURL, bundle);
			requester.onHTTPEvent(event);
		} catch (Exception ex) {

		}
	}

	// --------------------------------------
	// donne la date courante normalisée pour le header "Date" de la requête
	// --------------------------------------

	private String donneDateHeure() {

		// format voulu
		String timeToUse;

		// A new formatter on every call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.FRANCE);

		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		timeToUse = simpleDateFormat.format(currentDate);
		return timeToUse;
	}

	protected boolean get() {
		return false;
	}

	protected int litReponseGET(String responseBody) {
		return 0;
	}

	protected boolean post(Object wantedState) {
		return false;
	}

	protected int litReponsePOST(String responseBody) {
		return 0;
	}

	// Fonction de gestion des states commune à plusieurs
	// renvoie le code erreur
	int handleState(String responseBody) {
		try {
			JSONObject jObj = new JSONObject(responseBody);
			String codeError[] = new String[1];
			// codeError is a one-slot out-parameter reused for every key below. Read it right
			// after each successful lookup.
			if (Utils.getJSONValue(jObj, "error", codeError)) {
				return Integer.parseInt(codeError[0]);
			} else {

				// Battery
				if (Utils.getJSONValue(jObj, "battery", codeError)) {
					mProduct.generalData.setBatterie(mProduct.batteryToLevel(Integer.parseInt(codeError[0])));
					mProduct.generalData.setAlarmePile(mProduct.batteryAlertFromValue(Integer.parseInt(codeError[0])));
				}

				//hourAlarm
				mProduct.generalData.setAlarmeHeure(false);
				if (Utils.getJSONValue(jObj, "hourAlarm", codeError)) {
					mProduct.generalData.setAlarmeHeure(true);
				}

				//rssi
				if (Utils.getJSONValue(jObj, "rssi", codeError)) {
					mProduct.generalData.setRssi(Integer.parseInt(codeError[0]));
				}

				// On regarde si on est en communication ou non
				if (Utils.getJSONValue(jObj, "radio", codeError)) {
					// array
					JSONArray tableau = jObj.getJSONArray("radio");
					if (tableau.length() > 0) {
						mProduct.communicationData.setCommunicating(true);
					} else {
						mProduct.communicationData.setCommunicating(false);
					}
				} else {
					mProduct.communicationData.setCommunicating(false);
				}

				// On récupère le dialogTimeStamp
				if (Utils.getJSONValue(jObj, "dialogTimeStamp", codeError)) {
					mProduct.communicationData.setDialogTime(codeError[0]);
				} else {
					mProduct.communicationData.setDialogTime("");
				}

				if (mProduct.inputsData != null) {
					JSONArray inputsArray = jObj.optJSONArray("sensorState");
					if (inputsArray != null) {
						for (int i = 0; i < inputsArray.length(); i++) {
							JSONObject inState = inputsArray.optJSONObject(i);
							if (inState != null) {
								int index_input = inState.optInt("index", -1);
								// A missing value is stored as Integer.MAX_VALUE. Entries with a
								// missing or out-of-range index are skipped.
								int intValue = inState.optInt("value", Integer.MAX_VALUE);
								if ((index_input >= 0) && (index_input < mProduct.inputsData.mInputs.length)) {
									mProduct.inputsData.mInputs[index_input].setCurrentValue(intValue);
								}
							}
						}
					}
				}

				// on regarde si on a des infos sur les relais
				if (mProduct.poolProgramming != null) {

					JSONArray relayArray = null;
					try {
						relayArray = jObj.getJSONArray("relay");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (relayArray != null) {

						// on reset les etats
						mProduct.poolProgramming.resetStatus();
						// Les relais peuvent ne pas être envoyés dans le bon
						// ordre on est donc obligé de boucler dessus et d'utiliser cet index.
						for (int i = 0; i < relayArray.length(); i++) {
							JSONObject relayState = relayArray.optJSONObject(i);
							if (relayState != null) {
								int relayIdx = relayState.optInt("index", -1);
								// Only indices 0 to 2 map to mPrograms; any other index is
								// ignored.
								if ((relayIdx >= 0) && (relayIdx < 3)) {
									// on update les données programme
									PoolProgramming.PoolProgram program = mProduct.poolProgramming.mPrograms[relayIdx];
									// on récupère le temps et on le converti au bon format
									if (Utils.getJSONValue(relayState, "time", codeError)) {
										// "04:00
										program.remainingDuration = Integer.parseInt(codeError[0].substring(0, 2)) * 60 + Integer.parseInt(codeError[0].substring(3));
									}

									if (Utils.getJSONValue(relayState, "origin", codeError)) {
										// Origin 0 sets the state from the remaining duration, 1
										// sets manual, 2 sets boost, and anything else sets
										// inactive. A non-numeric origin throws, and the whole
										// parse returns 19.
										switch (Integer.valueOf(codeError[0])) {
											case 0: {
												if (program.remainingDuration > 0) {
													program.state = PoolProgramming.PoolProgram.PoolProgramState.active;
												} else {
													program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
												}
											}
											break;
											case 1: {
												program.state = PoolProgramming.PoolProgram.PoolProgramState.manual;
											}
											break;
											case 2: {
												program.state = PoolProgramming.PoolProgram.PoolProgramState.boost;
											}
											break;
											default: {
												program.state = PoolProgramming.PoolProgram.PoolProgramState.inactive;
											}
											break;
										}
									}
								}
							}
						}
						// On a mis à jour les relais
						return 200;
					}
					// pas d'infos relais
					return 19;
				}
				// info trouvé
				return 200;
			}
		} catch (Exception ex) {
			return 19;
		}
	}
}
