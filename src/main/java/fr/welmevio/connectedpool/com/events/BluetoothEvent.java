package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class BluetoothEvent {

    /**
     * Codes chain from 1, so BLUETOOTH_ON is 2 and BLUETOOTH_OFF is 3.
     */
    public static final int BLUETOOTH_SCAN     = 1;
    public static final int BLUETOOTH_ON       = BLUETOOTH_SCAN + 1;
    public static final int BLUETOOTH_OFF      = BLUETOOTH_ON + 1;

    /**
     * The type describes what to expect from the body
     */
    public int type;

    /**
     * The body with all the info attached to the event
     */
    public Bundle body = new Bundle();

    public Product product;

    /**
     * The given bundle replaces the initialised one, so passing null leaves body null.
     */
    public BluetoothEvent(Product prod, int t,  Bundle b){
        product = prod;
        type = t;
        body = b;
    }
    /**
     * Shorter form that gives the event an empty body.
     */
    public BluetoothEvent(Product prod, int t){
        this(prod, t, new Bundle());
    }
};
