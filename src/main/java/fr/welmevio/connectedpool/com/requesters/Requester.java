/*
 * Holds the state that a requester keeps while talking to one product: the current phase, two
 * pending-request queues and values kept from a call until its answer. Subclasses set mPhase
 * before sending and read it when a reply arrives. notifyError is the shared failure path: it
 * reports the failed phase, marks the product offline, and resets the phase and both queues. The
 * PHASE_ constants name the steps, and their values are not contiguous.
 */
package fr.welmevio.connectedpool.com.requesters;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * So as to deal with the several ways to communicate with a product, the abstract class called Requester allows a same system even for different ways.
 */
public abstract class Requester implements CommunicationProtocol
{
    //region "phases"
    public static final int PHASE_NONE = 0;
    public static final int PHASE_READ = 1;
    public static final int PHASE_ID = 2;
    public static final int PHASE_STATUS = 3;
    public static final int PHASE_CONFIG = 4;
    public static final int PHASE_RESET_STATION = 5;
    public static final int PHASE_KEY = 6;
    public static final int PHASE_NAME = 7;
    public static final int PHASE_MANUAL = 8;
    public static final int PHASE_READ_KEY = 13;
    public static final int PHASE_INTERNET = 14;
    public static final int PHASE_INVENTORY = 15;
    public static final int PHASE_DETECT = 16;
    public static final int PHASE_CANCEL = 17;
    public static final int PHASE_DETECTSTATE = 18;
    public static final int PHASE_ASSOCIATE = 19;
    public static final int PHASE_DISSOCIATE = 20;
    public static final int PHASE_ID_INSTALL = 21;
    public static final int PHASE_EXIT_INSTALL = 22;
    public static final int PHASE_WIFI_CONFIG = 23;
    public static final int PHASE_GET_HOTSPOTS = 24;
    public static final int PHASE_TEST = 25;
    public static final int PHASE_READ_SENSOR = 26;
    public static final int PHASE_RESET_SENSOR_DATA = 27;
    public static final int PHASE_ACK_INPUTS_ALERTS = 28;
    public static final int PHASE_CELLULAR_CONFIG = 29;
    public static final int PHASE_CALIBRATION = 30;
    public static final int PHASE_SETUP_READ = 31;
    public static final int PHASE_READ_NETWORK_CONFIG = 32;
    public static final int PHASE_WRITE_NETWORK_CONFIG = 33;
    public static final int PHASE_SENSOR_PRE_FEED = 34;
    //endregion

    protected int mPhase = PHASE_NONE; //!< Current requester's phase.
    /**
     * Pending raw byte requests. The HTTP requester never reads this list, but initRequests
     * replaces it together with mURLRequests.
     */
    protected ArrayList<byte[]> mRequests = new ArrayList<>();
    /**
     * First-in, first-out list of HTTP steps. manageHttpAnswer removes and runs the head once per
     * successful reply.
     */
    ArrayList<Runnable> mURLRequests = new ArrayList<>();
    public Product product; //!< The product with which the {@link Requester} deals with.
    int mNewCmdManual = 0;
    /**
     * Index of the input targeted by the last sensor read or reset; it stays set after the
     * operation ends.
     */
    int mCurrentInput = 0;
    Hotspot mHotspot;
    int mNewCode;
    boolean mIsMisting;
    /**
     * Set by writeInternetParams so that the next success reply is handled after a delay;
     * manageHttpAnswer clears it.
     */
    boolean mInternetChange = false;
    boolean mBlacklistOperation = false;
    GeneralData mInternetParams;
    String mNewName;
    String mPassword;
    CommandeAssociation mCommandeAssociationDissociation;

    /**
     * Class constructor.
     *
     * @param product Reference for {@link #product}.
     */
    public Requester(Product product)
    {
        this.product = product;
    }

    /**
     * Returns the current phase.
     *
     * @return The current phase.
     */
    public int getPhase()
    {
        return mPhase;
    }

    /**
     * Notifies a communication error by terminating the communication.
     */
    public void notifyError()
    {
        Bundle bundle = new Bundle();
        // The phase is put into the bundle before it is reset below, so the error event carries
        // the step that failed.
        bundle.putInt("phase", mPhase);
        product.communicationData.setOffLine();
        mPhase = PHASE_NONE;
        // Replacing both lists discards any queued steps, so a failed sequence does not resume on
        // a later reply.
        initRequests();
        EventBus.getDefault().post(new ProductEvent(product, 1, bundle));
    }

    /**
     * Initializes the request buffers.
     */
    private void initRequests()
    {
        mRequests = new ArrayList<>();
        mURLRequests = new ArrayList<>();
    }

    public void bluetoothKeyHasBeenHandled()
    {
    }
}
