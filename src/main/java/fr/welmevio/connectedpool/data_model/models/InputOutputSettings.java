/*
 * Holds one output's threshold settings for an input: low, nominal and high raw levels, actions
 * for the low and high levels, settling times on and off, a leak volume threshold, and three alert
 * flags. Integer.MAX_VALUE (RAW_VALUE_DEFAULT) marks a level that was never received. resetAll
 * puts the levels back to that marker and zeroes the actions and times. The same values travel
 * through two JSON layouts, one with raw field keys and one with debit keys, and through a Parcel.
 * The percentage and action accessors at the end derive user-facing values from the raw levels
 * relative to the nominal level, and fall back to the marker or to zero whenever a level they need
 * is unset.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputOutputSettings implements Parcelable {

    /**
     * Marker for "no value": every derived accessor compares against it and returns it, or 0 for
     * actions, rather than computing with it.
     */
    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;

    // Valeurs actuelle des settings
    private int outputLowRawValue;                // The low alert level for the output
    private int outputLowRawValueAction;          // Action to take on low alert
    /**
     * Denominator of both percentage computations, so while it is unset both percentage getters
     * return the marker and both action getters return 0.
     */
    private int outputNominalRawValue;            // The nominal output level (used as nominal debit reference)
    private int outputSettlingTimeOn;             // Ramp up time
    private int outputSettlingTimeOff;            // Ramp down time
    private int outputLeakAlertVolumeRawValue;        // The threshold of volume consumed for a leak alert
    private int outputHighRawValue;               // The high alert level for the output
    private int outputHighRawValueAction;         // Action to take on high alert

    // Flags indiquant l'etat d'une alerte
    public boolean outputLowRawValueAlert;
    /**
     * No method here raises these flags; only ackAlerts, copyFieldsTo, copyStatusTo and the Parcel
     * constructor write them, and neither JSON layout carries them.
     */
    public boolean outputHighRawValueAlert;
    public boolean outputLeakAlertVolumeRawValueAlert;

    /********** Json **********/
    private static final String JSON_CTES_OUTPUT_SETTINGS = "outputSettings";
    /**
     * Keys of the raw layout, used by jsonEncode and jsonDecode.
     */
    private static final String JSON_CTES_OUTPUT_LOW_RAW_VALUE = "outputLowRawValue";
    private static final String JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION = "outputLowRawValueAction";
    private static final String JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE = "outputNominalRawValue";
    private static final String JSON_CTES_OUTPUT_SETTLING_TIME_ON = "settlingTimeOn";
    private static final String JSON_CTES_OUTPUT_SETTLING_TIME_OFF = "settlingTimeOff";
    private static final String JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME = "leakAlertVolumeRawValue";
    private static final String JSON_CTES_OUTPUT_HIGH_RAW_VALUE = "outputHighRawValue";
    private static final String JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION = "outputHighRawValueAction";

    /**
     * Keys of the web layout, used by jsonIJCEncode and jsonIJCDecode; the two settling time keys
     * are the same strings as in the raw layout.
     */
    private static final String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD = "lowDebitThreshold";
    private static final String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION = "lowDebitThresholdAction";
    private static final String JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT = "nominalDebit";
    private static final String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON = "settlingTimeOn";
    private static final String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF = "settlingTimeOff";
    private static final String JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME = "leakAlertVolume";
    private static final String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD = "highDebitThreshold";
    private static final String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION = "highDebitThresholdAction";

    /**
     * Levels start at the marker and actions and times at 0, while the alert flags start false as
     * Java booleans do.
     */
    public InputOutputSettings() {
        this.resetAll();
    }

    public int getOutputLowRawValue() {
        return outputLowRawValue;
    }

    public void setOutputLowRawValue(int outputLowRawValue) {
        this.outputLowRawValue = outputLowRawValue;
    }

    public int getOutputLowRawValueAction() {
        return outputLowRawValueAction;
    }

    public void setOutputLowRawValueAction(int outputLowRawValueAction) {
        this.outputLowRawValueAction = outputLowRawValueAction;
    }

    public int getOutputNominalRawValue() {
        return outputNominalRawValue;
    }

    public void setOutputNominalRawValue(int outputNominalRawValue) {
        this.outputNominalRawValue = outputNominalRawValue;
    }

    public int getOutputSettlingTimeOn() {
        return outputSettlingTimeOn;
    }

    public void setOutputSettlingTimeOn(int outputSettlingTimeOn) {
        this.outputSettlingTimeOn = outputSettlingTimeOn;
    }

    public int getOutputSettlingTimeOff() {
        return outputSettlingTimeOff;
    }

    public void setOutputSettlingTimeOff(int outputSettlingTimeOff) {
        this.outputSettlingTimeOff = outputSettlingTimeOff;
    }

    public int getOutputLeakAlertVolumeRawValue() {
        return outputLeakAlertVolumeRawValue;
    }

    public void setOutputLeakAlertVolumeRawValue(int outputLeakAlertVolumeRawValue) {
        this.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
    }

    public int getOutputHighRawValue() {
        return outputHighRawValue;
    }

    public void setOutputHighRawValue(int outputHighRawValue) {
        this.outputHighRawValue = outputHighRawValue;
    }

    public int getOutputHighRawValueAction() {
        return outputHighRawValueAction;
    }

    public void setOutputHighRawValueAction(int outputHighRawValueAction) {
        this.outputHighRawValueAction = outputHighRawValueAction;
    }

    /********** Resets **********/
    // Reset all values as if not received from output (ignore status flags)
    public void resetAll() {
        // Afterwards isDifferent sees this object as equal to a freshly constructed one.
        this.outputLowRawValue = RAW_VALUE_DEFAULT;
        this.outputLowRawValueAction = 0;
        this.outputNominalRawValue = RAW_VALUE_DEFAULT;
        this.outputSettlingTimeOn = 0;
        this.outputSettlingTimeOff = 0;
        this.outputLeakAlertVolumeRawValue = RAW_VALUE_DEFAULT;
        this.outputHighRawValue = RAW_VALUE_DEFAULT;
        this.outputHighRawValueAction = 0;
    }

    // Copy all values (include status flags)
    public void copyFieldsTo(InputOutputSettings other) {
        // The target must be non-null; every value and all three flags are overwritten, so nothing
        // of the target's previous state survives.
        other.outputLowRawValue = this.outputLowRawValue;
        other.outputLowRawValueAction = this.outputLowRawValueAction;
        other.outputNominalRawValue = this.outputNominalRawValue;
        other.outputSettlingTimeOn = this.outputSettlingTimeOn;
        other.outputSettlingTimeOff = this.outputSettlingTimeOff;
        other.outputLeakAlertVolumeRawValue = this.outputLeakAlertVolumeRawValue;
        other.outputHighRawValue = this.outputHighRawValue;
        other.outputHighRawValueAction = this.outputHighRawValueAction;
        other.outputLowRawValueAlert = this.outputLowRawValueAlert;
        other.outputHighRawValueAlert = this.outputHighRawValueAlert;
        other.outputLeakAlertVolumeRawValueAlert = this.outputLeakAlertVolumeRawValueAlert;
    }

    // Copy only the status flags
    public void copyStatusTo(InputOutputSettings other) {
        other.outputLowRawValueAlert = this.outputLowRawValueAlert;
        other.outputHighRawValueAlert = this.outputHighRawValueAlert;
        other.outputLeakAlertVolumeRawValueAlert = this.outputLeakAlertVolumeRawValueAlert;
    }

    /**
     * Compares only the eight settings values and returns at the first mismatch; alert flags are
     * ignored, so two records that differ only in alerts count as equal.
     */
    public boolean isDifferent(InputOutputSettings other) {
        if (other.outputLowRawValue != this.outputLowRawValue) {
            return true;
        }
        if (other.outputLowRawValueAction != this.outputLowRawValueAction) {
            return true;
        }
        if (other.outputNominalRawValue != this.outputNominalRawValue) {
            return true;
        }
        if (other.outputSettlingTimeOn != this.outputSettlingTimeOn) {
            return true;
        }
        if (other.outputSettlingTimeOff != this.outputSettlingTimeOff) {
            return true;
        }
        if (other.outputLeakAlertVolumeRawValue != this.outputLeakAlertVolumeRawValue) {
            return true;
        }
        if (other.outputHighRawValue != this.outputHighRawValue) {
            return true;
        }
        if (other.outputHighRawValueAction != this.outputHighRawValueAction) {
            return true;
        }
        return false;
    }

    /********** JSON **********/
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE, outputLowRawValue);
            json.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, outputLowRawValueAction);
            json.put(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, outputNominalRawValue);
            json.put(JSON_CTES_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            json.put(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            json.put(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            json.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, outputHighRawValue);
            json.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, outputHighRawValueAction);
        } catch (JSONException e) {
            // Ignore
        }
        // If a JSONException is raised, the object comes back holding only the entries put before
        // the failure.
        return json;
    }

    /**
     * Carries the same eight values as jsonEncode under the web keys; for example,
     * outputLowRawValue goes out as lowDebitThreshold.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, outputLowRawValue);
            json.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, outputLowRawValueAction);
            json.put(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, outputNominalRawValue);
            json.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            json.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            json.put(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            json.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, outputHighRawValue);
            json.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, outputHighRawValueAction);
        } catch (JSONException e) {
            // Ignore
        }
        return json;
    }

    public void jsonIJCDecode(JSONObject json) {
        // A key that is missing, or whose value cannot be coerced to an int, falls back to what
        // resetAll would set, so decoding an empty object resets the settings values; alert flags
        // are left untouched.
        outputLowRawValue = json.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputLowRawValueAction = json.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, 0);
        outputNominalRawValue = json.optInt(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, RAW_VALUE_DEFAULT);
        outputSettlingTimeOn = json.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff = json.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, 0);
        outputLeakAlertVolumeRawValue = json.optInt(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);
        outputHighRawValue = json.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputHighRawValueAction = json.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, 0);
    }

    public void jsonDecode(JSONObject json) {
        // Raw-key mirror of jsonIJCDecode with the same fallbacks, so a raw object and a web
        // object for the same settings decode to identical fields.
        outputLowRawValue = json.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputLowRawValueAction = json.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, 0);
        outputNominalRawValue = json.optInt(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputSettlingTimeOn = json.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff = json.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, 0);
        outputLeakAlertVolumeRawValue = json.optInt(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);
        outputHighRawValue = json.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputHighRawValueAction = json.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, 0);
    }

    /********** Parcelable **********/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; adding or
        // moving a field in only one of them shifts every later value into the wrong field.
        dest.writeInt(outputLowRawValue);
        dest.writeInt(outputLowRawValueAction);
        dest.writeInt(outputNominalRawValue);
        dest.writeInt(outputSettlingTimeOn);
        dest.writeInt(outputSettlingTimeOff);
        dest.writeInt(outputLeakAlertVolumeRawValue);
        dest.writeInt(outputHighRawValue);
        dest.writeInt(outputHighRawValueAction);
        // The flags are written as one boolean array of length 3, after the ints.
        dest.writeBooleanArray(new boolean[]{outputLowRawValueAlert, outputHighRawValueAlert, outputLeakAlertVolumeRawValueAlert });
    }

    /**
     * Needed by the Parcelable contract; it rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<InputOutputSettings> CREATOR = new Parcelable.Creator<InputOutputSettings>() {
        @Override
        public InputOutputSettings createFromParcel(Parcel source) {
            return new InputOutputSettings(source);
        }

        @Override
        public InputOutputSettings[] newArray(int size) {
            return new InputOutputSettings[size];
        }
    };

    /**
     * Does not call resetAll; every field is read from the parcel.
     */
    private InputOutputSettings(Parcel dest) {
        outputLowRawValue = dest.readInt();
        outputLowRawValueAction = dest.readInt();
        outputNominalRawValue = dest.readInt();
        outputSettlingTimeOn = dest.readInt();
        outputSettlingTimeOff = dest.readInt();
        outputLeakAlertVolumeRawValue = dest.readInt();
        outputHighRawValue = dest.readInt();
        outputHighRawValueAction = dest.readInt();
        // The array only serves as a container of the right size: readBooleanArray requires its
        // length to match the written length of 3 and overwrites its contents.
        boolean[] alerts = new boolean[]{outputLowRawValueAlert, outputHighRawValueAlert, outputLeakAlertVolumeRawValueAlert };
        dest.readBooleanArray(alerts);
        outputLowRawValueAlert = alerts[0];
        outputHighRawValueAlert = alerts[1];
        outputLeakAlertVolumeRawValueAlert = alerts[2];
    }

    /********** Getter/Setters pour valeurs derivées ********/
    public int getLowDebitPercentage() {
        // Valeur par défaut
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputLowRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            // Returns the low level as a percentage of nominal, snapped to a multiple of 5, or the
            // marker when either level is unset.
            return InputOutputSettings.RAW_VALUE_DEFAULT;
        }

        // Arrondi à un entier le plus proche divisible par 5
        int newPercentage = Math.round(((float) (outputLowRawValue * 100) / (float) outputNominalRawValue) / 5) * 5;

        // Deborder ?
        if (newPercentage < 0 || newPercentage > 100) {
            // Example: low 43 and nominal 100 give 43 / 5 = 8.6, which rounds to 9, so 45; low 42
            // gives 8.4, which rounds to 8, so 40; low 120 gives 120, outside 0 to 100, so the
            // marker.
            return InputOutputSettings.RAW_VALUE_DEFAULT;
        }

        return newPercentage;
    }

    /**
     * Turns a percentage back into a raw level relative to nominal, with no range check. For
     * example, nominal 200 at 35 percent gives 200 * 35 / 100 = 70, which reads back as 35. On
     * this path the stored action is left unchanged.
     */
    public void setLowDebitPercentage(int percentage) {
        // Valeur par défaut
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || percentage == InputOutputSettings.RAW_VALUE_DEFAULT) {
            this.outputLowRawValue = InputOutputSettings.RAW_VALUE_DEFAULT;
            // The level is already the marker here, so setLowDebitAction stores 0 whatever its
            // argument.
            setLowDebitAction(0);
            return;
        }

        // Calcul de la valeur brute correspondant au pourcentage
        this.outputLowRawValue = Math.round((float) (outputNominalRawValue * percentage) / 100.f);
    }

    /**
     * High counterpart with the same rounding, but only 100 to 200 is accepted, so a high level
     * below nominal reads as the marker. Example: high 157 and nominal 100 give 31.4, which rounds
     * to 31, so 155.
     */
    public int getHighDebitPercentage() {
        // Valeur par défaut
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputHighRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            return InputOutputSettings.RAW_VALUE_DEFAULT;
        }

        // Arrondi à un entier le plus proche divisible par 5
        int newPercentage = Math.round(((float) (outputHighRawValue * 100) / (float) outputNominalRawValue) / 5) * 5;

        // Deborder ?
        if (newPercentage < 100 || newPercentage > 200) {
            return InputOutputSettings.RAW_VALUE_DEFAULT;
        }

        return newPercentage;
    }

    /**
     * Same conversion for the high level; for example, nominal 80 at 150 percent gives 120. An
     * unset nominal or a marker percentage clears the level and forces its action to 0.
     */
    public void setHighDebitPercentage(int percentage) {
        // Valeur par défaut
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || percentage == InputOutputSettings.RAW_VALUE_DEFAULT) {
            this.outputHighRawValue = InputOutputSettings.RAW_VALUE_DEFAULT;
            setHighDebitAction(0);
            return;
        }

        // Calcul de la valeur brute correspondant au pourcentage
        this.outputHighRawValue = Math.round((float) (outputNominalRawValue * percentage) / 100.f);
    }

    /**
     * Reports 0 whenever the low threshold cannot be evaluated, whatever action is stored.
     */
    public int getLowDebitAction() {
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputLowRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            return 0;
        }
        return outputLowRawValueAction;
    }

    /**
     * Call this after the low level is set: while nominal or the low level is still the marker,
     * the argument is discarded and 0 is stored, so setLowDebitPercentage must come first.
     */
    public void setLowDebitAction(int action) {
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputLowRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            outputLowRawValueAction = 0;
        } else {
            outputLowRawValueAction = action;
        }
    }

    /**
     * Reports 0 whenever the high threshold cannot be evaluated, whatever action is stored.
     */
    public int getHighDebitAction() {
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputHighRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            return 0;
        }
        return outputHighRawValueAction;
    }

    /**
     * Same ordering rule as setLowDebitAction: set the high level first, or the action is stored
     * as 0.
     */
    public void setHighDebitAction(int action) {
        if (outputNominalRawValue == InputOutputSettings.RAW_VALUE_DEFAULT || outputHighRawValue == InputOutputSettings.RAW_VALUE_DEFAULT) {
            outputHighRawValueAction = 0;
        } else {
            outputHighRawValueAction = action;
        }
    }

    /**
     * True when any of the three alert flags is set.
     */
    public boolean hasAlerts() {
        return outputLowRawValueAlert || outputHighRawValueAlert || outputLeakAlertVolumeRawValueAlert;
    }

    /**
     * Clears only the flags; the settings values stay as they are.
     */
    public void ackAlerts() {
        outputLowRawValueAlert = false;
        outputHighRawValueAlert = false;
        outputLeakAlertVolumeRawValueAlert = false;
    }
}
