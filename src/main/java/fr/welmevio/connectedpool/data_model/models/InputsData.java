/*
 * Keeps a fixed array of five Input objects and fans reset, copy, comparison, alert checks and
 * JSON conversion out to them. The array is allocated once, so every slot is non-null. There are
 * two JSON layouts: a positional one, and a web one where each entry carries a 1-based index
 * naming its slot. Decoding fills in a blank name from the input's type label, looked up through
 * the App instance.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputsData {

    public static final String JSON_CTES_INPUTS = "inputs";
    public Input[] mInputs;
    /**
     * Read only by the constructor to size the array; changing it later does not resize anything,
     * since the loops use the array length.
     */
    public int maxSensors = 5;

    /********** Json **********/
    public static final String JSON_CTES_WEB_INPUTS = "inputs";

    public static final String JSON_CTES_WEB_INDEX = "index";

    public InputsData() {
        mInputs = new Input[maxSensors];
        for (int i = 0; i < maxSensors; i++) {
            mInputs[i] = new Input();    // On effectue l'allocation pour chaque input au lieu d'en manipuler des vides
        }
        resetAll();
    }


    /********** Reset **********/
    public void resetAll() {
        for (int i = 0; i < mInputs.length; i++) {
            mInputs[i].resetAll();
        }
    }

    /**
     * Slot i is copied into other's slot i, so other must have at least as many slots.
     */
    public void copyFieldsTo(InputsData other) {
        for (int i = 0; i < mInputs.length; i++) {
            mInputs[i].copyFieldsTo(other.mInputs[i]);
        }
    }

    /**
     * Only the first input is compared: its type, unit type, interval and function, then its first
     * nbOutput output settings, within both arrays' lengths. When nbInput is 0 or less, the result
     * is false unless the lengths differ. The first input of other needs a non-null mFunction.
     */
    public boolean isDifferent(InputsData other, int nbInput, int nbOutput) {
        // Nb d'inputs différent ?
        if (other.mInputs.length != mInputs.length) {
            return true;
        }

        // Champs différents ?
        if (mInputs.length > 0 && nbInput > 0) {
            if (!(other.mInputs[0].mType == mInputs[0].mType)
                    || !(other.mInputs[0].mUnitType == mInputs[0].mUnitType)
                    || !(other.mInputs[0].mInterval == mInputs[0].mInterval)
                    || !other.mInputs[0].mFunction.equals(mInputs[0].mFunction)) {
                return true;
            }
            for (int o = 0; o < mInputs[0].inputOutputsSettings.length && o < other.mInputs[0].inputOutputsSettings.length && o < nbOutput; o++) {
                if (other.mInputs[0].inputOutputsSettings[o].isDifferent(mInputs[0].inputOutputsSettings[o])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /********** JSON **********/
    public void jsonEncode(JSONObject json) {

        // Here a JSONException is rethrown unchecked, whereas jsonIJCEncode only prints it.
        try {
            JSONArray jsonArrayInputs = new JSONArray();
            for (int i = 0; i < mInputs.length; i++) {
                JSONObject jsonInput = mInputs[i].jsonEncode();
                jsonArrayInputs.put(jsonInput);
            }
            json.put(JSON_CTES_INPUTS, jsonArrayInputs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void jsonIJCEncode(JSONObject json) {

        try {
            JSONArray jsonArrayInputs = new JSONArray();
            for (int i = 0; i < mInputs.length; i++) {
                JSONObject jsonInput = mInputs[i].jsonIJCEncode();
                // Slot 0 is tagged with index 1 and slot 4 with index 5, matching the 1 that
                // jsonIJCDecode subtracts.
                jsonInput.put(JSON_CTES_WEB_INDEX, (i + 1));
                jsonArrayInputs.put(jsonInput);
            }
            json.put(JSON_CTES_INPUTS, jsonArrayInputs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsonDecode(JSONObject json) {
        try {
            // A missing array throws and the whole decode is skipped. Entries map by position:
            // extras beyond the array are ignored, and slots without an entry keep their values.
            // An element that is not an object ends the loop, leaving earlier slots decoded.
            JSONArray jsonArrayInputs = json.getJSONArray(JSON_CTES_INPUTS);
            for (int i = 0; i < jsonArrayInputs.length() && i < mInputs.length; i++) {
                JSONObject jsonInput = jsonArrayInputs.getJSONObject(i);
                mInputs[i].jsonDecode(jsonInput);

                // A null or empty decoded name is replaced by the string for the input's type
                // label, so no name is left blank.
                String name = mInputs[i].getName();
                if (name == null || name.isEmpty()) {
                    name = App.getInstance().getString(mInputs[i].getTypeLabel());
                    mInputs[i].setName(name);
                }
            }
        } catch (JSONException e) {
            // Ignore
        }
    }

    public void jsonIJCDecode(JSONObject json) {
        try {
            JSONArray jsonArrayInputs = json.getJSONArray(JSON_CTES_WEB_INPUTS);
            for (int i = 0; i < jsonArrayInputs.length() && i < mInputs.length; i++) {
                JSONObject jsonInput = jsonArrayInputs.getJSONObject(i);
                // Entries go to the slot their index names, not to their position, and a missing
                // index defaults to 1, which is slot 0. Example: index 3 decodes into mInputs[2].
                // The loop bound still caps how many entries are read at the array length.
                int index = jsonInput.optInt(JSON_CTES_WEB_INDEX, 1) - 1;
                // 5 is the array length the constructor creates.
                if (index < 0 || index >= 5) {
                    continue;    // Index out of bounds
                }
                mInputs[index].jsonIJCDecode(jsonInput);

                String name = mInputs[index].getName();
                if (name == null || name.isEmpty()) {
                    name = App.getInstance().getString(mInputs[index].getTypeLabel());
                    mInputs[index].setName(name);
                }
            }
        } catch (JSONException e) {
            // Ignore
        }
    }

    public boolean hasAlerts() {
        boolean hasAlerts = false;
        // Stops at the first input that reports alerts.
        for (int i = 0; i < mInputs.length && !hasAlerts; i++) {
            hasAlerts = mInputs[i].hasAlerts();
        }
        return hasAlerts;
    }

    /**
     * Returns true without looking at any input.
     */
    public boolean isReset() {
        return true;
    }
}
