package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One input (probe) of an analyser. The current value is kept raw, as read from the device, and
 * mFunction converts it to the physical value. Integer.MAX_VALUE as a raw value means "no
 * reading", and the converted value is then (float) Integer.MAX_VALUE.
 */
public class Input implements Parcelable {

    /** Marks "no reading" for the raw current value. */
    private static final int RAW_VALUE_NONE = Integer.MAX_VALUE;

    /** Marks a threshold that was never received. Written to JSON as is, 2.147483647E9. */
    private static final double THRESHOLD_DEFAULT = (double) Integer.MAX_VALUE;

    /** Conversion used when none is given: the raw value is the physical value. */
    private static final String FUNCTION_DEFAULT = "x";

    // Types d'entrée
    private static final int TYPE_TEMPERATURE = 5;
    private static final int TYPE_PH = 6;
    private static final int TYPE_CHLORINE = 7;

    // Unités (0 = pas d'unité)
    private static final int UNIT_DEGREE_CELSIUS = 1;
    private static final int UNIT_MILLIVOLT = 2;
    private static final int UNIT_PPM = 3;

    // Identifiant IJC ("" tant que l'entrée n'est pas enregistrée sur le serveur)
    private String mId;
    private String mName;

    // Configuration
    public int mType;
    public int mUnitType;
    public int mInterval;
    /** Raw to physical conversion, a linear expression of x such as "x", "x/100" or "x*0.1-5". */
    public String mFunction;
    public double mLowThreshold;
    public double mHighThreshold;
    public InputOutputSettings[] inputOutputsSettings = new InputOutputSettings[CtesWFBL.MAX_OUTPUTS];

    // Valeurs
    private int mCurrentValue;
    private String mLastCalibratedAt;
    private ArrayList<InputMeasure> mDataCollection = new ArrayList<>();

    // Flags indiquant l'etat d'une alerte (status only, see copyStatusTo)
    public boolean lowThresholdAlert;
    public boolean highThresholdAlert;

    /********** Json **********/
    private static final String JSON_CTES_ID = "id";
    private static final String JSON_CTES_NAME = "name";
    private static final String JSON_CTES_TYPE = "type";
    private static final String JSON_CTES_UNIT_TYPE = "unitType";
    private static final String JSON_CTES_INTERVAL = "interval";
    private static final String JSON_CTES_FUNCTION = "function";
    private static final String JSON_CTES_LOW_THRESHOLD = "lowThreshold";
    private static final String JSON_CTES_HIGH_THRESHOLD = "highThreshold";
    private static final String JSON_CTES_CURRENT_VALUE = "currentValue";
    private static final String JSON_CTES_LAST_CALIBRATED_AT = "lastCalibratedAt";
    private static final String JSON_CTES_LOW_THRESHOLD_ALERT = "lowThresholdAlert";
    private static final String JSON_CTES_HIGH_THRESHOLD_ALERT = "highThresholdAlert";
    private static final String JSON_CTES_OUTPUT_SETTINGS = "outputSettings";
    private static final String JSON_CTES_DATA_COLLECTION = "dataCollection";

    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_TYPE = "type";
    private static final String JSON_CTES_WEB_UNIT = "unit";
    private static final String JSON_CTES_WEB_INTERVAL = "interval";
    private static final String JSON_CTES_WEB_FUNCTION = "function";
    private static final String JSON_CTES_WEB_LOW_THRESHOLD = "lowThreshold";
    private static final String JSON_CTES_WEB_HIGH_THRESHOLD = "highThreshold";
    private static final String JSON_CTES_WEB_LAST_CALIBRATED_AT = "lastCalibratedAt";
    private static final String JSON_CTES_WEB_OUTPUT_SETTINGS = "outputSettings";

