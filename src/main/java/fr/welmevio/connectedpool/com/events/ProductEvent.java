/*
 * Event that pairs a product with an int type code from the constants below and a Bundle body. The
 * two-argument constructor supplies an empty Bundle for events that carry no extra data.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class ProductEvent {
    public static final int ERROR_COM          = 1;
    public static final int KEY_CHANGED        = 2;
    public static final int DEVICE_IDENTIFIED  = 3;
    public static final int DEVICE_UPDATED     = 4;
    public static final int MODE_CHANGED       = 5;
    public static final int DEVICE_WRITTEN     = 6;
    /**
     * The codes run from 1 to 13, and no constant takes the value 7.
     */
    public static final int DEVICE_BLACKLISTED = 8;
    public static final int DEVICE_SCANNING    = 9;
    public static final int DEVICE_SCAN_STOPED = 10;
    public static final int DEVICE_INTERNET_PARAMS_WRITTEN = 11;
    public static final int DEVICE_RESET = 12;
    public static final int DEVICE_BLUETOOTH_KEY_CHANGED = 13;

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
     * The given Bundle replaces the field's default Bundle as is, so passing null leaves body
     * null.
     */
    public ProductEvent(Product prod, int t, Bundle b){
        product = prod;
        type = t;
        body = b;
    }
    public ProductEvent(Product prod, int t){
        this(prod, t, new Bundle());
    }
};
