/*
 * Tells whether a BLE product's firmware differs from the version BLDFU gives for its device type,
 * comparing major, then minor, then build. For example, installed 1.4.0 against 1.3.9 stops at
 * minor and returns false.
 */
package fr.welmevio.connectedpool.data_model;

import android.content.Context;

import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.products.Product;

public class VersionManager {

    public static boolean isBleUpdateAvailable(Context pContext, Product pProduct, String pSNCompare) {
        // An exact match on this serial number returns false at once. getSN is called outside the
        // try, so a null serial throws here.
        boolean bReturn = !pProduct.manufacturerData.getSN().equals("94000303FB840007");
        
        if (!bReturn) {
            return false;
        }

        int bleDeviceType = pProduct.manufacturerData.getType();
        try {
            // Expects dotted "major.minor.build". Fewer than three parts, a non-numeric part or a
            // null string throws, and the catch turns that into false.
            String szShot = BLDFU.donneVersions(pContext, bleDeviceType, pSNCompare);
            String[] vsoftsplit = szShot.split("\\.");
            int majorDFU = Integer.valueOf(vsoftsplit[0]);
            int minorDFU = Integer.valueOf(vsoftsplit[1]);
            int buildDFU = Integer.valueOf(vsoftsplit[2]);

            // Any part at 90 or above marks a simulated version. Then any difference, up or down,
            // reports an update, so 90.0.0 against 1.2.3 returns true.
            if (pProduct.manufacturerData.getMajorVSoft() >= 90 || pProduct.manufacturerData.getMinorVSoft() >= 90 || pProduct.manufacturerData.getBuildVSoft() >= 90) {
                // version simulée
                return pProduct.manufacturerData.getMajorVSoft() != majorDFU || pProduct.manufacturerData.getMinorVSoft() != minorDFU || pProduct.manufacturerData.getBuildVSoft() != buildDFU;

            } else if (pProduct.manufacturerData.getMajorVSoft() < majorDFU) {
                // update
                return true;
            } else if (pProduct.manufacturerData.getMajorVSoft() > majorDFU) {
                // pas d'update
                return false;
            } else if (pProduct.manufacturerData.getMinorVSoft() < minorDFU) {
                // update
                return true;
            } else if (pProduct.manufacturerData.getMinorVSoft() > minorDFU) {
                // pas d'update
                return false;
            } else if (pProduct.manufacturerData.getBuildVSoft() < buildDFU) {
                // update
                return true;
            } else {
                // pas d'update
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ignores its arguments and returns true for every product.
     */
    public static boolean mustAskForUpdate(Context pContext,Product pProduct, String pSNCompare) {
        return true;
    }

}
