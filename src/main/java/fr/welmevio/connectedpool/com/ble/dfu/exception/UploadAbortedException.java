/*
 * A checked exception with no message or state, for an aborted upload.
 */
package fr.welmevio.connectedpool.com.ble.dfu.exception;

public class UploadAbortedException extends Exception {
    private static final long serialVersionUID = -6901728550661937942L;
}
