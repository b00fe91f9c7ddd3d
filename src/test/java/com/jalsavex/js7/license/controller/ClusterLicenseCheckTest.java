/*
 * Runs the controller-side hook the way its host does: finds it through ServiceLoader, calls
 * hasLicense with System.out captured, and expects a refusal. The captured output must name the
 * product, report the unparsable file and the rejected certificate, and end with the open-source
 * fallback.
 */
package com.jalsavex.js7.license.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import js7.license.LicenseCheck;

import org.junit.Test;

/**
 * Job 1: the host finds the hook with ServiceLoader; JS7_CONTROLLER_CONFIG_DIR (set by the pom)
 * points at a folder of self-made certificates and a file that is no certificate.
 */
public class ClusterLicenseCheckTest {

    @Test
    public void hookIsFoundAndRefusesSelfMadeLicences() {
        List<LicenseCheck> hooks = new ArrayList<LicenseCheck>();
        // Collects every registered provider so the test can assert there is exactly one.
        for (LicenseCheck hook : ServiceLoader.load(LicenseCheck.class)) {
            hooks.add(hook);
        }
        assertEquals(1, hooks.size());
        assertTrue(hooks.get(0) instanceof ClusterLicenseCheck);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        boolean answer;
        try {
            answer = hooks.get(0).hasLicense("js7-controller");
        } finally {
            // Restoring in finally keeps a failing call from leaving later tests writing into the
            // buffer.
            System.setOut(out);
        }
        String text = printed.toString();
        assertFalse(answer);
        assertTrue(text.contains("Product Name: js7-controller"));
        assertTrue(text.contains("Could not parse certificate from file: "));
        assertTrue(text.contains("License certificate not a JS7 certificate."));
        // endsWith makes the fallback line the last thing printed.
        assertTrue(text.endsWith("Using Open Source License." + System.lineSeparator()));
    }

}
