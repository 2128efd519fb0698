/*
 * Tests secure mode. Reports are held until a signature with all its parts, including an email, is
 * set, and they are refused again once the signature is removed.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureModeTest
{
    private static final String NO_SIGNATURE = "App is in Secure mode but could not found valid Security Token";

    @Test
    public void reportsWaitForACompleteSignatureAndStopOnceItIsRemoved() throws Exception
    {
        Dorderia sdk = StandIn.init("secure-secret");
        assertTrue(Dorderia.isSecureModeEnabled());
        // This report is queued but not sent, and each refusal only writes a log.
        Dorderia.reportAction("Held", null);
        StandIn.awaitLog(NO_SIGNATURE);

        DorderiaConfig.SecureMode mode = new DorderiaConfig.SecureMode();
        mode.setAccessKey("ak-1");
        mode.setSignature("s1+g/n");
        mode.setTimestamp(1700000000L);
        sdk.setSecureSignature(mode);
        // Setting an access key, signature and timestamp without an email is rejected as invalid.
        StandIn.awaitLog("invalid parameters");
        mode.setEmail("ada+reports@example.org");
        // The same object now has an email, and setting it releases the held report.
        sdk.setSecureSignature(mode);

        // the stand-in takes a secure app's report only with ak, sign, ts and an email address
        StandIn.awaitEvent("secure-secret", "\"Held\"");

        sdk.removeSecureSignature();
        // Counting the refusals first lets the wait below detect a new refusal rather than the
        // earlier ones.
        long refusals = StandIn.logCount(NO_SIGNATURE);
        Dorderia.reportAction("Later", null);
        StandIn.await(() -> StandIn.logCount(NO_SIGNATURE) > refusals);
        // "Later" must never reach the server even after its refusal, because reports stop while
        // no signature is set.
        assertEquals(0, StandIn.received("secure-secret").stream().filter(line -> line.contains("\"Later\"")).count());
    }
}
