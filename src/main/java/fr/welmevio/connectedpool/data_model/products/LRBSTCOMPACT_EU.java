package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.RelayInventory;
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

/**
 * Product class : LRBSTCOMPACT_EU
 * Derived from Product
 */
public class LRBSTCOMPACT_EU extends Product
{
    /**
     * Constructor
     */
    public LRBSTCOMPACT_EU()
    {
        // The implicit super() has already run here, so DansConstructeur can use manufacturerData
        // and set this model's defaults.
        DansConstructeur();
    }

    /**
     * Constructor
     * @param creerUid Passed to the Product constructor
     */
    public LRBSTCOMPACT_EU(boolean creerUid)
    {
        super(creerUid);
        DansConstructeur();
    }

    //============================================================================================================
    // JSON DATA
    /**
     * Encode specific product value to json format
     * @param jo New jsonObject to create
     */
    @Override
    public void jsonEncode(JSONObject jo)
    {
        super.jsonEncode(jo);
        // Base fields go in first, then relayInventory adds its keys to the same object;
        // JSONObject.put replaces a key already present. relayScanStatusData is not written.
        relayInventory.jsonEncode(jo);
    }

    /**
     * Decode json format to specific product value
     * @param jo Json object to decode
     */
    @Override
    public void jsonDecode(JSONObject jo)
    {
        super.jsonDecode(jo);
        relayInventory.jsonDecode(jo);
    }

    // JSON DATA
    //============================================================================================================
    /**
     * Data initialisation
     */
    public void DansConstructeur()
    {
        // Both members are created here so that copyFieldsTo can write into another instance's
        // copies.
        relayScanStatusData = new RelayScanStatusData();

        relayInventory = new RelayInventory();

        manufacturerData.setType(6);
        manufacturerData.setNbOut(0);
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

        // The target must already hold non-null relayScanStatusData and relayInventory, as one
        // built by these constructors does.
        relayScanStatusData.copyFieldsTo(produit.relayScanStatusData);
        relayInventory.copyFieldsTo(produit.relayInventory);

        return true;
    }
}
