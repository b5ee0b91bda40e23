/*
 * Drives a firmware update of one product over Bluetooth as a step machine running on its own
 * thread. Several producers put Step or Stop on mWaitHandle: the handler fed by notifyDevice and
 * notifyScanTimeout, the EventBus subscriber, and the Nordic DFU broadcast receiver. run() takes
 * these events one at a time and calls the finEtape method for the current mEtape. Each finEtape
 * method records the next mEtape and posts a runnable on mBLDFUHandler that connects, sends
 * frames, scans or starts the DFU service, and that action's outcome later feeds a new Step.
 * Progress and results go to the parent handler as messages whose what is an action code. finish()
 * removes pending callbacks, unregisters the listeners and stops the thread.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BLDFU extends Thread{

    private String TAG = BLDFU.class.getSimpleName();

    /**
     * Number of relaunches allowed after a DFU error. The counter is incremented before the check,
     * so errors 1 to 5 each relaunch the transfer and the sixth stops the run.
     */
    private static final int DFU_MAX_REPRISES = 5;

    /**
     * Signals put on mWaitHandle. Step makes run() finish the current mEtape, and Stop ends the
     * loop.
     */
    private enum Event
    {
        Step,
        Stop
    }

    private Uri mCustomUri;
    private String mCustomPath;
    private Product mProduct;

    /**
     * Step codes held in mEtape. run() switches on them, and a code without a case there sends
     * result 13 under action 11 while the loop keeps running.
     */
    private final int ETAPE_CHECK_ETAT = 1;
    private final int ETAPE_FIN_INSTALLATION = 2;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER = 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
    private final int ETAPE_DFU = 6;
    private final int ETAPE_VERIFIE_ADVERTISE = 7;
    private final int ETAPE_IDENTIFICATION = 8;
    private final int ETAPE_FIN_DFU = 9;

    private final int TEMPO_DFU = 10*1000;

    /**
     * Current step, written from the worker thread, from main-thread EventBus callbacks and from
     * handler runnables. It selects both the finEtape method run on Step and the frames sent once
     * a connection is made.
     */
    private int mEtape;

    /**
     * Result and parameter of the last sub-action reported to mBLDFUHandler. The result is 3, 4 or
     * 5 from notifyDevice, or 14 from notifyScanTimeout, and the finEtape methods branch on it.
     */
    private int mParametreLastSsAction;
    private int mResultatLastSsAction;

    private Handler mClientHandler;
    private Handler mBLDFUHandler;
    /**
     * Holds the frame list last handed to BleManager.execRequests for the current step.
     */
    private ArrayList<byte[]> mQuestions;

    private Context mContext;

    private Runnable mRunnableLanceDFU;
    private Runnable mRunnableLanceCheckEtat;
    private Runnable mRunnablePasseEnModeDFU;
    private Runnable mRunnableFinModeInstall;
    private Runnable mRunnableIdentification;
	private Runnable scanTimeoutRunnable;
    /**
     * Unbounded queue linking the producers to run(). Events are processed in the order they were
     * put, so a Stop put after a Step is handled only after that Step.
     */
    private BlockingQueue<Event> mWaitHandle;

    /**
     * DFU launch attempts since the transfer step was entered; it is reset to 0 each time
     * ETAPE_DFU starts.
     */
    private int mCptLanceDFU;
    /**
     * True while a scan for the device is awaited. Only then does event type 1 from the EventBus
     * move the run forward, and clearing it keeps later scan results from triggering a second
     * notifyDevice.
     */
    private boolean isScanning = false;

    /**
     * The handler is created first because notifyDevice, called at the end, posts to it. It has no
     * looper argument, so it runs on the constructing thread's looper. mWaitHandle must exist
     * before start(), since run() takes from it at once.
     */
    public  BLDFU(App pApp, Context pContext, Product pProduct, Handler pParentHandler, String pCustomPath, Uri pCustomUri)
    {
        mBLDFUHandler = new Handler() {
            @Override
            public void handleMessage(Message pMsg)
            {
                try
                {
                    // Missing keys read as 0. Only NOTIFIE_FIN_SSACTION for ACTION_BLE_DFUSCAN
                    // advances the run. The scanned device is stored on the product so later
                    // connects use it, then a Step wakes run().
                    int vUrlAction = pMsg.getData().getInt("urlaction");
                    int vResultat = pMsg.getData().getInt("resultat");
                    int vParametre = pMsg.getData().getInt("parametre");
                    BluetoothDevice vDevice = pMsg.getData().getParcelable("bledevice");
                    if (pMsg.what == CtesWFBL.NOTIFIE_FIN_SSACTION)
                    {
                        mResultatLastSsAction = vResultat;
                        mParametreLastSsAction = vParametre;
                        if (vUrlAction == CtesWFBL.ACTION_BLE_DFUSCAN)
                        {
                            mProduct.communicationData.setBluetoothDevice(vDevice);
                            mWaitHandle.put(Event.Step);
                        }
                    }
                }
                catch (InterruptedException e)
                {

                }
            }
        };
        mEtape=ETAPE_CHECK_ETAT;
        mCptLanceDFU=0;

        // Ends any current BLE connection, so the first step that needs the link goes through
        // BleManager.connect.
        BleManager.getInstance().endConnection();

        mCustomPath=pCustomPath;
        mCustomUri=pCustomUri;
        mProduct=pProduct;
        mQuestions = new ArrayList<>();
        mContext=pContext;
        mClientHandler=pParentHandler;
        mRunnableLanceDFU = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceDFU();
            }
        };
        mRunnableLanceCheckEtat = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceCheckEtat();
            }
        };
        mRunnablePasseEnModeDFU = new Runnable() {
            @Override
            public void run() {
                runRunnableLancePassageEnModeDFU();
            }
        };
        mRunnableFinModeInstall = new Runnable() {
            @Override
            public void run() {
                runRunnableLanceFinModeInstall();
            }
        };
        mRunnableIdentification = new Runnable() {
            @Override
            public void run() {
                runRunnableIdentification();
            }
        };
		
		scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                notifyScanTimeout();
            }
        };
        // Registration must come before the first step, because connection, request and scan
        // results come back as BluetoothEvent.
        EventBus.getDefault().register(this);
        mWaitHandle = new LinkedBlockingQueue<Event>();
        try
        {
            start();

            // The run starts with the check of the device's state (step 1), from the mode its
            // advertisement gave: DFU mode goes straight to the transfer, the others through the
            // bootloader first.
            mEtape=ETAPE_CHECK_ETAT;
            notifyDevice();
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Stops the run from outside. Pending runnables, including the 40 second scan timeout, are
     * dropped and the handler nulled so that none fire afterwards. offer is used because the
     * unbounded queue accepts the event at once without the InterruptedException of put.
     */
    public void finish()
    {
        if(mBLDFUHandler!=null)
        {
            mBLDFUHandler.removeCallbacksAndMessages(null);
            mBLDFUHandler = null;
        }
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
        mWaitHandle.offer(Event.Stop);
    }

    /**
     * Loop on the worker thread. Each Step calls the finEtape method for mEtape, which either
     * queues the next Step itself or posts an action whose result queues it later. Any exception
     * leaves the loop silently and ends the thread.
     */
    public void run()
    {
        boolean mContinue =true;

        try
        {

            while (mContinue)
            {
                // attend un evenement
                switch (mWaitHandle.take())
                {
                    case Step:
                        switch (mEtape)
                        {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;

                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;

                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;

                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;

                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;

                            case ETAPE_FIN_DFU:
                                // After a completed transfer, the product record is updated only
                                // if it has a serial number that DataManager knows. The version
                                // written comes from donneVersions, not from the device. The
                                // client then gets action 11 with result 1, and the loop stops.
                                if (!mProduct.manufacturerData.getSN().isEmpty()
                                        && DataManager.getInstance().getDevice(mProduct.manufacturerData.getSN()) != null) {

                                    String vVersionDonnee = donneVersions( mContext, mProduct.manufacturerData.getType(), App.getInstance().getPackageName() );
                                    mProduct.manufacturerData.setVSoft(vVersionDonnee);
                                    DataManager.getInstance().saveProduct(mProduct);
                                    Networking.updateIJCModule(mProduct);
                                }
                                EnvoiNotificationClient(11,
                                        1, 0, mProduct.manufacturerData.getBleAddress());
                                mWaitHandle.put(Event.Stop);
                                break;
                            default:
                                EnvoiNotificationClient(11,
                                        13, 0, mProduct.manufacturerData.getBleAddress());
                                break;
                        }
                        break;

                    case Stop:
                        mContinue =false;
                        break;
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Picks the route from the result stored at start. Result 3 (DFU mode) launches the transfer,
     * 4 (mode I) first ends installation mode, and 5 (any other mode) first switches to the
     * bootloader. Anything else stops the run with result 13 under action 1. isScanning is cleared
     * because the mode is now decided.
     */
    private void finEtapeCheckEtat()
    {
		isScanning = false;
        try
        {
            if(mResultatLastSsAction==3)
            {
                EnvoiNotificationClient(1,1,mEtape, mProduct.manufacturerData.getBleAddress());
                // The DFU receiver is registered before the launch, so the first progress or error
                // broadcast is not missed.
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
                mCptLanceDFU=0;
                mEtape=ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            }
            else
            {
                if(mResultatLastSsAction==4)
                {
                    mEtape=ETAPE_FIN_INSTALLATION;
                    mBLDFUHandler.post(mRunnableFinModeInstall);
                }
                else
                {
                    if(mResultatLastSsAction==5)
                    {
                        mEtape=ETAPE_PASSAGE_MODEBOOTLOADER;
                        mBLDFUHandler.post(mRunnablePasseEnModeDFU);
                    }
                    else
                    {
                        mWaitHandle.put(Event.Stop);
                        EnvoiNotificationClient(1,13, 0, mProduct.manufacturerData.getBleAddress());
                    }
                }

            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs after the bootloader frames succeed and onBluetoothEvent has ended the connection. The
     * next step waits for the device to advertise again, this time in DFU mode.
     */
    private void finEtapePassageModeBootloader()
    {
        try
        {
            EnvoiNotificationClient(2,1, 0, mProduct.manufacturerData.getBleAddress());
            mEtape=ETAPE_VERIFIE_ADVERTISE_DFU;
            mBLDFUHandler.post(mRunnableLanceCheckEtat);
        }
        catch (Exception e)
        {

        }
    }

    private void finEtapeLecture()
    {
        try
        {
            mEtape=ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        }
        catch (Exception e)
        {

        }
    }


    /**
     * Result 3 means the device was seen advertising in DFU mode, so the transfer is launched
     * after 2 seconds with a fresh retry count. Any other result, such as 14 from the scan
     * timeout, is forwarded to the client under action 3 and the run stops.
     */
    private void finEtapeVerifieAdvertiseDFU()
    {
		isScanning = false;
        try
        {
            if(mResultatLastSsAction==3)
            {
                EnvoiNotificationClient(3,1, 0, mProduct.manufacturerData.getBleAddress());
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
                mCptLanceDFU=0;
                mEtape=ETAPE_DFU;
                mBLDFUHandler.postDelayed(mRunnableLanceDFU,2 * 1000);
            }
            else
            {
                EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mProduct.manufacturerData.getBleAddress());
                mWaitHandle.put(Event.Stop);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Called once the DFU service reports completion. Scanning restarts, the DFU receiver is
     * removed so no further broadcasts are handled, and a Step is queued directly so that run()
     * performs ETAPE_FIN_DFU next.
     */
    private void finEtapeDFU()
    {
        BLE_Scanner.getInstance().startBLEScanDevices();
        try
        {
            // Enleve l'enregistrement des evenements DFUS de Nordic
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
            mEtape=ETAPE_FIN_DFU;
            mWaitHandle.put(BLDFU.Event.Step);
        }
        catch (Exception e)
        {

        }
    }

    private void finEtapeVerificationAdvertise()
    {
        try
        {
            EnvoiNotificationClient(10,1, 0, mProduct.manufacturerData.getBleAddress());
            mEtape=ETAPE_IDENTIFICATION;
            mBLDFUHandler.post(mRunnableIdentification);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Goes on to ETAPE_FIN_DFU only when the last stored sub-action result is 4 or 5. Otherwise it
     * stops with result 13 under action 11.
     */
    private void finEtapeVerificationAdvertiseRetour()
    {
        try
        {
            if(mResultatLastSsAction==5||mResultatLastSsAction==4)
            {
                mEtape=ETAPE_FIN_DFU;
                mWaitHandle.put(Event.Step);
            }
            else
            {
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(11,13, 0, mProduct.manufacturerData.getBleAddress());
            }

        }
        catch (Exception e)
        {

        }
    }

    /**
     * After the installation-end and time frames succeed, the run takes the same bootloader switch
     * as for result 5.
     */
    private void finEtapeModeInstallation()
    {
        try
        {
            mEtape=ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Only progress and error broadcasts from the Nordic DFU service are listened to.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
        return intentFilter;
    }

    private void runRunnableLanceDFU()
    {

        // Packet receipt notifications are requested every 10 packets. setDisableNotification
        // hides the service's own notification, and progress reaches the client through
        // mDfuUpdateReceiver instead. Each retry rebuilds the initiator and restarts the service.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mProduct.manufacturerData.getBleAddress())
                .setDeviceName(mProduct.generalData.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .setDisableNotification(true);

        starter.setZip(BLDFU.donneInputUri(App.getInstance().getPackageName(),mProduct.manufacturerData.getType()),null);

        starter.start(mContext, DfuService.class);
    }


    private static Uri donneInputUri( String packageName, int pTypeProduit)
    {
        Uri mSelectedFileUri=null;
        String vInputUri ="android.resource://"+packageName;

        switch (pTypeProduit)
        {
            case 148:
                vInputUri+="/raw/lrmas";
                break;
            case 151:
                vInputUri+="/raw/lrmpc";
                break;
            case 6:
                break;
            default:
                vInputUri="";
                break;
        }

        mSelectedFileUri= Uri.parse(vInputUri);
        return mSelectedFileUri;
    }

    private void runRunnableLanceCheckEtat()
    {
		// BleDfuActivity stopped the scan, and the advertisement is only heard while it runs.
		BLE_Scanner.getInstance().startBLEScanDevices();
		// If DFU-mode advertising is not seen within 40 seconds, notifyScanTimeout reports result
		// 14, which ends the run. The flag is set so that onBluetoothEvent acts on scan results.
		mBLDFUHandler.postDelayed(scanTimeoutRunnable, 40000L);
		isScanning = true;
    }

    /**
     * The three frame-sending runnables share one pattern. If already connected, the step's frames
     * go out at once; otherwise only a connect is started, and onBluetoothEvent sends the frames
     * on BLE_MANAGER_CONNECTED. Either way, the response arrives as a BluetoothEvent.
     */
    private void runRunnableLancePassageEnModeDFU()
    {
        if((BleManager.getInstance()!=null)&&BleManager.getInstance().isConnected())
        {
            mQuestions= mProduct.getFrameManager().bootloaderV5();
            BleManager.getInstance().execRequests(mQuestions );
        }
        else
        {
            BleManager.getInstance().connect(mProduct);
        }

    }

    private void runRunnableLanceFinModeInstall()
    {
        if((BleManager.getInstance()!=null) &&BleManager.getInstance().isConnected())
        {
            // The installation-end frames use the product's Bluetooth key, and the time-setting
            // frames are appended so both go in one request batch.
            mQuestions= mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
            mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
            BleManager.getInstance().execRequests(mQuestions);
        }
        else
        {
            BleManager.getInstance().connect(mProduct);

        }
    }

    private void runRunnableIdentification()
    {
        if((BleManager.getInstance()!=null) &&BleManager.getInstance().isConnected())
        {
            mQuestions= mProduct.getFrameManager().identificationV6();
            BleManager.getInstance().execRequests(mQuestions);
        }
        else
        {
            BleManager.getInstance().connect(mProduct);

        }
    }

    /**
     * Sends a message to the parent handler. what carries the action code, and the bundle holds
     * the result, the parameter and the BLE address under the SN key. This class sends result 1 on
     * its success paths and 13 on its failure paths.
     */
    private void EnvoiNotificationClient(int Action, int Resultat, int Parametre, String pSN)
    {
        try
        {
            Message vMsg = Message.obtain(mClientHandler);
            Bundle vBundle = new Bundle(4);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT",Resultat);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE",Parametre);
            vBundle.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN" ,pSN);
            vMsg.what = Action;
            vMsg.setData(vBundle);
            vMsg.sendToTarget();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Progress variant that adds the current part and the total number of parts; it carries the
     * transfer percentage under action 9.
     */
    private void EnvoiNotificationClient(int Action, int Resultat, int ParametrePourcentage,int ParametreCourant,int ParametreTotal , String pSN)
    {
        try
        {
            Message vMsg = Message.obtain(mClientHandler);
            Bundle vBundle = new Bundle(4);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT",Resultat);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE",ParametrePourcentage);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2",ParametreCourant);
            vBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3",ParametreTotal);
            vBundle.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN" ,pSN);
            vMsg.what = Action;
            vMsg.setData(vBundle);
            vMsg.sendToTarget();
        }
        catch (Exception e)
        {

        }
    }

    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                final String action = intent.getAction();
                if (DfuBaseService.BROADCAST_PROGRESS.equals(action))
                {
                    int actionB = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                    int iPartCurrent = intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
                    int iPartNb = intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
                    gereProgressionDFU(actionB, iPartCurrent, iPartNb , false);
                }
                else if(DfuBaseService.BROADCAST_ERROR.equals(action))
                {
                    // Each DFU error relaunches the transfer until the counter passes
                    // DFU_MAX_REPRISES. After that, the run stops, the receiver is removed and
                    // result 13 is sent under action 8.
                    mCptLanceDFU++;
                    if(mCptLanceDFU<=DFU_MAX_REPRISES)
                        mBLDFUHandler.post(mRunnableLanceDFU);
                    else
                    {
                        mWaitHandle.put(Event.Stop);
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
                        EnvoiNotificationClient(8,13, 0, mProduct.manufacturerData.getBleAddress());
                    }
                }
            }
            catch (InterruptedException e)
            {

            }
        }
    };

    // Les valeurs negatives sont des etats du service DFU, les autres une progression
    private void gereProgressionDFU(int actionB, int iPartCurrent, int iPartNb, boolean ignorerFinDFU ) {
        // Example: a broadcast with EXTRA_DATA 42 for part 1 of 1 falls to the default and sends
        // action 9 with 42, 1 and 1. Starting sends action 5. Completion ends the BLE connection,
        // sends action 8 with result 1 and queues the Step that runs finEtapeDFU. Connecting,
        // validating and disconnecting send nothing.
        switch (actionB)
        {
            case DfuBaseService.PROGRESS_COMPLETED:
            {
                try {
                    BleManager.getInstance().endConnection();
                    EnvoiNotificationClient(8, 1, 0, mProduct.manufacturerData.getBleAddress());
                    mWaitHandle.put(Event.Step);
                }
                catch (InterruptedException e)
                {

                }
            }
            break;

            case DfuBaseService.PROGRESS_DISCONNECTING:
            case DfuBaseService.PROGRESS_VALIDATING:
            break;
            case DfuBaseService.PROGRESS_STARTING:
            {
                EnvoiNotificationClient(5, 1, 0, mProduct.manufacturerData.getBleAddress());
            }
            break;
            case DfuBaseService.PROGRESS_CONNECTING:
            break;
            default:
            {
                try {
                    EnvoiNotificationClient(9, 1, actionB, iPartCurrent, iPartNb, mProduct.manufacturerData.getBleAddress());
                }
                catch(Exception e)
                {}
            }
        }

    }


    /**
     * Runs on the main thread, and events for other products are ignored, as decided by
     * Product.equals.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {

        if (event.product.equals(mProduct)) {
            switch (event.type) {
                case 1:
                    if (isScanning) {
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                notifyDevice();
                                break;

                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                // In the DFU advertise check, only a sighting in DFU mode counts.
                                // The timeout is cancelled, and notifyDevice then reports result
                                // 3.
                                if (mProduct.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU) {
                                    isScanning = false;
                                    mBLDFUHandler.removeCallbacks(scanTimeoutRunnable);
                                    notifyDevice();
                                }
                                break;
                        }
                    }
                    break;

                // Sends the current step's frames once a connect started by a step runnable
                // succeeds.
                case BleManager.BLE_MANAGER_CONNECTED:
                    switch (mEtape) {
                        case ETAPE_FIN_INSTALLATION:
                            mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
                            mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
                            break;

                        case ETAPE_PASSAGE_MODEBOOTLOADER:
                            mQuestions= mProduct.getFrameManager().bootloaderV5();
                            break;

                        case ETAPE_IDENTIFICATION:
                            mQuestions = mProduct.getFrameManager().identificationV6();
                            break;
                    }
                    BleManager.getInstance().execRequests(mQuestions);
                    break;

                case BleManager.BLE_MANAGER_SUCCESS:
                    Bundle body = event.body;
                    // A response without an erreurs list is a success. The link is closed after
                    // the bootloader frames and after the final step. After identification, each
                    // returned field that is present overwrites the product's. In all these cases
                    // a Step then moves to the next stage.
                    if (body.getStringArrayList("erreurs") == null) {
                        switch (mEtape) {
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                BleManager.getInstance().endConnection();
                                break;

                            case ETAPE_IDENTIFICATION:
                                Bundle bleInfos = body.getBundle("informations");
                                if (bleInfos != null) {
                                    if (bleInfos.getString("nom") != null) {
                                        mProduct.generalData.setName( bleInfos.getString("nom") );
                                    }
                                    if (bleInfos.getString("adressemac") != null) {
                                        mProduct.manufacturerData.setBleAddress(bleInfos.getString("adressemac"));
                                    }
                                    if (bleInfos.getString("software") != null) {
                                        mProduct.manufacturerData.setVSoft(bleInfos.getString("software"));
                                    }
                                    if (bleInfos.getString("hardware") != null) {
                                        mProduct.manufacturerData.setIHard(bleInfos.getString("hardware"));
                                    }
                                    if (bleInfos.getString("ssid") != null) {
                                        mProduct.generalData.setSsidInstall(bleInfos.getString("ssid"));
                                    }
                                    if (bleInfos.getString("uuid") != null) {
                                        mProduct.manufacturerData.setIDWeb(bleInfos.getString("uuid"));
                                    }
                                    // -1 marks a missing key, so only a returned key replaces the
                                    // stored one.
                                    int bluetoothKey = bleInfos.getInt("bluetoothkey", -1);
                                    if (bluetoothKey != -1) {
                                        mProduct.generalData.setBluetoothKey(bluetoothKey);
                                    }
                                }
                                break;

                            case ETAPE_FIN_DFU:
                                BleManager.getInstance().endConnection();
                                break;
                        }
                        try {
                            mWaitHandle.put(Event.Step);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else
                    {
                        try {
                            // A response carrying errors stops the run with result 13 under action
                            // 1, whatever the current step.
                            mWaitHandle.put(Event.Stop);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        EnvoiNotificationClient(1,13, 0, mProduct.manufacturerData.getBleAddress());
                    }
                    break;

                // Connection and request timeouts end the run with the same failure message as
                // error responses.
                case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
                    try {
                        mWaitHandle.put(Event.Stop);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    EnvoiNotificationClient(1,13, 0, mProduct.manufacturerData.getBleAddress());
                    break;
            }
        }
    }

    /**
     * Reports the end of the DFU scan with result 14 through the same message path as
     * notifyDevice, so the waiting step decides what follows.
     */
    public void notifyScanTimeout()
    {
        try
        {

            Message vMessage = Message.obtain(mBLDFUHandler);
            Bundle b = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN,true, 14, 0,mProduct.communicationData.getBluetoothDevice());
            vMessage.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
            vMessage.setData(b);
            vMessage.sendToTarget();
        }
        catch(Exception e)
        {

        }
    }

    public void notifyDevice()
    {
        try
        {
            int parametreSsAction;
            if (mProduct.communicationData.bluetoothMode == CommunicationData.BluetoothMode.DFU)
            {
                parametreSsAction = 3;
            }
            else if (mProduct.communicationData.bluetoothMode == CommunicationData.BluetoothMode.I)
            {
                parametreSsAction = 4;
            }
            else
            {
                parametreSsAction = 5;
            }

            Message vMessage = Message.obtain(mBLDFUHandler);
            Bundle b = WFBLUtils.BundleNotification(CtesWFBL.ACTION_BLE_DFUSCAN,true, parametreSsAction, 0, mProduct.communicationData.getBluetoothDevice());
            vMessage.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
            vMessage.setData(b);
            vMessage.sendToTarget();
        }
        catch(Exception e)
        {}
    }

	/**
	 * Returns a fixed version string for product types 148 and 151, and ??.??.?? for any other
	 * type.
	 */
	public static String donneVersions( Context pContext, int pSystemeType, String pPackageNme )
    {
        String vVersionDonnee = "??.??.??";

        switch (pSystemeType)
        {
            case 148:
                vVersionDonnee = "6.2.21";
                break;
            case 151:
                vVersionDonnee = "6.2.2";
                break;
        }

        return vVersionDonnee;
    }

}
