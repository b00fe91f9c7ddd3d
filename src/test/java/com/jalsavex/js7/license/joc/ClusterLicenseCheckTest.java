/*
 * Calls the JOC-side static checks with System.out captured. The self-made licences under
 * jetty.base must give no licence. The output must log the unparsable file by its full path and
 * the certificate by its DN, then end with the open-source fallback. Both validity dates must stay
 * null.
 */
package com.jalsavex.js7.license.joc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Jobs 2 and 3: jetty.base (set by the pom) points at src/test, whose resources/joc/license
 * holds self-made certificates only.
 */
public class ClusterLicenseCheckTest {

    @Test
    public void selfMadeLicencesInJettyBaseGiveNoLicence() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        boolean answer;
        try {
            answer = ClusterLicenseCheck.hasLicense();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertFalse(answer);
        assertTrue(text.contains("Could not parse certificate from file: "
                + Paths.get(System.getProperty("jetty.base"), "resources/joc/license/not-a-certificate.txt")));
        assertTrue(text.contains("DN: CN=Self-made licence"));
        assertTrue(text.endsWith("Using Open Source License." + System.lineSeparator()));
    }

    @Test
    public void selfMadeLicencesGiveNoPeriod() {
        // With no accepted licence there is no period to report, so both ends are null.
        assertNull(ClusterLicenseCheck.getValidFrom());
        assertNull(ClusterLicenseCheck.getValidUntil());
    }

}
