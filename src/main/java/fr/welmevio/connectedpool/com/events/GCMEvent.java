/*
 * Immutable event holding a type string, a message and a boolean option, all fixed by the
 * constructor.
 */
package fr.welmevio.connectedpool.com.events;

public class GCMEvent {
    public final String type;
    public final String message;
    public final boolean option;

    public GCMEvent(String t, String m, boolean b){
        type = t;
        message = m;
        option = b;
    }
};
