package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class TCPEvent {

    /**
     * The type describes what to expect from the body
     */
    public int type;

    /**
     * The body with all the info attached to the event
     */
    public Bundle body = new Bundle();

    /**
     * Stays a plain Object unless the four-argument constructor receives another value.
     */
    public Object obj = new Object();

    public Product product;

    public TCPEvent(Product prod, int t,  Bundle b, Object o){
        type = t;
        body = b;
        obj = o;
        product = prod;
    }
    /**
     * Chains through the three-argument form, so obj gets a fresh Object and body an empty bundle.
     */
    public TCPEvent(Product prod, int t){
        this(prod, t, new Bundle());
    }
    public TCPEvent(Product prod, int t,  Bundle b){
        this(prod, t, b, new Object());
    }
};
