/*
 * Static helpers for Bluetooth LE: a check that LE is supported and switched on, two parsers that
 * walk a raw advertisement as a chain of length-type-data structures, and a helper that posts a
 * notification message to a Handler. The parsers are independent, and each returns a fallback
 * (empty string or the all-zero UUID) when the wanted structure is absent or parsing throws.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classe de fonctions utilitaires BLE
 */
public class BLEUtilitaires
{
    /**
     * Returns true only when the LE feature is declared, the BluetoothManager and its adapter
     * exist, and the adapter is enabled; any missing step gives false.
     */
    public static boolean isBluetoothLEStarted(Context context)
    {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            BluetoothAdapter adapter = null;
            BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null)
            {
                adapter = manager.getAdapter();

                if (adapter != null)
                {
                    return adapter.isEnabled();
                }
            }
        }

        return false;
    }

    /**
     * Each structure is a length byte L, a type byte and L-1 data bytes; the first Complete Local
     * Name (type 0x09) is decoded as UTF-8. Example: {02,01,06,05,09,'P','o','o','l'} skips the
     * flags structure, lands on index 3 and copies indices 5 to 8, giving "Pool". A zero length or
     * zero type ends the walk early.
     */
    static public String getWholeName(byte[] advertBytes)
    {
        String nom = "";
        try
        {
            int dw = 0;
            while (dw < advertBytes.length)
            {
                // Bytes are signed, so a length above 127 turns negative; copyOfRange then throws
                // and the outer catch returns the empty name.
                int taille = advertBytes[dw];
                dw++;
                if (taille == 0)
                {
                    break;
                }

                int type = advertBytes[dw];
                if (type == 0)
                {
                    break;
                }

                byte[] champs = Arrays.copyOfRange(advertBytes, dw + 1, dw + 1 + taille - 1);
                if ((champs.length > 0) && (type == 9))
                {
                    try
                    {
                        nom = new String(champs, "UTF-8");
                    }
                    catch (UnsupportedEncodingException ex)
                    {

                    }
                    break;
                }
                else
                {
                    // dw sits on the type byte here, so adding the length lands on the next
                    // structure's length byte.
                    dw += taille;
                }
            }
        }
        catch (Exception ex)
        {

        }

        return nom;
    }

    /**
     * Returns the first service UUID met, from a 128-bit list (types 0x06, 0x07) or a 16-bit list
     * (types 0x02, 0x03), taking only the list's first entry; otherwise the all-zero UUID.
     */
    static public UUID extractUuid(byte[] advertBytes)
    {
        UUID uuid = new UUID(0, 0);

        try
        {
            int dw = 0;
            while (dw < advertBytes.length)
            {
                if (dw + 1 >= advertBytes.length)
                {
                    return uuid;
                }

                if ((advertBytes[dw + 1] == 0x07) || (advertBytes[dw + 1] == 0x06))
                {
                    // on a trouve l'UUID
                    if ((dw + 2) + 16 > advertBytes.length)
                    {
                        break;
                    }

                    StringBuilder sb = new StringBuilder(40);
                    // Advertised UUIDs are little-endian, so the 16 bytes are read last to first
                    // to get the 32 hex digits in the usual order.
                    for (int i = (dw + 2) + 15; i >= (dw + 2); i--)
                    {
                        String sHex = String.format("%02X", advertBytes[i]);
                        sb.append(sHex);
                    }

                    // Inserting from the highest position down keeps the lower positions valid,
                    // giving the 8-4-4-4-12 layout UUID.fromString expects.
                    sb.insert(20, "-");
                    sb.insert(16, "-");
                    sb.insert(12, "-");
                    sb.insert(8, "-");

                    uuid = UUID.fromString(sb.toString());
                    break;
                }
                else if ((advertBytes[dw + 1] == 0x02) || (advertBytes[dw + 1] == 0x03))
                {
                    // UUID 16 bits (stupides)
                    if ((dw + 2) + 2 > advertBytes.length)
                    {
                        break;
                    }

                    StringBuilder sb = new StringBuilder(40);
                    // The 16-bit value is placed into the Bluetooth base UUID: bytes 0F 18 become
                    // 0000180F-0000-1000-8000-00805f9b34fb.
                    sb.append("0000");
                    for (int i = (dw + 2) + 1; i >= (dw + 2); i--)
                    {
                        String sHex = String.format("%02X", advertBytes[i]);
                        sb.append(sHex);
                    }

                    sb.append("-0000-1000-8000-00805f9b34fb");
                    uuid = UUID.fromString(sb.toString());
                    break;
                }
                else
                {
                    // Length byte plus its value moves dw to the next length byte; a zero length
                    // advances by one.
                    dw += advertBytes[dw] + 1;
                }
            }
        }
        catch (Exception ex)
        {

        }

        return uuid;
    }

	/** 
	 * Notifie un device DFU (le mode DFU peut etre decele par les advertisements)
	 */
	public static void notifieDfuDevice(Handler handler, int typePdt, int typeI, int versionBoot, BluetoothDevice bleDevice)
	{
		try
		{
			// Message.obtain(handler) sets the target, so sendToTarget delivers the bundle to that
			// handler's thread with what set to NOTIFIE_FIN_SSACTION; any exception drops the
			// message silently.
			Message msg = Message.obtain(handler);
			Bundle data = WFBLUtils.BundleNotification(typePdt, true, typeI, versionBoot, bleDevice);
			msg.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
			msg.setData(data);
			msg.sendToTarget();
		}
		catch (Exception ex)
		{
		}
	}
}
