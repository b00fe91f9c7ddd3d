/*
 * Exercises LicenseCheckHelper against PEM fixtures on the test classpath. A self-made licence
 * must fail the signature check, and a file that is no certificate must be refused at parsing. The
 * registered-id check must accept only the "licence" fixture. When several certificates are
 * offered, a currently valid one must be chosen; failing that, the one starting latest; failing
 * that, null.
 */
package com.jalsavex.js7.license.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class LicenseCheckHelperTest
{

    /**
     * Relative path to the same fixtures that load reads from the classpath, so it resolves
     * against the working directory of the test run; LicenseCheckerTest reuses it.
     */
    static final Path LICENCES = Paths.get("src/test/resources/joc/license");

    static X509Certificate load(String name) throws Exception
    {
        // The cast holds because an "X.509" factory produces X509Certificate instances.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                LicenseCheckHelperTest.class.getResourceAsStream("/joc/license/" + name + ".pem"));
    }

    @Test(expected = SignatureException.class)
    public void selfMadeLicenceFailsTheSignatureCheck() throws Exception
    {
        LicenseCheckHelper.check(LICENCES.resolve("licence.pem"));
    }

    @Test(expected = CertificateException.class)
    public void fileThatIsNoCertificateIsRefused() throws Exception
    {
        LicenseCheckHelper.check(LICENCES.resolve("not-a-certificate.txt"));
    }

    @Test
    public void registeredIdMustCarryTheLicencePrefix() throws Exception
    {
        assertTrue(LicenseCheckHelper.checkLicenceRegisteredId(load("licence")));
        // Both otherid and nosan must be rejected, so a different id and the nosan fixture fail
        // alike.
        assertFalse(LicenseCheckHelper.checkLicenceRegisteredId(load("otherid")));
        assertFalse(LicenseCheckHelper.checkLicenceRegisteredId(load("nosan")));
    }

    @Test
    public void currentLicenceWithLatestExpiryIsPicked() throws Exception
    {
        X509Certificate licence = load("licence");
        // HashSet order is unspecified, so the pick must come from the validity dates and not from
        // position in the set.
        assertSame(licence, LicenseCheckHelper.getValidOrLatestCertificate(
                new HashSet<X509Certificate>(Arrays.asList(load("expired"), load("otherid"), licence, load("future")))));
    }

    @Test
    public void withNoneCurrentTheLatestStartIsPicked() throws Exception
    {
        X509Certificate future = load("future");
        assertSame(future, LicenseCheckHelper.getValidOrLatestCertificate(
                new HashSet<X509Certificate>(Arrays.asList(load("expired"), future))));
        // An empty set yields null rather than an exception.
        assertNull(LicenseCheckHelper.getValidOrLatestCertificate(Collections.<X509Certificate> emptySet()));
    }

}
