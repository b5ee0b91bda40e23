/*
 * Sends a manual relay command to the "manual" endpoint, always by POST. post maps a command
 * object with "on", "off" or "boost" to a "relay" object holding the output index, action 1, 0 or
 * 2, and for timed actions an "HH:MM" duration. The reply goes to the shared state handler.
 */
package fr.welmevio.connectedpool.com.http.traitements;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class URLManual extends BaseGestionURL {

    public URLManual(Product product) {
        super(product);

        mbIsGET=false;
        mTAG = URLManual.class.getSimpleName();
        mCodeURL = CtesWFBL.URL_MANUAL;
        endpoint = "manual";
    }

    @Override
    protected boolean post(Object tblTrame) {
        boolean resP = false;
        try {
            resP = true;
            // An argument that is not a JSONObject throws ClassCastException, which the
            // JSONException handler does not catch, so it reaches the caller.
            JSONObject jo = (JSONObject) tblTrame;

            JSONObject joRelay = new JSONObject();

            String command = jo.optString("command", "");

            if (command.equals("on")) {
                int index = jo.optInt("outputIndex", 0);
                int duration = jo.optInt("duration", 0);

                // Durations are in seconds and truncated to whole minutes: 5430 s gives 90 min,
                // sent as "01:30". Below 60 s, no time is sent.
                int totalMinutes = duration / 60;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;

                joRelay.put("index", index);

                if (totalMinutes > 0) {
                    String timeString = String.format("%02d:%02d", hours, minutes);

                    joRelay.put("time", timeString);
                }

                joRelay.put("action", 1);
            } else if (command.equals("off")) {
                joRelay.put("index", jo.optInt("outputIndex", 0));
                joRelay.put("action", 0);
            } else if (command.equals("boost")) {
                int index = jo.optInt("outputIndex", 0);
                int duration = jo.optInt("boostDuration", 0);

                int totalMinutes = duration / 60;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;

                joRelay.put("index", index);

                // Boost always sends a time, "00:00" when boostDuration is under 60.
                String timeString = String.format("%02d:%02d", hours, minutes);

                joRelay.put("time", timeString);

                joRelay.put("action", 2);
            }

            // An unknown command still returns true, with an empty relay object.
            JSONObject joRel = new JSONObject();
            joRel.put("relay", joRelay);

            mPostRequest = joRel.toString();

        } catch (JSONException localException) {
            resP = false;
        }
        return resP;
    }

    @Override
    protected int litReponsePOST(String str) {
        return handleState(str);
    }

}
