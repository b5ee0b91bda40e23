package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

public class ConnectedPoolEvent {
    /**
     * Codes chain from 1, so CONNECTED_POOL_DID_UPDATE is 2.
     */
    public static final int CONNECTED_POOL_LIST_DID_UPDATE  = 1;
    public static final int CONNECTED_POOL_DID_UPDATE       = CONNECTED_POOL_LIST_DID_UPDATE + 1;

    /**
     * The type describes what to expect from the body
     */
    public int type;

    /**
     * The body with all the info attached to the event
     */
    public Bundle body = new Bundle();
    public ConnectedPool pool;
    /**
     * The given bundle replaces the initialised one, so passing null leaves body null.
     */
    public ConnectedPoolEvent(ConnectedPool currentPool, int t,  Bundle b){
        pool = currentPool;
        type = t;
        body = b;
    }
    public ConnectedPoolEvent(ConnectedPool currentPool, int t){
        this(currentPool, t, new Bundle());
    }
};
