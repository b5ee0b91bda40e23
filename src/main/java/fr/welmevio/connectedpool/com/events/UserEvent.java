/*
 * Immutable event carrying only a type string set by its constructor.
 */
package fr.welmevio.connectedpool.com.events;

public class UserEvent {

    public final String type;

    public UserEvent(String t){
        type = t;
    }
};
