/*
 * Signals a failed hex file check as an IOException that carries a detail message.
 */
package fr.welmevio.connectedpool.com.ble.dfu.exception;

import java.io.IOException;

public class HexFileValidationException extends IOException {
    private static final long serialVersionUID = -6467104024030837875L;

    public HexFileValidationException(final String detailMessage) {
        super(detailMessage);
    }
}
