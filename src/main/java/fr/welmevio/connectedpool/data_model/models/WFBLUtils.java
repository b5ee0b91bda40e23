/*
 * Static helpers used around the Wi-Fi and Bluetooth product models, with no shared state between
 * calls. One group converts between numeric manufacturer types and their text labels and reads
 * fields from hex serial numbers. Another builds notification bundles and checks Wi-Fi
 * connectivity. The rest converts between millisecond timestamps and GMT ISO-like strings or
 * localized text, and rearranges bytes and weekday bit masks.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Gestion des donnees Wifi blue.  */
public class WFBLUtils
{

    public static int DonneTypeFromLibelle(String pLibelle)
    {
        // Unknown labels fall through to 0, the same value getTypeFromSerialNumber uses for
        // unsupported types; a null label throws, since equals is called on it.
        int iResultat =0;

        if(pLibelle.equals("LR-BST-COMPACT"))
        {
            iResultat = 0x06;
        }
        else if(pLibelle.equals("LR-MAS"))
        {
            iResultat = 0x94;
        }
        else if(pLibelle.equals("LR-MPC"))
        {
            iResultat = 0x97;
        }

        return iResultat;
    }

    /** Donne tous les labels produits supportes. */
    public static String[] getAllProductLabels()
    {
        // The size must equal the number of entries filled below. The order matches the branches
        // of DonneTypeFromLibelle, so each label maps back to its type.
        String tbLabels[] = new String[3];

        int i=0;
        tbLabels[i++] = WFBLUtils.DonneLibelleManufacturerType(0x06);  // LR-BST-COMPACT
        tbLabels[i++] = WFBLUtils.DonneLibelleManufacturerType(0x94);  // LR-MAS
        tbLabels[i++] = WFBLUtils.DonneLibelleManufacturerType(0x97);  // LR-MPC

        return tbLabels;
    }

    /** Donne le type a partir du serial number (0 si non supporte). */
    public static int getTypeFromSerialNumber(String pSerialNumber)
    {
        // The first two characters are read as hex, so the serial must have at least two
        // characters and they must be hex digits, or an exception is thrown.
        int iResult = Integer.parseInt(pSerialNumber.substring(0,2), 16);

        if((iResult != 0x06)&&(iResult != 0x94)&&(iResult != 0x97))
        {
            iResult = 0;
        }

        return iResult;
    }

    /** Retourne le nombre de sorties. */
    public static int getWFNbOutFromMSN(String sMSN)
    {
        // Characters 2 and 3 are parsed as hex here.
        return Integer.parseInt(sMSN.substring(2,4), 16);
    }

    /** notifiction sans BluetoothDevice**/
    public static Bundle BundleNotification (int urlaction, boolean fonction,
                                             int resultat,int parametre,String pMSN)
    {
        Bundle bBundleinit = new Bundle(4);

        bBundleinit.putInt("urlaction", urlaction);
        bBundleinit.putBoolean("fonction", fonction);
        bBundleinit.putInt("resultat", resultat);
        bBundleinit.putInt("parametre", parametre);

        // A null serial is stored as an empty string, so readers of the "msn" key always get a
        // non-null value.
        if(pMSN != null)
        {
            bBundleinit.putString("msn",pMSN);
        }
        else
        {
            bBundleinit.putString("msn","");
        }

        return bBundleinit;
    }

    /** notifiction avec BluetoothDevice**/
    public static Bundle BundleNotification (int urlaction, boolean fonction,
                                             int resultat,int parametre,BluetoothDevice pBle)
    {
        Bundle bBundleinit = new Bundle(4);

        bBundleinit.putInt("urlaction", urlaction);
        bBundleinit.putBoolean("fonction", fonction);
        bBundleinit.putInt("resultat", resultat);
        bBundleinit.putInt("parametre", parametre);
        bBundleinit.putParcelable("bledevice",pBle);

        return bBundleinit;
    }

