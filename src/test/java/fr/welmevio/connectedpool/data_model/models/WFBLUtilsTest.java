package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date strings that the cloud, the history and the programming exchange, and the byte helpers of the BLE frames. */
@RunWith(RobolectricTestRunner.class)
public class WFBLUtilsTest {

    @Test
    public void dateStringsRoundTripInUtcWithOrWithoutMillis() {
        long t = 1700000123456L;
        String s = WFBLUtils.getTimeRepresentation(t);
        assertEquals("2023-11-14T22:15:23.456Z", s);
        assertEquals(t, WFBLUtils.getDateMillis(s));
        assertEquals(1000L, WFBLUtils.getDateMillis("1970-01-01T00:00:01Z"));
        assertEquals(0L, WFBLUtils.getDateMillis("not a date"));
    }

    @Test
    public void bytesAreReadUnsignedAndBigEndian() {
        assertEquals(255, WFBLUtils.ByteValue((byte) 0xFF));
        assertEquals(0x1234, WFBLUtils.bytesToInt((byte) 0x12, (byte) 0x34));
        assertEquals(0xFF80, WFBLUtils.bytesToInt((byte) 0xFF, (byte) 0x80));
    }
}
