/*
 * Drives a product over HTTP by turning each protocol call into one or more URL requests and then
 * reacting to the answer. A call stores its step in mPhase, builds a request object for the
 * product and sends it, passing the negation of the product's isByNet() flag. The reply arrives
 * later through onHTTPEvent, which calls manageHttpAnswer on success. That method first drains the
 * shared mURLRequests queue, one request per reply. Only when the queue is empty does it act on
 * mPhase: it updates the cached device, posts a ProductEvent, or chains a further call such as
 * readState. Operations with no HTTP route call notifyError straight away.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Handler;

import fr.welmevio.connectedpool.com.events.HTTPEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.URLConfiguration;
import fr.welmevio.connectedpool.com.http.traitements.URLInformation;
import fr.welmevio.connectedpool.com.http.traitements.URLInventory;
import fr.welmevio.connectedpool.com.http.traitements.URLManual;
import fr.welmevio.connectedpool.com.http.traitements.URLPrograms;
import fr.welmevio.connectedpool.com.http.traitements.URLStatus;
import fr.welmevio.connectedpool.com.http.traitements.URLValues;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Requester for access to a product over HTTP.
 *
 */
public class HttpRequester extends Requester
{
    public HttpRequester(final Product product)
    {
        super(product);
    }

    @Override
    public void identification()
    {
        // The phase is set before the request so that manageHttpAnswer knows the reply closes an
        // identification, and it then posts a ProductEvent with code 3.
        mPhase = PHASE_ID;
        URLInformation urlInformation = new URLInformation(product);
        urlInformation.lecture(!product.communicationData.isByNet());
    }

    @Override
    public void identificationInstall()
    {
        // There is no HTTP route for install identification. notifyError marks the product
        // offline, resets the phase and clears both request queues, then posts the error event.
        notifyError();
    }

    @Override
    public void identificationList()
    {
        // Sends the same request as identification(); both end in the PHASE_ID branch of
        // manageHttpAnswer.
        mPhase = PHASE_ID;
        URLInformation urlInformation = new URLInformation(product);
        urlInformation.lecture(!product.communicationData.isByNet());
    }

    @Override
    public void exitBleInstall(String sn, int imageChoice)
    {
        notifyError();
    }

    @Override
    public void exitBleInstall(String sn, int imageChoice, boolean isUpdate)
    {
        notifyError();
    }

    @Override
    public void getHotspots()
    {
       notifyError();
    }

    @Override
    public void wifiConfig(String ssid, Hotspot hotspot, String password)
    {
        notifyError();
    }

    @Override
    public void writeName(String newName)
    {
        mPhase = PHASE_NAME;
        // The name is kept until the reply, because the PHASE_NAME branch of manageHttpAnswer
        // copies it into both the product and its cached copy.
        mNewName = newName;
        URLConfiguration urlConfiguration = new URLConfiguration(product);
        urlConfiguration.postName(!product.communicationData.isByNet(), newName);
    }

    @Override
    public void writeInternetParams(GeneralData generalDataCache, boolean blacklistOperation)
    {
        mPhase = PHASE_INTERNET;
        // Makes the success reply wait 8000 ms before being handled. manageHttpAnswer clears the
        // flag, so only this one answer is delayed.
        mInternetChange = true;
        mBlacklistOperation = blacklistOperation;
        URLConfiguration urlConfiguration = new URLConfiguration(product);
        urlConfiguration.postInternetParams(!product.communicationData.isByNet(), generalDataCache);
    }

    @Override
    public void inventory()
    {
        mPhase = PHASE_INVENTORY;
        URLInventory urlInventory = new URLInventory(product);
        urlInventory.lecture(!product.communicationData.isByNet());
    }

    @Override
    public void inventoryList()
    {
        // Sends the same request as inventory(); the answer posts a ProductEvent with code 4.
        mPhase = PHASE_INVENTORY;
        URLInventory urlInventory = new URLInventory(product);
        urlInventory.lecture(!product.communicationData.isByNet());
    }

    @Override
    public void readSecurityCode()
    {
        notifyError();
    }

    @Override
    public void writeSecurityCode(int newCode)
    {
        notifyError();
    }

