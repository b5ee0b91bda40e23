package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class HTTPEvent {

    /**
     * The type describes what to expect from the body
     */
    public int type;

    /**
     * The body with all the info attached to the event
     */
    public Bundle body = new Bundle();

    public Product product;

    public HTTPEvent(Product prod, int t, Bundle b){
        type = t;
        body = b;
        product = prod;
    }
    /**
     * Shorter form that gives the event an empty body.
     */
    public HTTPEvent(Product prod, int t){
        this(prod, t, new Bundle());
    }
};
