/*
 * Holds, in public fields, what is known about one device found by a Bluetooth scan; the
 * constructor sets empty, false, zero or null defaults.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;

public class BLEDiscoveredDevices
{
    public String       mName;
    public boolean      mbIsInDFU;
    public boolean      mbIsInInstall;
    public int          mRssi;
    public String       mAdresse;
    public BluetoothDevice mBLEDevice;
    public int          mType;

    public BLEDiscoveredDevices()
    {
        mName="";
        mbIsInDFU=false;
        mbIsInInstall=false;
        mRssi=0;
        mAdresse="";
        mBLEDevice=null;
        mType=0;
    }

}
