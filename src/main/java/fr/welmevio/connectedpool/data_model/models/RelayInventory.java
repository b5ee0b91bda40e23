package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayInventory
{
    /** Constantes **/
    private static final String JSON_CTES_MSN = "msn";
    private static final String JSON_CTES_NAME = "name";
    private static final String JSON_CTES_DIALOG_TIME = "dialogTime";
    private static final String JSON_CTES_BATTERY_LEVEL = "batteryLevel";
    private static final String JSON_CTES_BATTERY_ALERT = "batteryAlert";

    private static final String JSON_CTES_MTYPE = "mtype";
    private static final String JSON_CTES_MNBIN = "mnbin";
    private static final String JSON_CTES_MNBOUT  = "mnbout";
    private static final int MAX_TOTAL_RADIO_PRODUCTS = 25;

    private static final String JSON_CTES_WFXPX = "wfxpx";

    /** Donne le nombre de produits radio max **/
    public static int getMaxRadioProducts(Product prod)
    {
        // The limit is the same for every product; the argument is not read.
        return MAX_TOTAL_RADIO_PRODUCTS;
    }

    /** Donne le nom **/
    private String[] mTblNom = new String[MAX_TOTAL_RADIO_PRODUCTS];

    /** Donne le serial number **/
    private String[] mTblSN = new String[MAX_TOTAL_RADIO_PRODUCTS];

    /** Date du dernier dialogue **/
    private String[] mTblDialogTime = new String[MAX_TOTAL_RADIO_PRODUCTS];

    /** Battery level **/
    private int[] mBatteryValue = new int[MAX_TOTAL_RADIO_PRODUCTS];

    /** Donne le type a partir du SN **/
    public int getType(int i)
    {
        // Empty serial number gives 0. Otherwise the first two characters are read as hex, e.g.
        // "94…" gives 0x94 (148).
        int type = 0;

        if(!getSN(i).isEmpty())
        {
            type = Integer.parseInt(getSN(i).substring(0, 2), 16);
        }

        return type;
    }

    /** Donne le nombre de sorties de relais **/
    public int getNbOut(int i)
    {
        // Characters 2 and 3 are read as hex, e.g. "060A…" gives 10 outputs. Empty serial number
        // gives 0.
        int nbOut = 0;

        if(!getSN(i).isEmpty())
        {
            nbOut =  Integer.parseInt(getSN(i).substring(2, 4), 16);
        }

        return nbOut;
    }

    /** Donne le nombre d'entrees de capteurs **/
    public int getNbIn(int i)
    {
        int nbIn = 0;

        // Only a 16-character serial number carries an input count, in characters 4 and 5 as hex.
        // Any other length gives 0.
        if(getSN(i).length() == 16)
        {
            nbIn =  Integer.parseInt(getSN(i).substring(4, 6), 16);
        }

        return nbIn;
    }

    /** Donne le serial number pour l'index i **/
    public String getSN(int i)
    {
        // An index outside 0..MAX_TOTAL_RADIO_PRODUCTS-1 returns an empty string rather than
        // throwing. The setters silently ignore it.
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            return mTblSN[i];
        }
        return "";
    }

    /** Fixe le serial number pour l'index i **/
    public void setSN(int i, String pNom)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            mTblSN[i] = pNom;
        }
    }

    /** Retourne true si les MSN est present **/
    public boolean containsSN(String sRecherche)
    {
        for (int i=0; i < MAX_TOTAL_RADIO_PRODUCTS; i++)
        {
            if(mTblSN[i].equals(sRecherche))
            {
                return true;
            }
        }
        return false;
    }

    /** Fait un tri ordinal pour supprimer les index ne contenant rien **/
    public void order()
    {
        // A fresh instance starts reset, so after the copy every slot past the last non-empty
        // serial number is empty.
        RelayInventory wfTemp = new RelayInventory();

        int indexTemp = 0;

        // Non-empty entries keep their relative order and are packed from index 0.
        for(int i =0; i<MAX_TOTAL_RADIO_PRODUCTS; i++)
        {
            if(!getSN(i).isEmpty())
            {
                wfTemp.setSN(indexTemp, getSN(i));
                wfTemp.setNom(indexTemp, getNom(i));
                wfTemp.setDialogTime(indexTemp, getDialogTime(i));
                wfTemp.setBatteryValue(indexTemp, getBatteryValue(i));
                indexTemp++;
            }
        }

        wfTemp.copyFieldsTo(this);
    }

    /** Donne le nom pour l'index i **/
    public String getNom(int i)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            return mTblNom[i];
        }
        return "";
    }

    /** Fixe le nom pour l'index i **/
    public void setNom(int i, String pNom)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            mTblNom[i] = pNom;
        }
    }

    /** Donne la date de dialogue pour l'index i **/
    public String getDialogTime(int i)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            return mTblDialogTime[i];
        }
        return "";
    }

    /** Fixe la date de dialogue pour l'index i **/
    public void setDialogTime(int i, String pVal)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            mTblDialogTime[i] = pVal;
        }
    }

    /** Donne l'état de la batterie pour l'index i **/
    public int getBatteryValue(int i)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            return mBatteryValue[i];
        }
        return 0;
    }

    /** Fixe l'état de la batterie pour l'index i **/
    public void setBatteryValue(int i, int pVal)
    {
        if((i>=0)&&(i<MAX_TOTAL_RADIO_PRODUCTS))
        {
            mBatteryValue[i] = pVal;
        }
    }

    /** Constructeur. */
    public RelayInventory()
    {
        doReset();
    }

    /** Reinitiaslise les donnees de la classe. */
    public void doReset()
    {
        // Strings start as "" and never null, so the getters and isEmpty checks can rely on a
        // value.
        for (int i = 0; i< MAX_TOTAL_RADIO_PRODUCTS; i++)
        {
            mTblSN[i] = "";
            mTblNom[i] = "";
            mTblDialogTime[i] = "";
            mBatteryValue[i] = 0;
        }
    }

    /** Copie les valeurs de la classe dans une autre classe **/
    public void copyFieldsTo(RelayInventory pDestination)
    {
        for (int i = 0; i< MAX_TOTAL_RADIO_PRODUCTS; i++)
        {
            pDestination.mTblSN[i] = mTblSN[i];
            pDestination.mTblNom[i] = mTblNom[i];
            pDestination.mTblDialogTime[i] = mTblDialogTime[i];
            pDestination.mBatteryValue[i] = mBatteryValue[i];
        }
    }

    /** Encode les données au format JSON. */
    public void jsonEncode(JSONObject data)
    {
        try
        {
            JSONObject obj;
            JSONArray tblWfxpx = new JSONArray();

            // All MAX_TOTAL_RADIO_PRODUCTS slots are written, empty ones included, so the array
            // length is always 25.
            for (int i = 0; i< MAX_TOTAL_RADIO_PRODUCTS; i++)
            {
                obj = new JSONObject();
                obj.put(JSON_CTES_MSN, mTblSN[i]);
                obj.put(JSON_CTES_NAME, mTblNom[i]);
                obj.put(JSON_CTES_DIALOG_TIME, mTblDialogTime[i]);
                obj.put(JSON_CTES_BATTERY_LEVEL, mBatteryValue[i]);
                tblWfxpx.put(obj);
            }

            data.put(JSON_CTES_WFXPX, tblWfxpx);
        }
        catch (JSONException e)
        {
        }
    }

    /** Decode les données au format JSON. */
    public void jsonDecode(JSONObject data)
    {
        JSONObject oComposantWF;
        JSONArray tblWfxpx;

        // Reset first so slots absent from the JSON read back as "" and 0 instead of keeping
        // earlier values.
        doReset();

        try
        {
            tblWfxpx = data.optJSONArray(JSON_CTES_WFXPX);

            if(tblWfxpx != null)
            {
                for (int i = 0; i< tblWfxpx.length(); i++)
                {
                    oComposantWF = (JSONObject)tblWfxpx.get(i);

                    // Entries beyond MAX_TOTAL_RADIO_PRODUCTS are read but dropped.
                    if(i<MAX_TOTAL_RADIO_PRODUCTS)
                    {
                        // A missing key gives "" for strings and 0 for the battery level.
                        mTblSN[i] = oComposantWF.optString(JSON_CTES_MSN);
                        mTblNom[i] = oComposantWF.optString(JSON_CTES_NAME);
                        mTblDialogTime[i] = oComposantWF.optString(JSON_CTES_DIALOG_TIME);
                        mBatteryValue[i] = oComposantWF.optInt(JSON_CTES_BATTERY_LEVEL, 0);
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }
    }
}
