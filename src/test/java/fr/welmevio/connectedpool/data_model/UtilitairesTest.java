/*
 * Checks Utilitaires.isEmailValid on a well-formed address, on one that stops after the at sign,
 * and on null, which must come back false rather than throw.
 */
package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The e-mail check that sign-in and sign-up rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitairesTest {

    @Test
    public void emailCheck() {
        assertTrue(Utilitaires.isEmailValid("jane.doe@example.org"));
        assertFalse(Utilitaires.isEmailValid("jane.doe@"));
        assertFalse(Utilitaires.isEmailValid(null));
    }
}
