/*
 * Checks that LicenseChecker.readCertificates walks a directory tree, keeps only files that parse
 * as certificates, and returns an empty set when given a file instead of a directory.
 */
package com.jalsavex.js7.license.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseCheckerTest
{

    /**
     * Gives each test a fresh directory, deleted afterwards, so copied fixtures never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readCertificatesWalksSubfoldersAndDropsOtherFiles() throws Exception
    {
        Path root = folder.getRoot().toPath();
        Path sub = Files.createDirectory(root.resolve("sub"));
        Files.copy(LicenseCheckHelperTest.LICENCES.resolve("licence.pem"), sub.resolve("licence.pem"));
        Files.copy(LicenseCheckHelperTest.LICENCES.resolve("not-a-certificate.txt"), root.resolve("not-a-certificate.txt"));

        Set<X509Certificate> certificates = new LicenseChecker().readCertificates(root);
        assertEquals(1, certificates.size());
        assertEquals(LicenseCheckHelperTest.load("licence"), certificates.iterator().next());
        // Pointing at the certificate file itself, not at a folder, must give an empty set.
        assertTrue(new LicenseChecker().readCertificates(sub.resolve("licence.pem")).isEmpty());
    }

}
