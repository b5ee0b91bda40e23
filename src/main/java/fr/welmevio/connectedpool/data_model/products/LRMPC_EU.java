package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.json.JSONObject;

/**
 * Product class : LRMPC_EU
 * Derived from Product
 */
public class LRMPC_EU extends Product {
    /**
     * Constructor
     */
    public LRMPC_EU()
    {
        DansConstructeur();
    }

    /**
     * Constructor
     * @param creerUid Passed to the Product constructor
     */
    public LRMPC_EU(boolean creerUid)
    {
        super(creerUid);
        DansConstructeur();
    }

    //============================================================================================================
    @Override
    public void initDataForDemo(String wifiAddress)
    {
        manufacturerData.setSN("970300ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        // Same output count as DansConstructeur sets, with no inputs.
        manufacturerData.setNbOut(3);
        manufacturerData.setNbIn(0);
        manufacturerData.setVSoft("6.00");

        communicationData.setAddress("58B961ABCDEF");
        generalData.setSsidInstall("Wifi");

        generalData.setName(getDefaultName());
        generalData.setBatterie(3);
        generalData.setRssi(3);
    }

    /**
     * Data initialisation
     */
    public void DansConstructeur()
    {
        // Created here so copyFieldsTo and copyStatusTo can write into another instance's
        // poolProgramming. NbIn is not set here.
        poolProgramming = new PoolProgramming();

        manufacturerData.setType(151);
        manufacturerData.setNbOut(3);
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
        // The target's poolProgramming must be non-null, as it is for any LRMPC_EU.
        poolProgramming.copyFieldsTo(produit.poolProgramming);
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
        poolProgramming.jsonEncode(jo);
    }

    /**
     * Encode specific product value to json format
     * @param jo New jsonObject to create
     */
    @Override
    public void jsonIJCEncode(JSONObject jo)
    {
        super.jsonIJCEncode(jo);
        // Base keys first, then poolProgramming's; on a shared key JSONObject.put keeps the later
        // value.
        poolProgramming.jsonIJCEncode(jo);
    }

    /**
     * Decode json format to specific product value
     * @param jo Json object to decode
     */
    @Override
    public void jsonDecode(JSONObject jo)
    {
        super.jsonDecode(jo);
        poolProgramming.jsonDecode(jo);
    }

    /**
     * Decode json format to specific product value
     * @param jo Json object to decode
     */
    @Override
    public void jsonIJCDecode(JSONObject jo)
    {
        super.jsonIJCDecode(jo);
        // Both decoders read the same object, base fields first.
        poolProgramming.jsonIJCDecode(jo);
    }

    @Override
    public void copyStatusTo(Product prod)
    {
        super.copyStatusTo(prod);
        // Unlike LRMAS_EU, the status copy here also covers poolProgramming, so the target needs a
        // non-null poolProgramming.
        poolProgramming.copyStatusTo(prod.poolProgramming);
    }
 }
