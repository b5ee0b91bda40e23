/*
 * Holds an installation's list of Hotspot objects, which starts empty on construction.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.com.http.Hotspot;

import java.util.ArrayList;

public class InstallationData  {
    public ArrayList<Hotspot> listeHotSpots;

    public InstallationData() {
        this.listeHotSpots = new ArrayList<>();
    }
}