    @Override
    public void readConfiguration()
    {
        // Queues one read per program request, then calls manageHttpAnswer directly to run the
        // first. Each successful reply runs the next, and when the queue is empty the PHASE_READ
        // branch calls readState. For example, with three program requests, three replies pass
        // before the status read starts. With no poolProgramming the queue stays empty and
        // readState runs at once.
        mPhase = PHASE_READ;
        if (product.poolProgramming != null)
        {
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product))
            {
                mURLRequests.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.lecture(!product.communicationData.isByNet());
                    }
                });
            }
        }
        manageHttpAnswer();
    }

    @Override
    public void writeConfiguration(final Product cache)
    {
        // Each queued Runnable captures the cache passed in now, so the program writes send that
        // object's values when they run later.
        mPhase = PHASE_CONFIG;
        if (product.poolProgramming != null)
        {
            for (final URLPrograms request : URLPrograms.getProgramsRequests(product))
            {
                mURLRequests.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.ecriture(!product.communicationData.isByNet(), cache);
                    }
                });
            }
        }
        // If the main configuration differs from the cache, it is posted first and its success
        // reply starts draining the queued program writes. Otherwise draining starts here. Either
        // way the last reply reaches the PHASE_CONFIG branch.
        boolean hasChanged = product.isConfigurationDifferent(cache);
        if (hasChanged)
        {
            URLConfiguration urlConfiguration = new URLConfiguration(product);
            urlConfiguration.ecriture(!product.communicationData.isByNet(), cache);
        }
        else
        {
            manageHttpAnswer();
        }
    }

    @Override
    public void readState()
    {
        mPhase = PHASE_STATUS;
        URLStatus urlStatus = new URLStatus(product);
        urlStatus.lecture(!product.communicationData.isByNet());
    }

    @Override
    public void association(CommandeAssociation mCommandeAssociationDissociation)
    {
        mPhase = PHASE_ASSOCIATE;
        this.mCommandeAssociationDissociation = mCommandeAssociationDissociation;
        URLInventory urlInventory = new URLInventory(product);
        urlInventory.ecriture(!product.communicationData.isByNet(), mCommandeAssociationDissociation);
    }

    @Override
    public void dissociation(CommandeAssociation product)
    {
        mPhase = PHASE_DISSOCIATE;
        // The parameter named product is the association command. The device is this.product, so
        // the request is built for the requester's own product.
        URLInventory urlInventory = new URLInventory(this.product);
        urlInventory.ecriture(!this.product.communicationData.isByNet(), product);
    }

    @Override
    public void testLora()
    {
        notifyError();
    }

    @Override
    public void readSensorValue(int inputNum)
    {
        mPhase = PHASE_READ_SENSOR;
        // The input index is kept for the PHASE_READ_SENSOR branch, which copies the current value
        // at that same index from the product into its cache. It must be a valid index in both
        // inputs arrays.
        mCurrentInput = inputNum;
        URLValues urlValues = new URLValues(product);
        urlValues.getInputInstantValue(!product.communicationData.isByNet(), mCurrentInput);
    }

    @Override
    public void resetSensorData(int inputNum)
    {
        mPhase = PHASE_RESET_SENSOR_DATA;
        mCurrentInput = inputNum;
        URLConfiguration urlConfiguration = new URLConfiguration(product);
        urlConfiguration.resetSensorData(!product.communicationData.isByNet(), mCurrentInput);
    }

    @Override
    public void ackInputsAlerts()
    {
        mPhase = PHASE_ACK_INPUTS_ALERTS;
        URLStatus urlStatus = new URLStatus(product);
        urlStatus.ackInputsAlerts(!product.communicationData.isByNet());
    }

    @Override
    public void sendManualCommand(JSONObject manualJSON)
    {
        mPhase = PHASE_MANUAL;
        URLManual urlManual = new URLManual(product);
        urlManual.ecriture(!product.communicationData.isByNet(), manualJSON);
    }

    @Override
    public void sensorPreFeed(int inputIndex, boolean start)
    {
        notifyError();
    }

    @Override
    public void writeCellularConfiguration(Product product)
    {
        notifyError();
    }

    @Override
    public void calibrate(int offset, int numInput)
    {
        notifyError();
    }

    @Override
    public void setupRead()
    {
        notifyError();
    }

    @Override
    public void readNetworkConfiguration()
    {
        notifyError();
    }

    @Override
    public void writeNetworkConfiguration(Product product)
    {
        notifyError();
    }

    /**
     * Handler method catching {@link HTTPEvent HTTP events}.
     *
     * @param event The catched event.
     */
    public void onHTTPEvent(HTTPEvent event)
    {
        // An event carrying a different product is ignored and leaves the phase and the queue
        // untouched.
        if (event.product.equals(this.product))
        {
            // Any resultat other than 1 counts as failure and goes to notifyError, which also
            // drops any queued requests.
            if (event.body.getInt("resultat", 0) == 1) // it has worked.
            {
                if (mInternetChange) // After an internet parameters change, the answer is handled after a delay.
                {
                    // The no-argument Handler binds to the calling thread's Looper, so the delayed
                    // manageHttpAnswer runs on that thread after 8000 ms.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            manageHttpAnswer();
                        }
                    }, 8000);
                }
                else
                {
                    manageHttpAnswer();
                }
            }
            else
            {
                notifyError();
            }
        }
    }

    protected void manageHttpAnswer()
    {
        // The flag is cleared on every call, so a later reply is not delayed again. This runs
        // before the queue check, so only the first answer after an internet change waits.
        if (mInternetChange)
        {
            mInternetChange = false;
        }
        // Queued requests take priority over the phase: the first is removed and run, and the
        // method returns. The phase branch therefore runs only once the queue is empty and one
        // more success reply has arrived.
        if (mURLRequests.size() != 0)
        {
            Runnable nextRequest = mURLRequests.get(0);
            mURLRequests.remove(0);
            nextRequest.run();
            return;
        }

        // A phase without a case here, such as PHASE_NONE, ends the exchange without posting
        // anything.
        switch (mPhase)
        {
            case PHASE_ID:
            case PHASE_ID_INSTALL:
                EventBus.getDefault().post(new ProductEvent(product, 3));
                break;

            case PHASE_READ:
                readState();
                break;

            case PHASE_NAME:
                product.generalData.setName(mNewName);
                DataManager.getInstance().getDeviceCache(product).generalData.setName(mNewName);
                product.generalData.setUpdatedAt(DataManager.getInstance().getDeviceCache(product).generalData.getUpdatedAt());
                // Products of manufacturer type 6 stop here: the current entry for their serial
                // number is dropped and a ProductEvent with code 6 is posted. Any other type goes
                // on to write the full cached configuration, which ends in the PHASE_CONFIG
                // branch.
                if (product.manufacturerData.getType() == 6)
                {
                    DataManager.getInstance().dropCurrent(product.manufacturerData.getSN());
                    // A product with a non-empty parent serial number that is both hybrid and
                    // radio is marked as communicating again.
                    if (!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct())
                    {
                        product.communicationData.setCommunicating(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(product, 6));
                }
                else
                {
                    writeConfiguration(DataManager.getInstance().getDeviceCache(product));
                }
                break;

            case PHASE_CONFIG:
                this.mPhase = PHASE_NONE;
                if (product.inputsData != null)
                {
                    // Field values from the cache are copied into the product, then input ids are
                    // copied index by index. The loop runs over the product's inputs, so the cache
                    // must hold at least as many inputs.
                    DataManager.getInstance().getDeviceCache(product).inputsData.copyFieldsTo(product.inputsData);
                    for (int i = 0; i < product.inputsData.mInputs.length; i++)
                    {
                        product.inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[i].getId());
                    }
                }

                if (product.poolProgramming != null)
                {
                    DataManager.getInstance().getDeviceCache(product).poolProgramming.copyFieldsTo(product.poolProgramming);
                }

                SoundPlayer.getInstance().playSound(true);

                if (!product.generalData.getParentSN().isEmpty() && product.isHybridProduct() && product.isRadioProduct())
                {
                    product.communicationData.setCommunicating(true);
                }
                // After the current entry is dropped, the state is read again 2000 ms later.
                // readState's reply then ends in the PHASE_STATUS branch.
                DataManager.getInstance().dropCurrent(product.manufacturerData.getSN());
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readState();
                    }
                }, 2000);
                break;

            case PHASE_STATUS:
            case PHASE_RESET_STATION:
            case PHASE_ACK_INPUTS_ALERTS:
                // The status received into the product is copied into the cache before the phase
                // returns to PHASE_NONE and a ProductEvent with code 4 is posted.
                product.copyStatusTo(DataManager.getInstance().getDeviceCache(product));
                this.mPhase = PHASE_NONE;
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_INTERNET:
                if (mBlacklistOperation)
                {
                    mBlacklistOperation = false;
                }
                EventBus.getDefault().post(new ProductEvent(product, 11));
                break;

            case PHASE_INVENTORY:
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_READ_SENSOR:
                // Only the value at mCurrentInput is copied, from the product to the cache.
                DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[mCurrentInput].setCurrentValue(product.inputsData.mInputs[mCurrentInput].getCurrentValue());
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_ASSOCIATE:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_DISSOCIATE:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_EXIT_INSTALL:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(product, 4));
                break;

            case PHASE_MANUAL:
                mPhase = PHASE_NONE;
                // A manual command is followed by a state read 2000 ms later. The phase is cleared
                // here, and the final ProductEvent comes from the PHASE_STATUS branch.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readState();
                    }
                }, 2000);
                break;

            case PHASE_DETECT:
                EventBus.getDefault().post(new ProductEvent(product, 9));
                break;

            case PHASE_DETECTSTATE:
                // The posted code depends on the detection result: 10 with a sound when a product
                // is detected, 9 otherwise.
                if (product.relayScanStatusData.estProduitDetecte())
                {
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(product, 10));
                }
                else
                {
                    EventBus.getDefault().post(new ProductEvent(product, 9));
                }
                break;

            case PHASE_CANCEL:
                EventBus.getDefault().post(new ProductEvent(product, 10));
                break;

            case PHASE_RESET_SENSOR_DATA:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(product, 12));
                break;
        }
    }
}
