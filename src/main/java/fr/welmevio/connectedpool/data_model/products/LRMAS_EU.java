package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product class : LRMAS_EU
 * Derived from Product
 */
public class LRMAS_EU extends Product
{
    /**
     * Constructor
     */
    public LRMAS_EU()
    {
        DansConstructeur();
    }

    /**
     * Constructor; creerUid is passed to the Product constructor before the inputs are created.
     */
    public LRMAS_EU(boolean creerUid)
    {
        super(creerUid);
        DansConstructeur();
    }

    //============================================================================================================
    @Override
    public void initDataForDemo(String wifiAddress)
    {
        manufacturerData.setSN("940001ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        // The demo declares 4 inputs while DansConstructeur declares 5, so demo data exports four
        // entries from jsonIJCEncode.
        manufacturerData.setNbIn(4);
        manufacturerData.setVSoft("6.00");

        communicationData.setAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");

        generalData.setName(getDefaultName());
        generalData.setBatterie(3);
        generalData.setRssi(3);

        // Only the first slot of mInputs gets demo settings; the others keep the defaults from
        // DansConstructeur.
        inputsData.mInputs[0].setType(1);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setLowThreshold(10.0);
        inputsData.mInputs[0].setHighThreshold(80.0);
    }

    // Data initialisation
    public void DansConstructeur()
    {
        inputsData = new InputsData();
        // Every input starts as type 1 until a decode replaces it.
        for(Input i : inputsData.mInputs)
            i.setType(1);

        manufacturerData.setType(148);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");
    }

    //============================================================================================================
    // Specific model
    /**
     * Data copy to other product
     * @param produit  Product to fill
     * @return 	always <b>true</b>
     */
    @Override
    public boolean copyFieldsTo(Product produit)
    {
        super.copyFieldsTo(produit);

        // The target's inputsData must be non-null.
        inputsData.copyFieldsTo(produit.inputsData);

        return true;
    }

    //============================================================================================================
    // JSON
    /**
     * Encode specific product value to json format
     * @param jo New jsonObject to create
     */
    @Override
    public void jsonEncode(JSONObject jo)
    {
        super.jsonEncode(jo);
        inputsData.jsonEncode(jo);
    }

    /**
     * Encode specific product value to json format
     * @param jo New jsonObject to create
     */
    @Override
    public void jsonIJCEncode(JSONObject jo)
    {
        super.jsonIJCEncode(jo);

        try
        {
            // inputs, indexed from 1
            JSONArray lInputs = new JSONArray();
            // getNbIn() must not exceed mInputs.length: a larger count throws
            // ArrayIndexOutOfBoundsException, which the JSONException handler does not catch.
            for(int i = 0 ; i < manufacturerData.getNbIn() ; i ++)
            {
                JSONObject lJson = inputsData.mInputs[i].jsonIJCEncode();
                // The exported index is 1-based: mInputs[0] goes out as index 1, mInputs[4] as
                // index 5.
                lJson.put("index", i + 1);
                lInputs.put(lJson);
            }
            jo.put("inputs", lInputs);
        }
        catch (JSONException e)
        {
            // On failure "inputs" is never put, since the array is attached only after the loop;
            // the base fields already in jo stay.
            e.printStackTrace();
        }
    }

    /**
     * Decode json format to specific product value
     * @param jo Json object to decode
     */
    @Override
    public void jsonDecode(JSONObject jo)
    {
        super.jsonDecode(jo);
        inputsData.jsonDecode(jo);
    }

    /**
     * Decode json format to specific product value
     * @param jo Json object to decode
     */
    @Override
    public void jsonIJCDecode(JSONObject jo)
    {
        super.jsonIJCDecode(jo);
        inputsData.jsonIJCDecode(jo);
    }

    @Override
    public void copyStatusTo(Product prod)
    {
        super.copyStatusTo(prod);
    }
}
