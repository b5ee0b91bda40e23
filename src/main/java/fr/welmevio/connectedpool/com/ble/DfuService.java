package fr.welmevio.connectedpool.com.ble;

import android.app.Activity;

import fr.welmevio.connectedpool.activities.BleDfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Le service est le composant logiciel sous Android qui prend en charge toute la partie intelligente du transfert Dfu.
 */
public class DfuService extends DfuBaseService {

    /**
     * The notification shown by DfuBaseService opens BleDfuActivity when the user taps it.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return BleDfuActivity.class;
    }
}