    /**
     * Starts as after resetAll: no id, no name, function "x", no reading and unset thresholds.
     */
    public Input() {
        resetAll();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getUnitType() {
        return mUnitType;
    }

    public void setUnitType(int unitType) {
        this.mUnitType = unitType;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }

    public String getFunction() {
        return mFunction;
    }

    /**
     * mFunction is compared with equals, so a null function is stored as "x".
     */
    public void setFunction(String function) {
        this.mFunction = (function == null) ? FUNCTION_DEFAULT : function;
    }

    public double getLowThreshold() {
        return mLowThreshold;
    }

    public void setLowThreshold(double lowThreshold) {
        this.mLowThreshold = lowThreshold;
    }

    public double getHighThreshold() {
        return mHighThreshold;
    }

    public void setHighThreshold(double highThreshold) {
        this.mHighThreshold = highThreshold;
    }

    /**
     * Raw value, Integer.MAX_VALUE when nothing has been read.
     */
    public int getCurrentValue() {
        return mCurrentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.mCurrentValue = currentValue;
    }

    public String getLastCalibratedAt() {
        return mLastCalibratedAt;
    }

    public void setLastCalibratedAt(String lastCalibratedAt) {
        this.mLastCalibratedAt = lastCalibratedAt;
    }

    public void setDataCollection(ArrayList<InputMeasure> dataCollection) {
        this.mDataCollection = (dataCollection == null) ? new ArrayList<InputMeasure>() : dataCollection;
    }

    /********** Libellés **********/
    /**
     * String resource of the type name. Unknown types give the "undefined" label.
     */
    public int getTypeLabel() {
        switch (mType) {
            case TYPE_TEMPERATURE:
                return R.string.compactWaterTemperature;
            case TYPE_PH:
                return R.string.pH;
            case TYPE_CHLORINE:
                return R.string.chlorine;
            default:
                return R.string.undefined;
        }
    }

    /**
     * String resource of the unit, 0 when the input has no unit (pH for instance).
     */
    public int getUnitLabel() {
        switch (mUnitType) {
            case UNIT_DEGREE_CELSIUS:
                return R.string.unitDegreeCelsius;
            case UNIT_MILLIVOLT:
                return R.string.unitMillivolt;
            case UNIT_PPM:
                return R.string.ppm;
            default:
                return 0;
        }
    }

    /********** Conversion **********/
    /**
     * Physical value of the current raw value. (float) Integer.MAX_VALUE when nothing has been
     * read.
     */
    public float getCalculatedCurrentValue() {
        return getCalculatedValue(mCurrentValue);
    }

    /**
     * Applies mFunction to a raw value. Integer.MAX_VALUE stays the "no reading" marker and gives
     * (float) Integer.MAX_VALUE.
     */
    public float getCalculatedValue(int rawValue) {
        if (rawValue == RAW_VALUE_NONE) {
            return (float) RAW_VALUE_NONE;
        }
        double[] linear = getLinearForm(mFunction);
        return (float) (linear[0] * rawValue + linear[1]);
    }

    /**
     * Inverse of getCalculatedValue, rounded to the nearest raw value. The "no reading" marker
     * (2.147483647E9 or above), or a function that cannot be inverted, gives Integer.MAX_VALUE.
     * For example with "x/100", 25.3 gives 2530.
     */
    public int rawValueFrom(float value) {
        if (value >= 2.147483647E9) {
            return RAW_VALUE_NONE;
        }
        double[] linear = getLinearForm(mFunction);
        if (linear[0] == 0) {
            return RAW_VALUE_NONE;
        }
        double raw = (value - linear[1]) / linear[0];
        if (Double.isNaN(raw) || raw >= Integer.MAX_VALUE) {
            return RAW_VALUE_NONE;
        }
        if (raw <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.round(raw);
    }

    /**
     * Reads a function of x as {slope, offset}. The expression may use numbers, x, + - * / and
     * parentheses, as long as it stays linear in x. Anything else is read as "x".
     */
    private static double[] getLinearForm(String function) {
        if (function != null) {
            try {
                LinearParser parser = new LinearParser(function);
                double[] linear = parser.parseExpression();
                if (parser.isAtEnd()) {
                    return linear;
                }
            } catch (IllegalArgumentException e) {
                // Ignore
            }
        }
        return new double[]{1.0, 0.0};
    }

    /**
     * Recursive descent over expression := term (('+'|'-') term)*, term := factor (('*'|'/')
     * factor)*, factor := ('+'|'-') factor | number | x | '(' expression ')'. Each value is a pair
     * {a, b} standing for a*x + b.
     */
    private static class LinearParser {
        private final String text;
        private int pos;

        LinearParser(String text) {
            this.text = text;
            this.pos = 0;
        }

        boolean isAtEnd() {
            skipSpaces();
            return pos >= text.length();
        }

        double[] parseExpression() {
            double[] result = parseTerm();
            while (true) {
                skipSpaces();
                if (accept('+')) {
                    double[] other = parseTerm();
                    result = new double[]{result[0] + other[0], result[1] + other[1]};
                } else if (accept('-')) {
                    double[] other = parseTerm();
                    result = new double[]{result[0] - other[0], result[1] - other[1]};
                } else {
                    return result;
                }
            }
        }

        private double[] parseTerm() {
            double[] result = parseFactor();
            while (true) {
                skipSpaces();
                if (accept('*')) {
                    double[] other = parseFactor();
                    if (result[0] == 0) {
                        result = new double[]{other[0] * result[1], other[1] * result[1]};
                    } else if (other[0] == 0) {
                        result = new double[]{result[0] * other[1], result[1] * other[1]};
                    } else {
                        throw new IllegalArgumentException("Non linear function");
                    }
                } else if (accept('/')) {
                    double[] other = parseFactor();
                    if (other[0] != 0 || other[1] == 0) {
                        throw new IllegalArgumentException("Invalid divisor");
                    }
                    result = new double[]{result[0] / other[1], result[1] / other[1]};
                } else {
                    return result;
                }
            }
        }

        private double[] parseFactor() {
            skipSpaces();
            if (accept('+')) {
                return parseFactor();
            }
            if (accept('-')) {
                double[] other = parseFactor();
                return new double[]{-other[0], -other[1]};
            }
            if (accept('x') || accept('X')) {
                return new double[]{1.0, 0.0};
            }
            if (accept('(')) {
                double[] inner = parseExpression();
                skipSpaces();
                if (!accept(')')) {
                    throw new IllegalArgumentException("Missing )");
                }
                return inner;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("Number expected");
            }
            try {
                return new double[]{0.0, Double.parseDouble(text.substring(start, pos))};
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private boolean accept(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }

    /**
     * Number of bars the server computes for a history tab: hourly bars over one day (0), one
     * week (1) and 28 days (2), monthly bars over six months (3), yearly bars over five years (4).
     * The windows are whole hours, months or years ending at endMillis, so their bar counts do not
     * depend on it. Any other tab gives 0.
     */
    public static int getBarNumberForTab(int tab, long endMillis) {
        switch (tab) {
            case 0:
                // jour
                return 24;
            case 1:
                // semaine
                return 24 * 7;
            case 2:
                // mois (28 jours)
                return 24 * 28;
            case 3:
                // 6 derniers mois
                return 6;
            case 4:
                // années
                return 5;
            default:
                return 0;
        }
    }

    /********** Resets **********/
    public void resetAll() {
        mId = "";
        mName = "";
        mType = 0;
        mUnitType = 0;
        mInterval = 0;
        mFunction = FUNCTION_DEFAULT;
        mLowThreshold = THRESHOLD_DEFAULT;
        mHighThreshold = THRESHOLD_DEFAULT;
        mCurrentValue = RAW_VALUE_NONE;
        mLastCalibratedAt = "";
        mDataCollection = new ArrayList<>();
        lowThresholdAlert = false;
        highThresholdAlert = false;
        for (int o = 0; o < inputOutputsSettings.length; o++) {
            inputOutputsSettings[o] = new InputOutputSettings();
        }
    }

    /**
     * Copies every field except the id, which is the server's and is copied by the callers
     * themselves. The measures are copied, not shared.
     */
    public void copyFieldsTo(Input other) {
        other.mName = this.mName;
        other.mType = this.mType;
        other.mUnitType = this.mUnitType;
        other.mInterval = this.mInterval;
        other.mFunction = this.mFunction;
        other.mLowThreshold = this.mLowThreshold;
        other.mHighThreshold = this.mHighThreshold;
        other.mCurrentValue = this.mCurrentValue;
        other.mLastCalibratedAt = this.mLastCalibratedAt;
        ArrayList<InputMeasure> measures = new ArrayList<>();
        for (InputMeasure measure : mDataCollection) {
            InputMeasure copy = new InputMeasure();
            measure.copyFieldsTo(copy);
            measures.add(copy);
        }
        other.mDataCollection = measures;
        other.lowThresholdAlert = this.lowThresholdAlert;
        other.highThresholdAlert = this.highThresholdAlert;
        for (int o = 0; o < inputOutputsSettings.length && o < other.inputOutputsSettings.length; o++) {
            inputOutputsSettings[o].copyFieldsTo(other.inputOutputsSettings[o]);
        }
    }

    /**
     * Copies what the device itself stores: name, type, unit, interval, function, thresholds and
     * the output settings (without their alert flags). The id, the values, the calibration date
     * and the alert flags are left as they are.
     */
    public void copyConfigurationFieldsTo(Input other) {
        other.mName = this.mName;
        other.mType = this.mType;
        other.mUnitType = this.mUnitType;
        other.mInterval = this.mInterval;
        other.mFunction = this.mFunction;
        other.mLowThreshold = this.mLowThreshold;
        other.mHighThreshold = this.mHighThreshold;
        for (int o = 0; o < inputOutputsSettings.length && o < other.inputOutputsSettings.length; o++) {
            InputOutputSettings source = inputOutputsSettings[o];
            InputOutputSettings destination = other.inputOutputsSettings[o];
            destination.setOutputLowRawValue(source.getOutputLowRawValue());
            destination.setOutputLowRawValueAction(source.getOutputLowRawValueAction());
            destination.setOutputNominalRawValue(source.getOutputNominalRawValue());
            destination.setOutputSettlingTimeOn(source.getOutputSettlingTimeOn());
            destination.setOutputSettlingTimeOff(source.getOutputSettlingTimeOff());
            destination.setOutputLeakAlertVolumeRawValue(source.getOutputLeakAlertVolumeRawValue());
            destination.setOutputHighRawValue(source.getOutputHighRawValue());
            destination.setOutputHighRawValueAction(source.getOutputHighRawValueAction());
        }
    }

    // Copy only the status flags (the current value is copied by the callers that want it)
    public void copyStatusTo(Input other) {
        other.lowThresholdAlert = this.lowThresholdAlert;
        other.highThresholdAlert = this.highThresholdAlert;
        for (int o = 0; o < inputOutputsSettings.length && o < other.inputOutputsSettings.length; o++) {
            inputOutputsSettings[o].copyStatusTo(other.inputOutputsSettings[o]);
        }
    }

    public boolean hasAlerts() {
        if (lowThresholdAlert || highThresholdAlert) {
            return true;
        }
        for (int o = 0; o < inputOutputsSettings.length; o++) {
            if (inputOutputsSettings[o].hasAlerts()) {
                return true;
            }
        }
        return false;
    }

    /********** JSON **********/
    /**
     * Local form, every field. Missing keys decode to the resetAll values.
     */
    public JSONObject jsonEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_ID, mId);
            json.put(JSON_CTES_NAME, mName);
            json.put(JSON_CTES_TYPE, mType);
            json.put(JSON_CTES_UNIT_TYPE, mUnitType);
            json.put(JSON_CTES_INTERVAL, mInterval);
            json.put(JSON_CTES_FUNCTION, mFunction);
            json.put(JSON_CTES_LOW_THRESHOLD, mLowThreshold);
            json.put(JSON_CTES_HIGH_THRESHOLD, mHighThreshold);
            json.put(JSON_CTES_CURRENT_VALUE, mCurrentValue);
            json.put(JSON_CTES_LAST_CALIBRATED_AT, mLastCalibratedAt);
            json.put(JSON_CTES_LOW_THRESHOLD_ALERT, lowThresholdAlert);
            json.put(JSON_CTES_HIGH_THRESHOLD_ALERT, highThresholdAlert);

            JSONArray jsonArraySettings = new JSONArray();
            for (int o = 0; o < inputOutputsSettings.length; o++) {
                jsonArraySettings.put(inputOutputsSettings[o].jsonEncode());
            }
            json.put(JSON_CTES_OUTPUT_SETTINGS, jsonArraySettings);

            JSONArray jsonArrayMeasures = new JSONArray();
            for (InputMeasure measure : mDataCollection) {
                jsonArrayMeasures.put(measure.jsonEncode());
            }
            json.put(JSON_CTES_DATA_COLLECTION, jsonArrayMeasures);
        } catch (JSONException e) {
            // Ignore
        }
        return json;
    }

    public void jsonDecode(JSONObject json) {
        mId = optString(json, JSON_CTES_ID);
        mName = optString(json, JSON_CTES_NAME);
        mType = json.optInt(JSON_CTES_TYPE, 0);
        mUnitType = json.optInt(JSON_CTES_UNIT_TYPE, 0);
        mInterval = json.optInt(JSON_CTES_INTERVAL, 0);
        setFunction(json.isNull(JSON_CTES_FUNCTION) ? null : json.optString(JSON_CTES_FUNCTION, FUNCTION_DEFAULT));
        mLowThreshold = json.optDouble(JSON_CTES_LOW_THRESHOLD, THRESHOLD_DEFAULT);
        mHighThreshold = json.optDouble(JSON_CTES_HIGH_THRESHOLD, THRESHOLD_DEFAULT);
        mCurrentValue = json.optInt(JSON_CTES_CURRENT_VALUE, RAW_VALUE_NONE);
        mLastCalibratedAt = optString(json, JSON_CTES_LAST_CALIBRATED_AT);
        lowThresholdAlert = json.optBoolean(JSON_CTES_LOW_THRESHOLD_ALERT, false);
        highThresholdAlert = json.optBoolean(JSON_CTES_HIGH_THRESHOLD_ALERT, false);

        JSONArray jsonArraySettings = json.optJSONArray(JSON_CTES_OUTPUT_SETTINGS);
        for (int o = 0; o < inputOutputsSettings.length; o++) {
            JSONObject jsonSettings = (jsonArraySettings != null) ? jsonArraySettings.optJSONObject(o) : null;
            inputOutputsSettings[o].jsonDecode((jsonSettings != null) ? jsonSettings : new JSONObject());
        }

        ArrayList<InputMeasure> measures = new ArrayList<>();
        JSONArray jsonArrayMeasures = json.optJSONArray(JSON_CTES_DATA_COLLECTION);
        if (jsonArrayMeasures != null) {
            for (int i = 0; i < jsonArrayMeasures.length(); i++) {
                JSONObject jsonMeasure = jsonArrayMeasures.optJSONObject(i);
                if (jsonMeasure != null) {
                    InputMeasure measure = new InputMeasure();
                    measure.jsonDecode(jsonMeasure);
                    measures.add(measure);
                }
            }
        }
        mDataCollection = measures;
    }

    /**
     * Server form. The caller adds the 1-based "index". lastCalibratedAt is only sent once known.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_CTES_WEB_ID, mId);
            json.put(JSON_CTES_WEB_NAME, mName);
            json.put(JSON_CTES_WEB_TYPE, mType);
            json.put(JSON_CTES_WEB_UNIT, mUnitType);
            json.put(JSON_CTES_WEB_INTERVAL, mInterval);
            json.put(JSON_CTES_WEB_FUNCTION, mFunction);
            json.put(JSON_CTES_WEB_LOW_THRESHOLD, mLowThreshold);
            json.put(JSON_CTES_WEB_HIGH_THRESHOLD, mHighThreshold);
            if (mLastCalibratedAt != null && !mLastCalibratedAt.isEmpty()) {
                json.put(JSON_CTES_WEB_LAST_CALIBRATED_AT, mLastCalibratedAt);
            }

            JSONArray jsonArraySettings = new JSONArray();
            for (int o = 0; o < inputOutputsSettings.length; o++) {
                jsonArraySettings.put(inputOutputsSettings[o].jsonIJCEncode());
            }
            json.put(JSON_CTES_WEB_OUTPUT_SETTINGS, jsonArraySettings);
        } catch (JSONException e) {
            // Ignore
        }
        return json;
    }

    /**
     * Missing keys fall back to the resetAll values, like InputOutputSettings. The current value,
     * the measures and the alert flags are not part of the server form and are not touched.
     */
    public void jsonIJCDecode(JSONObject json) {
        mId = optString(json, JSON_CTES_WEB_ID);
        mName = optString(json, JSON_CTES_WEB_NAME);
        mType = json.optInt(JSON_CTES_WEB_TYPE, 0);
        mUnitType = json.optInt(JSON_CTES_WEB_UNIT, 0);
        mInterval = json.optInt(JSON_CTES_WEB_INTERVAL, 0);
        setFunction(json.isNull(JSON_CTES_WEB_FUNCTION) ? null : json.optString(JSON_CTES_WEB_FUNCTION, FUNCTION_DEFAULT));
        mLowThreshold = json.optDouble(JSON_CTES_WEB_LOW_THRESHOLD, THRESHOLD_DEFAULT);
        mHighThreshold = json.optDouble(JSON_CTES_WEB_HIGH_THRESHOLD, THRESHOLD_DEFAULT);
        mLastCalibratedAt = optString(json, JSON_CTES_WEB_LAST_CALIBRATED_AT);

        JSONArray jsonArraySettings = json.optJSONArray(JSON_CTES_WEB_OUTPUT_SETTINGS);
        for (int o = 0; o < inputOutputsSettings.length; o++) {
            JSONObject jsonSettings = (jsonArraySettings != null) ? jsonArraySettings.optJSONObject(o) : null;
            inputOutputsSettings[o].jsonIJCDecode((jsonSettings != null) ? jsonSettings : new JSONObject());
        }
    }

    /**
     * optString turns a JSON null into "null", so null and missing keys both give "" here.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /********** Parcelable **********/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mType);
        dest.writeInt(mUnitType);
        dest.writeInt(mInterval);
        dest.writeString(mFunction);
        dest.writeDouble(mLowThreshold);
        dest.writeDouble(mHighThreshold);
        dest.writeInt(mCurrentValue);
        dest.writeString(mLastCalibratedAt);
        dest.writeBooleanArray(new boolean[]{lowThresholdAlert, highThresholdAlert});
        dest.writeTypedArray(inputOutputsSettings, flags);
        dest.writeTypedList(mDataCollection);
    }

