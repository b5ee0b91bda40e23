/*
 * Sends the app's requests to the web service through Volley and merges the answers into the
 * DataManager store, the App singleton and the lists held by HTTP_BaseLink. Most methods follow
 * one pattern: check the user token or the app token, build a WebRequest from a numeric request
 * type with a success listener and an error listener, add an Authorization header and a JSON body,
 * then queue it on App's request queue. Results therefore arrive later, through optional success
 * and error Runnables. getUserWithHisModules feeds updateProducts, which removes stale products
 * and then sets each product's online flags from HTTP_BaseLink's lists before clearing them.
 * Several methods stamp sentAt or updatedAt locally before sending, so the local record changes
 * even when the request is skipped or fails.
 */
package fr.welmevio.connectedpool.com.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.UnWFForAdd;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cette classe se charge de gerer les requêtes de communication avec le webRequest
 */

public class Networking {

    /**
     * IJC
     */

    public static void getUserWithHisModules(Runnable successRunnable, final Runnable errorRunnable) {
        // Fetches the user's modules, merges each one into the local device list by serial number,
        // records which are online, then hands both lists to updateProducts. Without a user token
        // it fails at once through errorRunnable. An err body, a transport error or a
        // JSONException also end in errorRunnable. successRunnable is not run here: it runs only
        // at the end of updateProducts.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // The listener runs when Volley delivers the response, after this method has returned, so
        // all of the merging below happens asynchronously and later calls on DataManager may
        // already have run.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 9,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Any non-null err key counts as a failure, whatever it contains;
                                // the listener never reads the error details.
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // ownProducts ends as the local snapshot plus every web module
                                    // that gets created locally below. webProducts holds every
                                    // server module that converted to a Product. updateProducts
                                    // compares the two by serial.
                                    ArrayList<Product> ownProducts = new ArrayList<>();
                                    ArrayList<Product> webProducts = new ArrayList<>();
                                    ownProducts.clear();
                                    // The loops run over this snapshot because saveProduct and
                                    // addProductToDevicesList below change the live device list
                                    // while the response is being merged.
                                    ArrayList<Product> localProducts = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
                                    ownProducts.addAll(localProducts);

                                    webProducts.clear();
                                    // The online-serial list is rebuilt from this response alone.
                                    // updateProducts reads it later, and clearAllLists empties it
                                    // once the status pass is done.
                                    HTTP_BaseLink.getInstance().getListeIDsServeur().clear();
                                    try {
                                        // getJSONArray throws when modules is missing or is not an
                                        // array. The catch then runs errorRunnable before any
                                        // product has been saved, although the online list has
                                        // already been cleared.
                                        for (int i = 0; i < response.getJSONArray("modules").length(); i++) {
                                            JSONObject json = (JSONObject) response.getJSONArray("modules").get(i);
                                            // A module that convertIJCModuleToProduct cannot turn
                                            // into a Product (null) is skipped completely: it is
                                            // not merged, not created locally and not counted as
                                            // present on the server, so updateProducts may treat a
                                            // matching local product as stale.
                                            Product prod = DataManager.getInstance().convertIJCModuleToProduct(json);
                                            if (prod != null) {
                                                webProducts.add(prod);
                                                // A module counts as online only when the server
                                                // flags it isOnline and the product is IJC
                                                // compatible. Its serial number, not the server id,
                                                // goes into the list, because updateProducts matches
                                                // by serial.
                                                if (json.optBoolean("isOnline") && prod.isIJCCompatible()) {
                                                    Log.e(json.optString("name"), "is online");
                                                    HTTP_BaseLink.getInstance().getListeIDsServeur().add(prod.manufacturerData.getSN());
                                                } else {
                                                    Log.e(json.optString("name"), "is offline");
                                                }
                                            }
                                        }

                                        // On met à jour les données obtenues depuis le WebService en local et sur le Web Service (pour les devices qui n'existeraient plus en local)
                                        for (Product prod : webProducts) {
                                            // Matching is by serial number. The first local
                                            // product with the same serial takes the server data,
                                            // and the inner loop breaks right after it.
                                            boolean containedInLocal = false;
                                            for (Product dev : localProducts) {
                                                if (prod.manufacturerData.getSN().equals(dev.manufacturerData.getSN())) { // Si on trouve ce produit en local
                                                    // An empty server id never overwrites a local web
                                                    // id.
                                                    String idIJC = prod.manufacturerData.getIdIJC();
                                                    if (!idIJC.isEmpty()) {
                                                        dev.manufacturerData.setIdIJC(idIJC);
                                                    }
                                                    // Location is copied only when the server has one
                                                    // set, so a missing server location never clears the
                                                    // local one.
                                                    if (prod.generalData.isLocationSet()) {
                                                        dev.generalData.setLocationLabel(prod.generalData.getLocationLabel());
                                                        dev.generalData.setLatitude(prod.generalData.getLatitude());
                                                        dev.generalData.setLongitude(prod.generalData.getLongitude());
                                                    }
                                                    // justCreated is set to true only when the server
                                                    // has neither an updatedAt nor a sentAt for the
                                                    // module; any server timestamp clears it.
                                                    if (prod.generalData.getUpdatedAt().isEmpty() && prod.generalData.getSentAt().isEmpty()) {
                                                        dev.generalData.setJustCreated(true);
                                                    } else {
                                                        dev.generalData.setJustCreated(false);
                                                    }
                                                    // The water-budget flag and the remote configuration
                                                    // are taken from the server module whenever the
                                                    // serials match, independently of the timestamp sync
                                                    // below.
                                                    dev.generalData.setAutomaticWaterBudget(prod.generalData.isUsingAutomaticWaterBudget());
                                                    dev.setRemoteConfiguration(prod);

                                                    // Input ids are copied by position, up to the
                                                    // shorter of the two input arrays. Example: 4 server
                                                    // inputs and 3 local ones copy indexes 0 to 2.
                                                    // Inputs beyond the shorter length keep their ids.
                                                    if (prod.inputsData != null && dev.inputsData != null) {
                                                        for (int i = 0; i < prod.inputsData.mInputs.length && i < dev.inputsData.mInputs.length; i++) {
                                                            dev.inputsData.mInputs[i].setId(prod.inputsData.mInputs[i].getId());
                                                        }
                                                    }

                                                    // This first save stores the ids, location and flags
                                                    // even when the timestamp sync below changes nothing
                                                    // else.
                                                    DataManager.getInstance().saveProduct(dev);

                                                    // Location flows the other way only when the server
                                                    // has no label but the local product has a location
                                                    // set.
                                                    if (prod.generalData.getLocationLabel().isEmpty() && dev.generalData.isLocationSet()) {
                                                        // si le produit n'a pas de localisation dans ijc, mais que l'appli en a une
                                                        updateIJCLocation(dev);
                                                    }

                                                    // Without a cached current copy, none of the
                                                    // timestamp sync runs; only the fields saved above
                                                    // are merged.
                                                    Product devCache = DataManager.getInstance().getDeviceCache(dev); // peut être null
                                                    if (devCache != null) {
                                                        // The cache gets the server id and the input ids
                                                        // only when DataManager also has a last device for
                                                        // this product; the timestamp sync below runs either
                                                        // way.
                                                        if (DataManager.getInstance().getLastDevice(dev) != null) {
                                                            devCache.manufacturerData.setIdIJC(idIJC);
                                                            // apply inputdata IDs
                                                            if (prod.inputsData != null && devCache.inputsData != null) {
                                                                for (int i = 0; i < prod.inputsData.mInputs.length && i < devCache.inputsData.mInputs.length; i++) {
                                                                    devCache.inputsData.mInputs[i].setId(prod.inputsData.mInputs[i].getId());
                                                                }
                                                            }
                                                        }

                                                        // The sync picks one of three cases from millisecond
                                                        // timestamps. Server sentAt 2000, updatedAt 1000 and
                                                        // cache sentAt 1500 take this first case, where
                                                        // server data wins. Server sentAt 1000, updatedAt
                                                        // 2000 and cache updatedAt 1500 take the second
                                                        // case, where server edits go into the cache. The
                                                        // same server values with cache updatedAt 2500 take
                                                        // the third case, where local edits are pushed to
                                                        // the server.
                                                        boolean serverSentAfterServeurUpdated = WFBLUtils.getDateMillis(prod.generalData.getSentAt()) > WFBLUtils.getDateMillis(prod.generalData.getUpdatedAt());
                                                        if (serverSentAfterServeurUpdated &&
                                                                WFBLUtils.getDateMillis(prod.generalData.getSentAt()) > WFBLUtils.getDateMillis(devCache.generalData.getSentAt())) {
                                                            // Les données sur le WS ont été envoyées après avoir mis à jour le WS,
                                                            // on applique donc les données du WS en local.
                                                            dev.generalData.setName(prod.generalData.getName());
                                                            dev.generalData.setSentAt(prod.generalData.getSentAt());
                                                            dev.generalData.setUpdatedAt(prod.generalData.getUpdatedAt());
                                                            // Input fields are copied only when the server
                                                            // module has inputs data.
                                                            if (prod.inputsData != null) {
                                                                prod.inputsData.copyFieldsTo(dev.inputsData);
                                                            }
                                                            DataManager.getInstance().saveProduct(dev);

                                                            devCache.generalData.setName(prod.generalData.getName());
                                                            devCache.generalData.setSentAt(prod.generalData.getSentAt());
                                                            devCache.generalData.setUpdatedAt(prod.generalData.getUpdatedAt());
                                                            if (prod.inputsData != null) {
                                                                prod.inputsData.copyFieldsTo(devCache.inputsData);
                                                            }

                                                            // After the server copy, the current copy is dropped
                                                            // when dataHasBeenSent reports the cache as sent.
                                                            // Otherwise it is saved back as current, but only
                                                            // when a last device exists.
                                                            boolean dataHasBeenSent = devCache.dataHasBeenSent();
                                                            if (dataHasBeenSent) {
                                                                DataManager.getInstance().dropCurrent(dev.manufacturerData.getSN());
                                                            } else if (DataManager.getInstance().getLastDevice(dev) != null) {
                                                                DataManager.getInstance().saveCurrent(devCache);
                                                            }
                                                        } else {

                                                            // On vérifie si les données ont changées et le cas échéant on met à jour le WS
                                                            long serverUpdatedMillis = WFBLUtils.getDateMillis(prod.generalData.getUpdatedAt());
                                                            long sentMillis = WFBLUtils.getDateMillis(prod.generalData.getSentAt());

                                                            // Second case: the server was not sent after its own
                                                            // update, and its updatedAt is newer than the
                                                            // cache's. A zero server updatedAt skips the whole
                                                            // copy.
                                                            if (!(serverSentAfterServeurUpdated) &&
                                                                    WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt()) < serverUpdatedMillis) {
                                                                if (serverUpdatedMillis != 0) {
                                                                    // pushToDCache records whether the name or the
                                                                    // inputs actually differ. When neither does, the
                                                                    // cache and its timestamps stay as they were and
                                                                    // nothing is saved.
                                                                    boolean pushToDCache = false;
                                                                    // nom
                                                                    String name = prod.generalData.getName();
                                                                    // An empty server name never replaces the cached
                                                                    // one.
                                                                    if (!name.isEmpty() && !name.equals(devCache.generalData.getName())) {
                                                                        pushToDCache = true;
                                                                        devCache.generalData.setName(name);
                                                                    }
                                                                    // input
                                                                    if (prod.inputsData != null && prod.inputsData.isDifferent(devCache.inputsData, devCache.manufacturerData.getNbIn(), devCache.manufacturerData.getNbOut())) {
                                                                        pushToDCache = true;
                                                                        prod.inputsData.copyFieldsTo(devCache.inputsData);
                                                                    }
                                                                    // Timestamps are copied only together with a real
                                                                    // change, so an identical cache keeps its own dates
                                                                    // and can take this same case again on the next
                                                                    // fetch.
                                                                    if (pushToDCache) {
                                                                        devCache.generalData.setSentAt(prod.generalData.getSentAt());
                                                                        devCache.generalData.setUpdatedAt(prod.generalData.getUpdatedAt());
                                                                        DataManager.getInstance().saveCurrent(devCache);
                                                                    }
                                                                }
                                                            } else if (WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt()) > serverUpdatedMillis || WFBLUtils.getDateMillis(devCache.generalData.getSentAt()) > sentMillis) {
                                                                // Si les données cache en local sont plus récentes que celles du WS,
                                                                // on applique les données en local sur le web service.
                                                                boolean dataHasBeenSent = WFBLUtils.getDateMillis(devCache.generalData.getSentAt()) > WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt());
                                                                // Third case: the cache's updatedAt or sentAt is
                                                                // newer than the server's. dataHasBeenSent is read
                                                                // from the cache's own timestamps just before, as
                                                                // sent after updated. Example: cache sentAt 3000 and
                                                                // updatedAt 2500 give true, so a sent report
                                                                // follows.
                                                                boolean localSetServeurNeedUpdating = false;

                                                                // The module is pushed only when the server's name
                                                                // or inputs differ from the cache. A difference in
                                                                // timestamps alone leads at most to a sent report.
                                                                String lastName = prod.generalData.getName();
                                                                if (!lastName.isEmpty() && !lastName.equals(devCache.generalData.getName())) {
                                                                    localSetServeurNeedUpdating = true;
                                                                }
                                                                if (prod.inputsData != null && prod.inputsData.isDifferent(devCache.inputsData, devCache.manufacturerData.getNbIn(), devCache.manufacturerData.getNbOut())) {
                                                                    localSetServeurNeedUpdating = true;
                                                                }
                                                                if (localSetServeurNeedUpdating) {
                                                                    // dataHasBeenSent was read before updateIJCModule
                                                                    // stamps a new updatedAt on the cache, which would
                                                                    // otherwise make sentAt the older date. The report
                                                                    // is chained into the success callback, so it
                                                                    // follows the push; the error Runnable is null, so a
                                                                    // failed push skips it.
                                                                    updateIJCModule(devCache, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (dataHasBeenSent) {
                                                                                IJCReportModuleDatasSent(devCache);
                                                                            }
                                                                        }
                                                                    }, null);
                                                                } else if (dataHasBeenSent) {
                                                                    // With no differing fields, the sent report is made
                                                                    // directly, without pushing the module.
                                                                    IJCReportModuleDatasSent(devCache);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // A serial that matches locally never goes through the
                                                    // creation path below, with or without a cache entry.
                                                    containedInLocal = true;
                                                    break;
                                                }
                                            }

                                            // A server module with no local match is stored as a
                                            // new local product with empty programming timestamps.
                                            // It joins ownProducts, so updateProducts does not
                                            // treat it as stale.
                                            if (!containedInLocal) { // if we havent found this online product on our local list, create it
                                                prod.generalData.setProgrammingUpdatedAt("");
                                                prod.generalData.setProgrammingSentAt("");
                                                DataManager.getInstance().saveProduct(prod);
                                                // A current copy is kept only while the new
                                                // product's data is not yet reported as sent.
                                                if (!prod.dataHasBeenSent())
                                                    DataManager.getInstance().saveCurrent(prod);

                                                ownProducts.add(prod);

                                                // The product is also added to the live device list,
                                                // which the status pass in updateProducts reads
                                                // through a fresh snapshot.
                                                DataManager.getInstance().addProductToDevicesList(prod);
                                            }
                                        }

                                        // The modules array is removed before the rest of the
                                        // response is stored as the user JSON, so the user JSON
                                        // holds only the user fields; removeProduct later reads
                                        // its id.
                                        response.remove("modules");
                                        App.getInstance().setUserJSON(response);

                                        // Control passes to updateProducts, which calls
                                        // successRunnable once its stale-product pass and its
                                        // status update are done.
                                        updateProducts(ownProducts, webProducts, successRunnable, errorRunnable);

                                    } catch (JSONException e) {
                                        // A JSONException stops the merge midway. Products saved
                                        // before it stay saved, the user JSON is not replaced and
                                        // updateProducts does not run.
                                        if (errorRunnable != null) {
                                            errorRunnable.run();
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport error leaves local data and the online list as they were
                        // before the request.
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        // The user token is sent as the whole Authorization value; getUserToken stores it already
        // prefixed with its token type.
        headers.put("Authorization", App.getInstance().getUserToken());

        webRequest.addHeaders(headers);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void updateProducts(final ArrayList<Product> ownProducts, final ArrayList<Product> IJCProducts, final Runnable successRunnable, final Runnable errorRunnable) {
        // Starts one thread per own product to remove those that have a web id but no longer
        // appear among the server's modules, matched by serial, and afterwards updates the online
        // flags. startSignal is counted down only after every thread has been started. doneSignal
        // holds one count per product, and each doneRunnable releases exactly one count on both of
        // its branches.
        final CountDownLatch startSignal = new CountDownLatch(1);
        // With an empty ownProducts, doneSignal starts at zero.
        final CountDownLatch doneSignal = new CountDownLatch(ownProducts.size());
        for (final Product product : ownProducts) {
            Runnable doneRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean productIsOnline = false;
                    // A product counts as present on the server when any web product has the same
                    // serial number.
                    for (Product ijcProduct : IJCProducts) {
                        if (product.manufacturerData.getSN().equals(ijcProduct.manufacturerData.getSN())) {
                            productIsOnline = true;
                            break;
                        }
                    }
                    // removeProduct is called with removeOniWSlink false, so a stale product is
                    // only dropped locally and no web request is sent. A product without a web id
                    // is kept even if the server lacks it.
                    if (!productIsOnline && !product.manufacturerData.getIdIJC().isEmpty()) {
                        Networking.removeProduct(product, false, null);
                        doneSignal.countDown();
                    } else {
                        doneSignal.countDown();
                    }
                }
            };
            (new Thread(new Worker(startSignal, doneRunnable))).start();
        }
        // This last Worker gets doneSignal, whose count matches the number of per-product threads
        // started above.
        Worker worker = new Worker(doneSignal, new Runnable() {
            @Override
            public void run() {
                // The status pass is posted to the main looper, so it and successRunnable run on
                // the main thread, whichever thread released doneSignal.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh snapshot is taken after the removals, so products dropped above
                        // are not updated, and products created in getUserWithHisModules are.
                        ArrayList<Product> ownProducts = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

                        // Met à jour l'état de connexion de chaque produit
                        for (Product product : ownProducts) {
                            // if online?
                            boolean online = false;
                            // Local-network matches are made by serial number. A match sets byNet
                            // plus the web id and the address with the discovered port, which the
                            // module URLs are built on ("http://<address>/v2/module/..."). No match
                            // clears byNet.
                            ArrayList<UnWFForAdd> listeWFToAdd = HTTP_BaseLink.getInstance().getListeWFToAdd();
                            // A null discovery list leaves online false, which clears byNet below.
                            if (listeWFToAdd != null) {
                                for (UnWFForAdd un : listeWFToAdd) {
                                    if (product.manufacturerData.getSN().equals(un.mMSN)) {
                                        // Only products with major software version 1 take the
                                        // software version found by the discovery; others keep
                                        // theirs.
                                        if (product.manufacturerData.getMajorVSoft() == 1) {
                                            product.manufacturerData.setVSoft(un.mVSoft);
                                        }
                                        product.manufacturerData.setIDWeb(un.mMID);
                                        product.communicationData.setAddress(un.mAdIP + ":" + un.mPort);

                                        product.communicationData.setByNet(true);
                                        product.communicationData.setOnline();
                                        online = true;
                                        break;
                                    }
                                }
                            }

                            if (!online) {
                                product.communicationData.setByNet(false);
                            }

                            // check web server for active connections
                            online = false;
                            // The web-server pass resets online on its own, so a product can end
                            // with byNet and byWebSrv both true. Either match calls setOnline; a
                            // product matched by neither list has both flags cleared.
                            ArrayList<String> listeIDsServeur = HTTP_BaseLink.getInstance().getListeIDsServeur();
                            if (listeIDsServeur != null) {
                                for (String moduleID : listeIDsServeur) {
                                    if (product.manufacturerData.getSN().equals(moduleID)) {
                                        product.communicationData.setByWebSrv(true);
                                        product.communicationData.setOnline();
                                        online = true;
                                        break;
                                    }
                                }
                            }
                            if (!online) {
                                product.communicationData.setByWebSrv(false);
                            }
                        }

                        // Both lists are emptied after use, so a later status pass sees only what
                        // a new fetch or a new discovery adds.
                        HTTP_BaseLink.getInstance().clearAllLists();

                        // successRunnable runs on the main thread, after every product's flags are
                        // set.
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                });
            }
        });
        (new Thread(worker)).start();
        startSignal.countDown();
    }

    public static void addModuleToUser(Product product) {
        addModuleToUser(product, null, null);
    }

    public static void addModuleToUser(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Registers a local product on the user's web account and merges the server's answer back
        // into it. Without a user token it fails at once through errorRunnable; an err body or a
        // transport error also runs errorRunnable.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 10,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // On met à jour l'id IJC du produit
                                    try {
                                        Log.e("addModuleToUser", product.generalData.getName());
                                        // The server-assigned id is set first. getString throws
                                        // when id is missing, and the empty catch below then skips
                                        // the whole merge, while the online check and
                                        // successRunnable still run.
                                        product.manufacturerData.setIdIJC(response.getString("id"));
                                        // The response itself is converted as a module to read the
                                        // server's location, dates, water budget, remote
                                        // configuration and input ids.
                                        Product dev = DataManager.getInstance().convertIJCModuleToProduct(response);
                                        // Server location is applied only when set; the check
                                        // further down can push the local location to the server
                                        // instead.
                                        if (dev.generalData.isLocationSet()) {
                                            product.generalData.setLocationLabel(dev.generalData.getLocationLabel());
                                            product.generalData.setLatitude(dev.generalData.getLatitude());
                                            product.generalData.setLongitude(dev.generalData.getLongitude());
                                        }
                                        // Same justCreated rule as in getUserWithHisModules: true
                                        // only when the server has neither timestamp.
                                        if (dev.generalData.getUpdatedAt().isEmpty() && dev.generalData.getSentAt().isEmpty()) {
                                            product.generalData.setJustCreated(true);
                                        } else {
                                            product.generalData.setJustCreated(false);
                                        }
                                        product.generalData.setAutomaticWaterBudget(dev.generalData.isUsingAutomaticWaterBudget());
                                        product.setRemoteConfiguration(dev);
                                        // Input ids are copied by position up to the shorter
                                        // array, as in the fetch merge.
                                        if (dev.inputsData != null && product.inputsData != null) {
                                            for (int i = 0; i < dev.inputsData.mInputs.length && i < product.inputsData.mInputs.length; i++) {
                                                product.inputsData.mInputs[i].setId(dev.inputsData.mInputs[i].getId());
                                            }
                                        }
                                        DataManager.getInstance().saveProduct(product);
                                        // The local location goes to the server only when the
                                        // server has none.
                                        if (dev.generalData.getLocationLabel().isEmpty() && product.generalData.isLocationSet()) {
                                            // si le produit n'a pas de localisation dans ijc, mais que l'appli en a une
                                            Networking.updateIJCLocation(product);
                                        }
                                        // The cache copy gets the id and the input ids only when a
                                        // last device exists; this block reads
                                        // getDeviceCache(product) again at each step.
                                        if (DataManager.getInstance().getLastDevice(product) != null) {
                                            DataManager.getInstance().getDeviceCache(product).manufacturerData.setIdIJC(response.getString("id"));

                                            // apply inputdata IDs
                                            if (dev.inputsData != null) {
                                                if (DataManager.getInstance().getDeviceCache(product).inputsData != null) {
                                                    int i;
                                                    for (i = 0; i < dev.inputsData.mInputs.length && i < DataManager.getInstance().getDeviceCache(product).inputsData.mInputs.length; i++) {
                                                        DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].setId(dev.inputsData.mInputs[i].getId());
                                                    }
                                                }
                                            }
                                            // The cache is saved as current with its new ids
                                            // before the timestamp checks below read it.
                                            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(product));
                                        }

                                        // The timestamp sync mirrors getUserWithHisModules with
                                        // two differences: the server-wins case copies only the
                                        // name and dates, not inputs, and the push case runs
                                        // whenever the cache's updatedAt is newer, without
                                        // comparing fields first.
                                        Product devCache = DataManager.getInstance().getDeviceCache(product);
                                        if (devCache != null) {
                                        // serverSentAfterServeurUpdated uses only the server's own
                                        // two timestamps. Example: sentAt 2000 and updatedAt 1000
                                        // give true.
                                        boolean serverSentAfterServeurUpdated = WFBLUtils.getDateMillis(dev.generalData.getSentAt()) > WFBLUtils.getDateMillis(dev.generalData.getUpdatedAt());
                                        if (serverSentAfterServeurUpdated &&
                                                WFBLUtils.getDateMillis(dev.generalData.getSentAt()) > WFBLUtils.getDateMillis(devCache.generalData.getSentAt())) {
                                            // Les données sur le WS ont été envoyées après avoir mis à jour le WS,
                                            // on applique donc les données du WS en local.
                                            product.generalData.setName(dev.generalData.getName());
                                            product.generalData.setSentAt(dev.generalData.getSentAt());
                                            product.generalData.setUpdatedAt(dev.generalData.getUpdatedAt());
                                            DataManager.getInstance().saveProduct(product);

                                            devCache.generalData.setName(dev.generalData.getName());
                                            devCache.generalData.setSentAt(dev.generalData.getSentAt());
                                            devCache.generalData.setUpdatedAt(dev.generalData.getUpdatedAt());
                                            boolean cachedDataSent = devCache.dataHasBeenSent();

                                            // When dataHasBeenSent reports the cache as sent the
                                            // current copy is dropped; otherwise it is saved, only
                                            // when a last device exists.
                                            if (cachedDataSent) {
                                                DataManager.getInstance().dropCurrent(product.manufacturerData.getSN());
                                            } else if (DataManager.getInstance().getLastDevice(product) != null) {
                                                DataManager.getInstance().saveCurrent(devCache);
                                            }
                                        }

                                        // On vérifie si les données ont changées et le cas échéant on met à jour le WS
                                        long serverUpdatedMillis = WFBLUtils.getDateMillis(dev.generalData.getUpdatedAt());
                                        // These checks are not chained to the case above. After a
                                        // server-wins copy the cache's updatedAt equals the
                                        // server's, so neither branch below fires: with 2000
                                        // copied, 2000 < 2000 and 2000 > 2000 are both false.
                                        if (!(serverSentAfterServeurUpdated) &&
                                                WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt()) < serverUpdatedMillis) {
                                            // As in the fetch merge, a zero server updatedAt skips
                                            // the copy, and only a non-empty name that differs is
                                            // taken. Inputs are not compared in this case.
                                            if (serverUpdatedMillis != 0) {
                                                boolean pushToDCache = false;
                                                String name = dev.generalData.getName();
                                                if (!name.isEmpty() && !name.equals(devCache.generalData.getName())) {
                                                    pushToDCache = true;
                                                    devCache.generalData.setName(name);
                                                }
                                                if (pushToDCache) {
                                                    devCache.generalData.setSentAt(dev.generalData.getSentAt());
                                                    devCache.generalData.setUpdatedAt(dev.generalData.getUpdatedAt());
                                                    DataManager.getInstance().saveCurrent(devCache);
                                                }
                                            }
                                        } else if (WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt()) > serverUpdatedMillis) {
                                            // Si les données cache en local sont plus récentes que celles du WS,
                                            // on applique les données en local sur le web service.
                                            boolean dataHasBeenSent = WFBLUtils.getDateMillis(devCache.generalData.getSentAt()) > WFBLUtils.getDateMillis(devCache.generalData.getUpdatedAt());
                                            // dataHasBeenSent was read before updateIJCModule
                                            // stamps a new updatedAt on the cache. The sent report
                                            // follows only a successful push, because the error
                                            // Runnable is null.
                                            updateIJCModule(devCache, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (dataHasBeenSent) {
                                                        IJCReportModuleDatasSent(devCache);
                                                    }
                                                }
                                            }, null);
                                        }
                                        }

                                    } catch (JSONException e) {
                                    }
                                    // Si le module renvoyé était online, alors on ajoute son SN à la liste des devices online
                                    if (response.optBoolean("isOnline")) {
                                        // The serial joins the online list that updateProducts'
                                        // status pass reads, when the server reports the module
                                        // online.
                                        HTTP_BaseLink.getInstance().getListeIDsServeur().add(product.manufacturerData.getSN());
                                    }

                                    // successRunnable runs after both the merge and the online
                                    // check, even when the merge stopped on a JSONException.
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // The body is built from DataManager's stored version of the product, not from the
            // object passed in.
            Product productConverted = DataManager.getInstance().getDevice(product);
            JSONObject moduleJSON = DataManager.getInstance().convertProductToIJCModule(productConverted);
            // id and programs are removed from the module before it is posted.
            moduleJSON.remove("id");
            moduleJSON.remove("programs");
            postParams.put("module", moduleJSON);
        } catch (JSONException e) {
        }
        // A JSONException while building leaves postParams without a module key, and the request
        // is still queued.
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    /**
     * Met à jour la localisation du module
     */
    public static void updateIJCLocation(final Product product) {
        updateIJCLocation(product, null, null);
    }

    public static void updateIJCLocation(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Returns silently, without running errorRunnable, when the product is null, is not IJC
        // compatible, has an empty web id, or the user token is empty.
        if (product == null) {
            return;
        }
        if (!product.isIJCCompatible()) {
            return;
        }
        if (product.manufacturerData.getIdIJC().isEmpty()) { // ne peut pas être appelé si la carte n'a pas été enregistré sur IJC !
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        // Uses request type 22, as updateIJCModule and updateIJCRssiAndBattery do; only the module
        // fields in the body differ between them.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 22,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // Only the web id and the location fields go into the module object.
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("id", product.manufacturerData.getIdIJC());
            moduleJSON.put("address", product.generalData.getLocationLabel());
            moduleJSON.put("latitude", product.generalData.getLatitude());
            moduleJSON.put("longitude", product.generalData.getLongitude());
            postParams.put("module", moduleJSON);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void updateIJCLocation(final ConnectedPool connectedPool) {
        updateIJCLocation(connectedPool, null, null);
    }

    public static void updateIJCLocation(final ConnectedPool connectedPool, final Runnable successRunnable, final Runnable errorRunnable) {
        // Sends only the pool's id and location as top-level fields, and on success decodes the
        // server's pool into the passed object and saves it. Without a user token it returns
        // silently, without running errorRunnable.
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 41,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // The response overwrites the local pool fields through
                                    // jsonIJCDecode before the save, so the server's version is
                                    // what gets stored.
                                    connectedPool.jsonIJCDecode(response);

                                    DataManager.getInstance().saveConnectedPool(connectedPool);

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // The pool fields go at the top level of the body, not inside a pool object as in
            // addConnectedPoolToUser.
            postParams.put("id", connectedPool.getId());
            postParams.put("address", connectedPool.getLocationLabel());
            postParams.put("latitude", connectedPool.getLatitude());
            postParams.put("longitude", connectedPool.getLongitude());
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void IJCReportModuleDatasSent(final Product product) {
        IJCReportModuleDatasSent(product, null, null);
    }

    public static void IJCReportModuleDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Indique que les données ont été envoyées au module
        if (product == null) {
            return;
        }
        String nowDate = WFBLUtils.getTimeRepresentation();
        product.generalData.setSentAt(nowDate);
        DataManager.getInstance().saveProduct(product);
        Product currentDevice = DataManager.getInstance().getDeviceCache(product);
        // The cache copy is touched only when getDeviceCache returns a product with the same
        // serial number.
        if (currentDevice != null && currentDevice.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
            currentDevice.generalData.setSentAt(nowDate);
        }

        if (!product.isIJCCompatible()) {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 30,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // On success the local stamp is replaced by the server's
                                    // sentAt, which is an empty string when the field is missing,
                                    // and justCreated is cleared.
                                    product.generalData.setSentAt(response.optString("sentAt"));
                                    product.generalData.setJustCreated(false);
                                    DataManager.getInstance().saveProduct(product);
                                    Product currentDevice = DataManager.getInstance().getDeviceCache(product);
                                    if (currentDevice != null && currentDevice.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                                        currentDevice.generalData.setSentAt(response.optString("sentAt"));
                                    }
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // The body carries only the web id, and it is sent even when empty.
            postParams.put("module", product.manufacturerData.getIdIJC());
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void updateConnectedPool(ConnectedPool connectedPool) {
        updateConnectedPool(connectedPool, null, null);
    }

    public static void updateConnectedPool(final ConnectedPool connectedPool, final Runnable successRunnable, final Runnable errorRunnable) {
        // Sends the whole encoded pool as the top-level body, with request type 41 as the pool
        // location update, then stores the server's version. Without a user token it returns
        // silently.
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 41,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    connectedPool.jsonIJCDecode(response);

                                    DataManager.getInstance().saveConnectedPool(connectedPool);

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        // jsonIJCEncode fills postParams directly; unlike addConnectedPoolToUser, the id stays in
        // the body.
        connectedPool.jsonIJCEncode(postParams);
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void addConnectedPoolToUser(ConnectedPool connectedPool) {
        addConnectedPoolToUser(connectedPool, null, null);
    }

    public static void addConnectedPoolToUser(final ConnectedPool connectedPool, final Runnable successRunnable, final Runnable errorRunnable) {
        // Creates the pool on the server: the encoded pool is sent under pool with its id removed,
        // and the decoded response replaces the pool's fields, including the id it returns, before
        // the save. Without a user token it returns silently.
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 42,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    connectedPool.jsonIJCDecode(response);

                                    DataManager.getInstance().saveConnectedPool(connectedPool);

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            JSONObject pool = new JSONObject();
            connectedPool.jsonIJCEncode(pool);
            pool.remove("id");
            postParams.put("pool", pool);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    /**
     * Met à jour le module du format API vers IJC
     */
    public static void updateIJCModule(Product product) {
        updateIJCModule(product, null, null);
    }

    public static void updateIJCModule(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Pushes the full module, without programs, to the server. updatedAt is stamped and
        // saveCurrent is called before any guard, so even a skipped or failed push leaves the
        // local change dated newer than the server's, which the sync in getUserWithHisModules
        // compares.
        if (product == null) {
            return;
        }
        product.generalData.setUpdatedAt(WFBLUtils.getTimeRepresentation());
        DataManager.getInstance().saveCurrent(product);
        if (!product.isIJCCompatible()) {
            return;
        }
        // With an empty web id there is no server module to update, so only the local stamp above
        // happens.
        if (product.manufacturerData.getIdIJC().isEmpty()) { // ne peut être appelé si la carte n'existe pas sur IJC !
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 22,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // On an err body the local updatedAt keeps the stamp made before
                                // the request.
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    try {
                                        // The response is parsed again from its string before
                                        // realyUpdatedAt is read. A missing field sets updatedAt
                                        // to an empty string, and a parse error only prints the
                                        // trace while successRunnable still runs.
                                        JSONObject jsonReceived = new JSONObject(response.toString());
                                        String newUpdateDate = jsonReceived.optString("realyUpdatedAt", "");
                                        product.generalData.setUpdatedAt(newUpdateDate);
                                        DataManager.getInstance().saveCurrent(product);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // The full conversion of the passed product is sent, not DataManager's stored version
            // as in addModuleToUser, and the id stays in the module.
            JSONObject moduleJSON = DataManager.getInstance().convertProductToIJCModule(product);
            moduleJSON.remove("programs");
            postParams.put("module", moduleJSON);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void updateIJCRemoteConfiguration(Product product) {
        updateIJCRemoteConfiguration(product, null, null);
    }

    public static void updateIJCRemoteConfiguration(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Returns silently on a null or incompatible product, an empty web id or a missing user
        // token.
        if (product == null) {
            return;
        }
        if (!product.isIJCCompatible()) {
            return;
        }
        if (product.manufacturerData.getIdIJC().isEmpty()) { // ne peut être appelé si la carte n'existe pas sur IJC !
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 22,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("id", product.manufacturerData.getIdIJC());

            // The product writes its remote configuration fields into the module object next to
            // the id.
            product.jsonIJCRemoteConfigurationEncode(moduleJSON);

            postParams.put("module", moduleJSON);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
        // The payload is logged after the request is queued, indented by 4 spaces; a failure to
        // format it only prints the trace.
        try {
            Log.e("updateRemoteConfiguration", postParams.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void updateIJCRssiAndBattery(final Product product) {
        updateIJCRssiAndBattery(product, null, null);
    }

    public static void updateIJCRssiAndBattery(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // Returns silently on a null or incompatible product, an empty web id or a missing user
        // token.
        if (product == null) {
            return;
        }
        if (!product.isIJCCompatible()) {
            return;
        }
        if (product.manufacturerData.getIdIJC().isEmpty()) { // ne peut être appelé que si la carte a été enregistré sur IJC
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 22,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("id", product.manufacturerData.getIdIJC());
            // Only rssi and battery are sent next to the id.
            moduleJSON.put("rssi", product.generalData.getRssi());
            moduleJSON.put("battery", product.generalData.getBatterie());
            postParams.put("module", moduleJSON);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void removeProduct(Product deviceToRemove, final boolean removeOniWSlink, final Runnable toDoAfter) {
        // Removes one product locally and, when asked and possible, from the server. The device
        // list's monitor is held while the request is built or the local removal done; the
        // response listeners run after the request completes, outside this block.
        synchronized (DataManager.getInstance().getDevicesList()) {
            // deviceToSuppress starts with the single product passed in; the loops below are
            // written over a list but handle that one entry.
            final ArrayList<Product> deviceToSuppress = new ArrayList<>();
            deviceToSuppress.add(deviceToRemove);

            // Only non-empty web ids are collected, so a product without one skips the server even
            // when removeOniWSlink is true.
            ArrayList<String> moduleIdsToSuppress = new ArrayList<>();
            for (Product dev : deviceToSuppress) {
                if (!dev.manufacturerData.getIdIJC().isEmpty()) {
                    moduleIdsToSuppress.add(dev.manufacturerData.getIdIJC());
                }
            }

            // The server is contacted only when removeOniWSlink is true and the product has a web
            // id; otherwise the else branch below removes it locally right away.
            if (!moduleIdsToSuppress.isEmpty() && removeOniWSlink) {
                // With no user token the product is removed locally without telling the server.
                if (App.getInstance().getUserToken().isEmpty()) {
                    for (Product dev : deviceToSuppress) {
                        DataManager.getInstance().removeProductFromDevicesList(dev);
                        DataManager.getInstance().dropProduct(dev);
                        DataManager.getInstance().dropCurrent(dev.manufacturerData.getSN());
                    }

                    if (toDoAfter != null) {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(toDoAfter);
                    }
                } else {
                    WebRequest webRequest =
                            WebConstants.createWebRequest(App.getInstance(), 32,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            if (response.opt("err") != null) {
                                                if (toDoAfter != null) {
                                                    Handler h = new Handler(Looper.getMainLooper());
                                                    h.post(toDoAfter);
                                                }
                                                return;
                                            } else {
                                                ArrayList<String> modulesIdToConserver = new ArrayList<>();

                                                JSONArray jArr = response.optJSONArray("values");
                                                if (jArr != null) {
                                                    for (int i = 0; i < jArr.length(); i++) {
                                                        JSONObject jObj = jArr.optJSONObject(i);
                                                        if (jObj != null) {
                                                            String id = jObj.optString("id");
                                                            if (!id.isEmpty()) {
                                                                modulesIdToConserver.add(id);
                                                            }
                                                        }
                                                    }
                                                }

                                                // Products whose web id is absent from values are
                                                // taken out of the removal list, so only ids the
                                                // server lists get dropped locally. Walking from the
                                                // end keeps the remaining indexes valid while
                                                // removing. Example: values holding only a, with the
                                                // product's id b, leaves nothing to remove.
                                                for (int i = deviceToSuppress.size() - 1; i >= 0; i--) { // Start at the end
                                                    Product dev = deviceToSuppress.get(i);

                                                    boolean trouve = false;
                                                    for (String devIDIJC : modulesIdToConserver) {
                                                        if (dev.manufacturerData.getIdIJC().equals(devIDIJC)) {
                                                            trouve = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!trouve) {
                                                        deviceToSuppress.remove(dev);
                                                    }
                                                }

                                                // Dropping a product removes it from the device
                                                // list, deletes its stored record and its current
                                                // copy, keyed by serial.
                                                for (Product dev : deviceToSuppress) {
                                                    DataManager.getInstance().removeProductFromDevicesList(dev);
                                                    DataManager.getInstance().dropProduct(dev);
                                                    DataManager.getInstance().dropCurrent(dev.manufacturerData.getSN());
                                                }

                                                // The info manager is hidden only on this success
                                                // path.
                                                App.getInstance().getInfoManager().hide();

                                                if (toDoAfter != null) {
                                                    Handler h = new Handler(Looper.getMainLooper());
                                                    h.post(toDoAfter);
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (toDoAfter != null) {
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.post(toDoAfter);
                                    }
                                }
                            });

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", App.getInstance().getUserToken());
                    webRequest.addHeaders(headers);

                    JSONObject postParams = new JSONObject();
                    // The body lists the web ids under modules and adds the user id from the
                    // stored user JSON.
                    JSONArray jArr = new JSONArray();
                    for (String id : moduleIdsToSuppress) {
                        jArr.put(id);
                    }
                    try {
                        postParams.put("modules", jArr);
                        // When the user JSON has no id, getString throws and the body goes without
                        // user, but the request is still queued.
                        postParams.put("user", App.getInstance().getUserJSON().getString("id"));
                    } catch (JSONException e) {
                    }

                    webRequest.addParams(postParams);
                    App.getInstance().addToRequestQueue(webRequest);
                }
            } else {
                // Local-only removal: drops the product from the device list, its stored record
                // and its current copy keyed by serial.
                for (Product dev : deviceToSuppress) {
                    DataManager.getInstance().removeProductFromDevicesList(dev);
                    DataManager.getInstance().dropProduct(dev);
                    DataManager.getInstance().dropCurrent(dev.manufacturerData.getSN());
                }
                if (toDoAfter != null) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(toDoAfter);
                }
            }
        }
    }

    public static void getConnectedPools(final Runnable successRunnable, final Runnable errorRunnable) {
        // Requests the user's pools and mirrors them locally: unknown pools are added and saved,
        // and local pools the response no longer lists are deleted. Without a user token
        // errorRunnable runs at once.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 6,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    ArrayList<ConnectedPool> webConnectedPools = new ArrayList<>();
                                    ArrayList<ConnectedPool> localConnectedPoolsToRemove = new ArrayList<>();

                                    JSONArray jsonArray = response.optJSONArray("pools");
                                    // When pools is missing or not an array, the local list is
                                    // left as it is, yet the event and successRunnable still fire.
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jObj = jsonArray.optJSONObject(i);

                                            if (jObj != null) {
                                                // Each pool object is decoded into a new
                                                // ConnectedPool; entries that are not objects are
                                                // skipped.
                                                ConnectedPool webConnectedPool = new ConnectedPool();
                                                webConnectedPool.jsonIJCDecode(jObj);

                                                webConnectedPools.add(webConnectedPool);

                                                // Pools already known locally, looked up by id, are
                                                // left untouched; only new ones are added and saved,
                                                // so server changes to known pools are not applied
                                                // here.
                                                ConnectedPool localConnectedPool = DataManager.getInstance().getConnectedPool(webConnectedPool.getId());
                                                if (localConnectedPool == null) {
                                                    DataManager.getInstance().addConnectedPoolToList(webConnectedPool);
                                                    DataManager.getInstance().saveConnectedPool(webConnectedPool);
                                                }
                                            }
                                        }

                                        // check for deleted connected pools
                                        for (ConnectedPool localConnectedPool : DataManager.getInstance().getConnectedPoolsList()) {
                                            // found starts true and is set false when any web pool
                                            // has the same id, so it stays true only for a local
                                            // pool missing from the response.
                                            boolean found = true;
                                            for (ConnectedPool webConnectedPool : webConnectedPools) {
                                                if (webConnectedPool.getId().equals(localConnectedPool.getId())) {
                                                    found = false;
                                                }
                                            }
                                            if (found) {
                                                localConnectedPoolsToRemove.add(localConnectedPool);
                                            }
                                        }

                                        // Delete them on the device
                                        for (ConnectedPool connectedPool : localConnectedPoolsToRemove) {
                                            // Removals run after the scan, so the pool list is not
                                            // changed while it is being iterated.
                                            DataManager.getInstance().getConnectedPoolsList().remove(connectedPool);
                                            DataManager.getInstance().dropConnectedPool(connectedPool);
                                        }
                                    }

                                    // Posted after every successful response, with a null pool and
                                    // the value 1.
                                    EventBus.getDefault().post(new ConnectedPoolEvent(null, 1));

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            JSONArray attributesToPopulate = new JSONArray();
            attributesToPopulate.put("pools");
            // The body names pools in attributesToPopulate; the listener reads the pools array
            // from the response.
            postParams.put("attributesToPopulate", attributesToPopulate);
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);

        App.getInstance().addToRequestQueue(webRequest);
    }


    /****
     * NON IJC
     */


    public static void getUserToken(final BaseActivity activity, JSONObject loginParams, final Runnable successRunnable, final Runnable errorRunnable) {
        // Logs the user in: loginParams are sent with Basic authorization built from a string
        // resource. On success the stored user token becomes token_type, a space and access_token;
        // token_type Bearer with access_token abc gives Bearer abc.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 1,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    String token = "";
                                    try {
                                        token = response.getString("token_type") + " " + response.getString("access_token");
                                    } catch (JSONException e) {
                                        if (errorRunnable != null) {
                                            errorRunnable.run();
                                        }
                                        // A response lacking either field runs errorRunnable and
                                        // leaves the stored token unchanged.
                                        return;
                                    }
                                    App.getInstance().setUserToken(token);
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // errorRunnable runs before any popup. A ServerError with status 500 shows
                        // the wrong-login message, any other status the no-internet message, and a
                        // ServerError without a network response shows nothing. Every other error
                        // type shows the no-internet message.
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                        if (error instanceof ServerError) {
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode != 500) {
                                    String message = App.getInstance().getString(R.string.errorInternetNotAvailable);
                                    App.getInstance().getInfoManager().showPopupCross(activity, message);
                                } else {
                                    String message = App.getInstance().getString(R.string.errorWrongLoginPasswordCombo);
                                    App.getInstance().getInfoManager().showPopupCross(activity, message);
                                }
                            }
                        } else {
                            String message = App.getInstance().getString(R.string.errorInternetNotAvailable);
                            App.getInstance().getInfoManager().showPopupCross(activity, message);
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        try {
            // The Basic value is the Base64 encoding of the resource's UTF-8 bytes; an
            // UnsupportedEncodingException leaves the header map empty.
            headers.put(
                    "Authorization", "Basic " + Base64.encodeToString(App.getInstance().getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.DEFAULT)
            );
        } catch (UnsupportedEncodingException e) {
        }
        webRequest.addHeaders(headers);

        // loginParams is sent as the caller built it.
        webRequest.addParams(loginParams);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void getAppToken(final Runnable successRunnable, final Runnable errorRunnable) {
        // Same request type and Basic header as getUserToken, but asks for a client_credentials
        // grant with scope * and stores the result as the app token that createCustomer and
        // requestNewPassword use.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 1,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    String token = "";
                                    try {
                                        token = response.getString("token_type") + " " + response.getString("access_token");
                                    } catch (JSONException e) {
                                        if (errorRunnable != null) {
                                            errorRunnable.run();
                                        }
                                        return;
                                    }
                                    App.getInstance().setAppToken(token);
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.put(
                    "Authorization", "Basic " + Base64.encodeToString(App.getInstance().getResources().getString(R.string.codeUtf8_prod).getBytes("UTF-8"), Base64.DEFAULT)
            );
        } catch (UnsupportedEncodingException e) {
        }
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("grant_type", "client_credentials");
            postParams.put("scope", "*");
        } catch (JSONException e) {

        }
        webRequest.addParams(postParams);

        App.getInstance().addToRequestQueue(webRequest);
    }

    // getWaterairCustomer
    public static void getWaterairCustomer(final PoolSettingsActivity activity, JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Sends the given params with the user token, without checking that token first, and
        // passes the whole response to the activity; no local store is touched.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 43,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    activity.setWaterairCustomerData(response);

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }

                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }

    /**
     * Envoie le module à IJC (id 22) puis, en cas de succès, signale l'envoi des données (id 30)
     *
     * @param device produit à envoyer
     */
    public static void updateAndReportDataSent(Product device) {
        // Same as updateAndReportModuleDataSent.
        updateAndReportModuleDataSent(device);
    }

    public static void updateAndReportModuleDataSent(final Product device) {
        // Chains two calls: the module push first, and only on its success justCreated is cleared
        // and the data reported as sent. On failure sentAt is stamped locally instead. When
        // updateIJCModule returns early on its guards, neither Runnable runs.
        updateIJCModule(device, new Runnable() {
            @Override
            public void run() {
                // justCreated is cleared and saved before the report, which then stamps sentAt and
                // saves again.
                device.generalData.setJustCreated(false);
                DataManager.getInstance().saveProduct(device);
                Networking.IJCReportModuleDatasSent(device);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // En cas d'echec
                String nowDate = WFBLUtils.getTimeRepresentation();
                device.generalData.setSentAt(nowDate);
                DataManager.getInstance().saveProduct(device);
            }
        });
    }

    public static void addBackupToModule(Product product, String comment) {
        addBackupToModule(product, comment, null, null);
    }

    public static void addBackupToModule(Product product, final String comment, final Runnable successRunnable, final Runnable errorRunnable) {
        // Si le nom du device a été modifié, on le sauvegarde d'abord sur le serveur
        if (!DataManager.getInstance().getDeviceCache(product).generalData.getName().equals(product.generalData.getName())) {

            // When the cached name differs from the product's, the cache is pushed first and the
            // backup is requested only after that push succeeds; a failed push runs errorRunnable.
            final Product dev = product;
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(product), new Runnable() {
                @Override
                public void run() {
                    // The backup request uses the product passed in, not the cache that was
                    // pushed.
                    Networking.addBackup(dev, comment, successRunnable, errorRunnable);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                }
            });
        } else {
            // With matching names the backup is requested directly.
            addBackup(product, comment, successRunnable, errorRunnable);
        }
    }

    public static void addBackup(Product product, String comment, final Runnable successRunnable, final Runnable errorRunnable) {
        // Returns silently on a null or incompatible product or a missing user token. An empty
        // comment omits the name field; the web id is sent even when empty.
        if (product == null) {
            return;
        }
        if (!product.isIJCCompatible()) {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest request = WebConstants.createWebRequest(App.getInstance(), 25,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        } else {
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            if (!comment.isEmpty()) {
                postParams.put("name", comment);
            }
            postParams.put("module", product.manufacturerData.getIdIJC());
        } catch (JSONException e) {

        }
        request.addParams(postParams);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Synchronise le module avec IJC après une lecture
     *
     * @param deviceBeforeAction produit lu
     * @param reportComment      indique si l'envoi des données doit être signalé
     */

    public static void IJCSyncAfterRead(final Product deviceBeforeAction, boolean reportComment) {
        // For a product still marked justCreated the module is pushed first. With a last device
        // the cache is pushed, and justCreated is cleared on success with a report only when
        // asked; without one updateAndReportModuleDataSent pushes the product and reports on
        // success. A product already created is only reported, when asked.
        if (deviceBeforeAction.generalData.isJustCreated()) {
            if (DataManager.getInstance().getLastDevice(deviceBeforeAction) != null) {
                final boolean reportAtEnd = reportComment;
                // The push uses the cache, but the justCreated flag, the save and the report apply
                // to deviceBeforeAction.
                updateIJCModule(DataManager.getInstance().getDeviceCache(deviceBeforeAction), new Runnable() {
                    @Override
                    public void run() {
                        deviceBeforeAction.generalData.setJustCreated(false);
                        DataManager.getInstance().saveProduct(deviceBeforeAction);
                        if (reportAtEnd)
                            IJCReportModuleDatasSent(deviceBeforeAction);
                    }
                }, null);
            } else {
                updateAndReportModuleDataSent(deviceBeforeAction);
            }
        } else {
            if (reportComment) {
                IJCReportModuleDatasSent(deviceBeforeAction);
            }
        }
        // The current copy is dropped right away when reporting, before the asynchronous push and
        // report have finished.
        if (reportComment) {
            DataManager.getInstance().dropCurrent(deviceBeforeAction.manufacturerData.getSN());
        }
    }

    public static void getConnectedPoolStatus(final ConnectedPool connectedPool, final Runnable successRunnable, final Runnable errorRunnable) {
        // Fetches a pool's status with its modules populated, decodes it into the pool and saves
        // it, then sets sensor values, correction protocol, water state, weather and the protocol
        // delay from extra response fields. Without a user token errorRunnable runs at once.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 44,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // The pool is decoded and saved before the extra fields are
                                    // applied, so the values set below come after the save call.
                                    connectedPool.jsonIJCDecode(response);
                                    DataManager.getInstance().saveConnectedPool(connectedPool);

                                    // Input 0 of the pool's MAS takes the temperature and input 1
                                    // the pH, each converted by that input's rawValueFrom. A
                                    // missing field passes Integer.MAX_VALUE through the
                                    // conversion.
                                    if (connectedPool.getMAS() != null) {
                                        // temperature
                                        double temperature = response.optDouble("temperature", Integer.MAX_VALUE);
                                        Input temperatureInput = connectedPool.getMAS().inputsData.mInputs[0];
                                        temperatureInput.setCurrentValue(temperatureInput.rawValueFrom((float) temperature));

                                        // pH
                                        double pH = response.optDouble("ph", Integer.MAX_VALUE);
                                        Input pHInput = connectedPool.getMAS().inputsData.mInputs[1];
                                        pHInput.setCurrentValue(pHInput.rawValueFrom((float) pH));
                                    }

                                    // The protocol and water state setters receive null when those
                                    // objects are missing from the response.
                                    JSONObject waterChemistryCorrectionProtocolJSON = response.optJSONObject("waterChemistryCorrectionProtocol");
                                    connectedPool.setWaterChemistryCorrectionProtocol(waterChemistryCorrectionProtocolJSON);

                                    JSONObject waterStateJSON = response.optJSONObject("waterState");
                                    connectedPool.setWaterState(waterStateJSON);

                                    // The daily forecast is read either from an object holding a
                                    // DailyForecasts array or from a bare array under the same
                                    // key. In both shapes only the first entry is kept, and an
                                    // empty or missing array sets it to null.
                                    JSONObject daylyWeatherForecastWrapperJSON = response.optJSONObject("daylyWeatherForecast");
                                    if (daylyWeatherForecastWrapperJSON != null) {
                                        JSONArray dailyForecasts = daylyWeatherForecastWrapperJSON.optJSONArray("DailyForecasts");
                                        if (dailyForecasts != null && dailyForecasts.length() > 0) {
                                            connectedPool.setDailyWeather(dailyForecasts.optJSONObject(0));
                                        } else {
                                            connectedPool.setDailyWeather(null);
                                        }
                                    } else { // format tableau
                                        JSONArray daylyWeatherForecastJSON = response.optJSONArray("daylyWeatherForecast");
                                        if (daylyWeatherForecastJSON != null && daylyWeatherForecastJSON.length() > 0) {
                                            connectedPool.setDailyWeather(daylyWeatherForecastJSON.optJSONObject(0));
                                        } else {
                                            connectedPool.setDailyWeather(null);
                                        }
                                    }

                                    // Same two shapes as the daily forecast, with HourlyForecasts
                                    // inside the object form; again only the first entry is kept.
                                    JSONObject hourlyWeatherForecastWrapperJSON = response.optJSONObject("hourlyWeatherForecast");
                                    if (hourlyWeatherForecastWrapperJSON != null) {
                                        JSONArray hourlyForecasts = hourlyWeatherForecastWrapperJSON.optJSONArray("HourlyForecasts");
                                        if (hourlyForecasts != null && hourlyForecasts.length() > 0) {
                                            connectedPool.setHourlyWeather(hourlyForecasts.optJSONObject(0));
                                        } else {
                                            connectedPool.setHourlyWeather(null);
                                        }
                                    } else { // format tableau
                                        JSONArray hourlyWeatherForecastJSON = response.optJSONArray("hourlyWeatherForecast");
                                        if (hourlyWeatherForecastJSON != null && hourlyWeatherForecastJSON.length() > 0) {
                                            connectedPool.setHourlyWeather(hourlyWeatherForecastJSON.optJSONObject(0));
                                        } else {
                                            connectedPool.setHourlyWeather(null);
                                        }
                                    }

                                    // The delay date is kept only while it lies in the future: a
                                    // date 1000 ms after now is stored, one at or before now
                                    // clears the field.
                                    if (Calendar.getInstance().getTimeInMillis() < WFBLUtils.getDateMillis(response.optString("preventWaterChemistryCorrectionProtocolTriggering", ""))) {
                                        connectedPool.setProtocolDelayDate(response.optString("preventWaterChemistryCorrectionProtocolTriggering", ""));
                                    } else {
                                        connectedPool.setProtocolDelayDate("");
                                    }
                                    try {
                                        Log.e("waterChemistryCorrectionProtocol", (response.optJSONObject("waterChemistryCorrectionProtocol") != null ? response.optJSONObject("waterChemistryCorrectionProtocol").toString(4) : "null"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The event carries the updated pool and the value 2, and is
                                    // posted before successRunnable runs.
                                    EventBus.getDefault().post(new ConnectedPoolEvent(connectedPool, 2));

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            // The body holds the pool id and asks for modules in attributesToPopulate; a
            // JSONException only prints the trace and the request is still queued.
            postParams.put("id", connectedPool.getId());
            JSONArray attributesToPopulate = new JSONArray();
            attributesToPopulate.put("modules");
            postParams.put("attributesToPopulate", attributesToPopulate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        webRequest.addParams(postParams);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void logout() {
        // Asks the server to drop the stored FCM token, then clears the user token and user JSON
        // and posts the logout event at once, without waiting for the answer. The headers are
        // built before the clear, so the request still carries the old token.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 16,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The FCM token is cleared only on a response; transport errors
                                // are ignored.
                                App.getInstance().setFcmToken("");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("token", App.getInstance().getFcmToken());
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);

        App.getInstance().addToRequestQueue(webRequest);

        App.getInstance().setUserToken("");
        App.getInstance().setUserJSON(new JSONObject());
        EventBus.getDefault().post(new UserEvent("logout"));
    }

    public static void updateUser(JSONObject registerInfos, final Runnable successRunnable, final Runnable errorRunnable) {
        // Sends registerInfos with the user token, without checking it first, and on success
        // replaces the stored user JSON with the response.
        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 20,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    App.getInstance().setUserJSON(response);

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(registerInfos);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void createCustomer(final BaseActivity activity, final JSONObject registerInfos, final Runnable successRunnable, final Runnable errorRunnable) {
        // Registration uses the app token. When none is stored, getAppToken runs first and the
        // request is sent from its success callback; a failed token fetch runs errorRunnable.
        final Runnable sendCreateCustomerRunnable = new Runnable() {
            @Override
            public void run() {
                WebRequest webRequest =
                        WebConstants.createWebRequest(App.getInstance(), 3,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response.opt("err") != null) {
                                            // An err body maps its code to a popup: a validation
                                            // error or an already-existing email or customer id
                                            // shows the email-in-use message with customer.email
                                            // from registerInfos, two other codes have their own
                                            // messages, and any other code shows the no-internet
                                            // message. This path runs neither successRunnable nor
                                            // errorRunnable.
                                            String errorCode = response.optJSONObject("err").optString("code", "");

                                            if (errorCode.equals("model_validation_error") || errorCode.equals("waterair_email_or_customer_id_already_exists")) {
                                                try {
                                                    String message = String.format(App.getInstance().getString(R.string.errorEmailAlreadyInUse),
                                                            registerInfos.getJSONObject("customer").getString("email"));
                                                    App.getInstance().getInfoManager().showPopupCross(activity, message);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (errorCode.equals("waterair_invalid_email")) {
                                                String message = App.getInstance().getString(R.string.invalidEmail);
                                                App.getInstance().getInfoManager().showPopupCross(activity, message);
                                            } else if (errorCode.equals("waterair_email_customer_id_pair_does_not_exist")) {
                                                String message = App.getInstance().getString(R.string.yourEmailAndCustomerNumberDontMatch);
                                                App.getInstance().getInfoManager().showPopupCross(activity, message);
                                            } else {
                                                String message = App.getInstance().getString(R.string.errorInternetNotAvailable);
                                                App.getInstance().getInfoManager().showPopupCross(activity, message);
                                            }
                                            return;
                                        } else {
                                            if (successRunnable != null) {
                                                successRunnable.run();
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
                            }
                        });

                HashMap<String, String> headers = new HashMap<>();
                // Authorization here uses the app token, not the user's.
                headers.put("Authorization", App.getInstance().getAppToken());
                webRequest.addHeaders(headers);

                webRequest.addParams(registerInfos);

                App.getInstance().addToRequestQueue(webRequest);
            }
        };

        if (App.getInstance().getAppToken().isEmpty()) {
            getAppToken(new Runnable() {
                @Override
                public void run() {
                    sendCreateCustomerRunnable.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                }
            });
        } else {
            sendCreateCustomerRunnable.run();
        }
    }

    public static void requestNewPassword(final String emailValue, final Runnable successRunnable, final Runnable errorRunnable) {
        // Like createCustomer, fetches an app token first when none is stored. Any response,
        // including an err body, runs successRunnable; only transport errors and a failed token
        // fetch reach errorRunnable.
        final Runnable sendPasswordForgottenRunnable = new Runnable() {
            @Override
            public void run() {
                WebRequest webRequest =
                        WebConstants.createWebRequest(App.getInstance(), 23,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (successRunnable != null) {
                                            successRunnable.run();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
                            }
                        });

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getAppToken());
                webRequest.addHeaders(headers);

                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("email", emailValue);
                } catch (JSONException e) {

                }
                webRequest.addParams(postParams);

                App.getInstance().addToRequestQueue(webRequest);
            }
        };

        if (App.getInstance().getAppToken().isEmpty()) {
            getAppToken(new Runnable() {
                @Override
                public void run() {
                    sendPasswordForgottenRunnable.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                }
            });
        } else {
            sendPasswordForgottenRunnable.run();
        }
    }

    public static void executeNextWaterChemistryCorrectionProtocolStep(JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Forwards caller-built params with the user token; a missing token, an err body or a
        // transport error runs errorRunnable.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 45,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }


    public static void resetWaterState(JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Same flow as the protocol step method above, with request type 47 and caller-built
        // params.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 47,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void preventWaterChemistryCorrectionProtocolTriggering(JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Same flow with request type 46; getConnectedPoolStatus later reads the delay date the
        // server returns.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 46,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void cancelCurrentWaterChemistryCorrectionProtocol(JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Same flow with request type 49 and caller-built params.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 49,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void restartWaterChemistryCorrectionProtocolTriggering(JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        // Same flow with request type 48 and caller-built params.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 48,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        webRequest.addParams(params);

        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void addModuleToPool(Product product, ConnectedPool connectedPool) {
        addModuleToPool(product, connectedPool, null, null);
    }

    public static void addModuleToPool(Product product, ConnectedPool connectedPool, final Runnable successRunnable, final Runnable errorRunnable) {
        // Links a module to a pool by their web ids. Without a user token it returns silently; an
        // empty module id is still sent.
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 50,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("module", product.manufacturerData.getIdIJC());
            postParams.put("pool", connectedPool.getId());
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);
        App.getInstance().addToRequestQueue(webRequest);
    }

    public static void reportInputCalibration(final Input input, final Runnable successRunnable, final Runnable errorRunnable) {
        // lastCalibratedAt is stamped locally first, so an input without a web id, or a logged-out
        // user, still keeps the new date; the request itself needs both.
        if (input == null) {
            return;
        }

        input.setLastCalibratedAt(WFBLUtils.getTimeRepresentation());

        if (input.getId().isEmpty()) // ne peut pas être appelé si l'input n'a pas un id!
        {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest webRequest =
                WebConstants.createWebRequest(App.getInstance(), 52,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                } else {
                                    // The response is decoded into a separate Input only to read
                                    // the server's lastCalibratedAt, which replaces the local
                                    // stamp.
                                    Input webInput = new Input();
                                    webInput.jsonIJCDecode(response);

                                    input.setLastCalibratedAt(webInput.getLastCalibratedAt());

                                    if (successRunnable != null) {
                                        successRunnable.run();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("input", input.getId());
        } catch (JSONException e) {
        }
        webRequest.addParams(postParams);

        App.getInstance().addToRequestQueue(webRequest);
    }
}
