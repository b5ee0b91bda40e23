/*
 * Checks how Input converts between raw probe values and the values its function string computes,
 * both ways, and how it handles the no-reading marker. It also checks the two JSON forms. Each
 * form is encoded, then decoded into a fresh Input, so a field passes only if both its encoder and
 * its decoder carry it.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;

/** The probe values that the indicators, the history and the calibration show and send. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    @Test
    public void rawValuesGoThroughTheFunctionBothWays() {
        Input input = new Input();
        input.setFunction("x/100");
        input.setCurrentValue(725);
        assertEquals(7.25f, input.getCalculatedCurrentValue(), 1e-4);
        // rawValueFrom inverts the function: with x/100, the value 7.0 gives back raw 700.
        assertEquals(700, input.rawValueFrom(7.0f));
        input.setFunction("x*0.5-10");
        assertEquals(40f, input.getCalculatedValue(100), 1e-4);
        // With x*0.5-10, raw 100 gives 100 × 0.5 − 10 = 40, and 40 must map back to 100, so the
        // inverse has to undo an offset as well as a scale.
        assertEquals(100, input.rawValueFrom(40f));
    }

    @Test
    public void noReadingStaysNoReadingBothWays() {
        Input input = new Input();
        input.setFunction("x/100");
        input.setCurrentValue(Integer.MAX_VALUE);
        // Integer.MAX_VALUE marks no reading and passes through unchanged instead of being divided
        // by 100.
        assertEquals((float) Integer.MAX_VALUE, input.getCalculatedCurrentValue(), 0f);
        // the cloud sends 2.147483647E9 for a pool without reading
        assertEquals(Integer.MAX_VALUE, input.rawValueFrom((float) 2.147483647E9));
    }

    @Test
    public void cloudFormRoundTripsAndNamesTheType() throws Exception {
        Input input = new Input();
        input.setId("in-7");
        input.setType(6);
        input.setFunction("x/100");
        input.setLowThreshold(7.0);
        input.setHighThreshold(7.4);
        input.setLastCalibratedAt("2026-01-02T03:04:05.000Z");
        JSONObject json = input.jsonIJCEncode();

        Input back = new Input();
        // The JSON goes through its text form first, as a cloud reply would.
        back.jsonIJCDecode(new JSONObject(json.toString()));
        assertEquals("in-7", back.getId());
        assertEquals("x/100", back.getFunction());
        assertEquals(7.4, back.getHighThreshold(), 0);
        assertEquals("2026-01-02T03:04:05.000Z", back.getLastCalibratedAt());
        // The type number 6 set above must come back labelled pH.
        assertEquals(R.string.pH, back.getTypeLabel());

        Input local = new Input();
        local.jsonDecode(input.jsonEncode());
        assertEquals(7.0, local.getLowThreshold(), 0);
        assertEquals(6, local.getType());
    }
}