    public static final Parcelable.Creator<Input> CREATOR = new Parcelable.Creator<Input>() {
        @Override
        public Input createFromParcel(Parcel source) {
            return new Input(source);
        }

        @Override
        public Input[] newArray(int size) {
            return new Input[size];
        }
    };

    private Input(Parcel source) {
        mId = source.readString();
        mName = source.readString();
        mType = source.readInt();
        mUnitType = source.readInt();
        mInterval = source.readInt();
        setFunction(source.readString());
        mLowThreshold = source.readDouble();
        mHighThreshold = source.readDouble();
        mCurrentValue = source.readInt();
        mLastCalibratedAt = source.readString();
        // readBooleanArray needs an array of the written length, two flags.
        boolean[] alerts = new boolean[2];
        source.readBooleanArray(alerts);
        lowThresholdAlert = alerts[0];
        highThresholdAlert = alerts[1];
        // Every slot stays allocated, even if fewer settings were written.
        InputOutputSettings[] settings = source.createTypedArray(InputOutputSettings.CREATOR);
        for (int o = 0; o < inputOutputsSettings.length; o++) {
            inputOutputsSettings[o] = (settings != null && o < settings.length && settings[o] != null) ? settings[o] : new InputOutputSettings();
        }
        ArrayList<InputMeasure> measures = source.createTypedArrayList(InputMeasure.CREATOR);
        mDataCollection = (measures != null) ? measures : new ArrayList<InputMeasure>();
    }
}