    /** retourne 'true' si le wifi est connecte**/
    public static boolean isWifiConnected(Context appContext)
    {
        NetworkInfo mWifi = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mWifi.isConnected());
    }

    /** transforme une date representation en millis sec. */
    public static long getDateMillis(String str)
    {
        long lHeure = 0;

        // Recuperation de l'heure:
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        Date d = new Date();

        // The first parse expects milliseconds, for example "2020-01-01T00:00:00.000Z". The
        // fallback accepts the same text without them. If both fail, the method returns 0, so 0
        // also means unparseable input.
        try
        {
            d = sdf.parse(str);
            lHeure = d.getTime();
        }
        catch (ParseException e)
        {
            // Essai sans les millisecondes
            sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            d = new Date();

            try
            {
                d = sdf.parse(str);
                lHeure = d.getTime();
            }
            catch (ParseException e1)
            {
            }
        }

        return lHeure;
    }

    /** Récupere une chaine représentative du temps actuel. */
    public static String getTimeRepresentation()
    {
        // Same pattern and GMT zone as the first parser in getDateMillis, so getDateMillis can
        // read back the strings produced here.
        SimpleDateFormat  dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateformat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String sDate = dateformat.format(Calendar.getInstance().getTime());

        return sDate;
    }

    /** Récupere une chaine représentative d'un timestamp. */
    public static String getTimeRepresentation(long lDate)
    {
        SimpleDateFormat  dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateformat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lDate);
        String sDate = dateformat.format(calendar.getTime());

        return sDate;
    }

    /** Retourne une chaine représentative d'un timestamp
     * @return la chaine
     */
    public static String getRepresentation(long lTime)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));    // Formatage GMT
        calendar.setTimeInMillis(lTime);

        String str = "";
        DateFormat formatter = null;

        // Prise en compte de la langue de l'environnement local courant
        Locale currentLocale = Locale.getDefault();
        // The Calendar's GMT zone does not affect the instant it returns. The text uses the
        // device's default locale and zone, with a medium date and a short time.
        formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,	DateFormat.SHORT, currentLocale);

        formatter.setTimeZone(TimeZone.getDefault());  // TimeZone
        Date dt = calendar.getTime();
        str = formatter.format(dt);

        return str;
    }

    /** Retourne une chaine heures minutes secondes.
     * @return la chaine
     */
    public static String getTimeRepresentationInSeconds(long lTime)
    {
        // Hours are not reduced modulo 24. For example, 3723000 ms gives 1 h, then 123000 ms left
        // gives 2 min, then 3 s, so the text is "01 : 02 : 03".
        int hours = (int) (lTime / (1000 * 60 * 60));
        int minutes = (int) ((lTime % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((lTime % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        String str =  String.format(Locale.getDefault(),"%02d : %02d : %02d", hours, minutes, seconds);

        return str;
    }

    /** Conversion d'un byte a partir d'un guint8 **/
    public static int ByteValue(byte Byte8)
    {
        // Masking stops sign extension, so byte -1 becomes 255 instead of -1.
        return Byte8 & (0xFF);
    }

    /** Donne une chaine LR-MPC ou LR-MAS ou LR-BST-COMPACT en fonction du type **/
    public static String DonneLibelleManufacturerType(int mType)
    {
        String str = "";

        if(mType==0x06)
        {
            str="LR-BST-COMPACT";
        }
        else  if(mType==0x94)
        {
            str="LR-MAS";
        }
        else  if(mType==0x97)
        {
            str="LR-MPC";
        }

        return str;
    }


    /** Donne la valeur 16 bits a partir de 2 octets **/
    public static int bytesToInt(byte MSB8,byte LSB8)
    {
        // Both bytes are masked before they are combined. For example, 0x12 and 0xFF give 0x12FF =
        // 4863 and not a negative sum.
        return (WFBLUtils.ByteValue(MSB8) << 8) + WFBLUtils.ByteValue(LSB8);
    }

    /** Inverse l'ordre des bits 0 a 6 (bit 0 -> bit 7) **/
    static public byte week07to71(int iSem)
    {
        int iTemp1 = 0;

        // Bit 0 maps to bit 7 and bit 6 maps to bit 1, while input bit 7 is ignored and output bit
        // 0 stays clear. For example, 0x41 becomes 0x80 + 0x02 = 0x82.
        if((iSem & 0x01)==0x01) iTemp1 = 0x80;
        if((iSem & 0x02)==0x02) iTemp1 += 0x40;
        if((iSem & 0x04)==0x04) iTemp1 += 0x20;
        if((iSem & 0x08)==0x08) iTemp1 += 0x10;
        if((iSem & 0x10)==0x10) iTemp1 += 0x08;
        if((iSem & 0x20)==0x20) iTemp1 += 0x04;
        if((iSem & 0x40)==0x40) iTemp1 += 0x02;

        return (byte)iTemp1;
    }

    /** Inverse l'ordre des bits 1 a 7 (bit 7 -> bit 0) **/
    static public byte week71to07(int iSem)
    {
        int iTemp1 = 0;

        // This is the inverse of week07to71 for 7-bit masks, and input bit 0 is dropped. For
        // example, 0x82 becomes 0x01 + 0x40 = 0x41.
        if((iSem & 0x80)==0x80) iTemp1 = 0x01;
        if((iSem & 0x40)==0x40) iTemp1 += 0x02;
        if((iSem & 0x20)==0x20) iTemp1 += 0x04;
        if((iSem & 0x10)==0x10) iTemp1 += 0x08;
        if((iSem & 0x08)==0x08) iTemp1 += 0x10;
        if((iSem & 0x04)==0x04) iTemp1 += 0x20;
        if((iSem & 0x02)==0x02) iTemp1 += 0x40;

        return (byte)iTemp1;
    }
}
