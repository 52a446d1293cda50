/*
 * Checks that licence tokens are refused when empty, badly formed or not signed by the server, and
 * how record file names are built from the patient's name, an id and an optional copy number.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.caltano.psmobile.utils.RemoteKeyChecker;
import ru.caltano.psmobile.utils.RemoteKeyChecker.RemoteCheckResult;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aLicenceTokenWithoutTheServersSignatureIsRefused() {
        RemoteCheckResult none = RemoteKeyChecker.checkRemoteToken("");
        assertFalse(none.Enabled);
        assertEquals(RemoteKeyChecker.ERROR_OTHER, none.ErrorCode);

        // Without the "::" separator before a signature, the token fails as badly formed.
        RemoteCheckResult unsigned = RemoteKeyChecker.checkRemoteToken("enable 1234 nextdate forever");
        assertFalse(unsigned.Enabled);
        assertEquals("Wrong response format", unsigned.ErrorMessage);

        // The text after "::" is 172 characters but is not the server's signature, so the check
        // fails with a security error.
        RemoteCheckResult forged = RemoteKeyChecker.checkRemoteToken("enable 1234 nextdate forever::" + "QUJD".repeat(43));
        assertFalse(forged.Enabled);
        assertEquals(RemoteKeyChecker.ERROR_SECURITY, forged.ErrorCode);
    }

    @Test
    public void recordFileNamesFollowThePatient() {
        // Spaces become underscores, a non-zero id leads with an underscore, an empty name becomes
        // "noname", and a copy number adds "_(n)" before ".ps8".
        assertEquals("12_Ivan_Petrov.ps8", BluetoothTestActivity.getFilename("Ivan Petrov", 12));
        assertEquals("noname.ps8", BluetoothTestActivity.getFilename("", 0));
        assertEquals("Ivan_Petrov_(2).ps8", BluetoothTestActivity.getFilename("Ivan Petrov", 0, 2));
        assertEquals("7_noname_(1).ps8", BluetoothTestActivity.getFilename("", 7, 1));
    }
}
