package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

public class DefaultEvent {

    /**
     * The type describes what to expect from the body
     */
    public int type;

    /**
     * The body with all the info attached to the event
     */
    public Bundle body = new Bundle();

    /**
     * The given bundle replaces the initialised one; null leaves body null.
     */
    public DefaultEvent(int t, Bundle b){
        type = t;
        body = b;
    }
    public DefaultEvent(int t){
        this(t, new Bundle());
    }
};
