/*
 * Checks an X.509 certificate as a license in three steps: it must be signed by the key of an
 * intermediate CA certificate bundled as a class-path resource, carry a subject-alternative-name
 * entry tagged SAN_KEY_REGISTEREDID whose value starts with SOS_LICENCE_PREFIX, and be inside its
 * validity period now. check runs the steps in that order on one file and throws at the first
 * failure. LicenseChecker calls the steps one by one to sort certificates into groups, and the
 * remaining methods pick one certificate from a group by its dates.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class LicenseCheckHelper
{

    protected static final String SOS_LICENCE_PREFIX = "1.3.6.1.4.1.24723.1.3.7";
    protected static final int SAN_KEY_REGISTEREDID = 8;
    protected static final String INTERMEDIATE_CA_CERT_RESOURCE_PATH = "/sos_intermediate_ca.cer";
    protected static final String CONTROLLER_CONF_DIR_ENV_KEY = "JS7_CONTROLLER_CONFIG_DIR";
    protected static final String AGENT_CONF_DIR_ENV_KEY = "JS7_AGENT_CONFIG_DIR";
    protected static final String LICENCE_FOLDERNAME = "license";
    protected static final String JOC_LICENCE_PATH = "resources/joc/license";

    public static boolean check(Path file) throws CertificateException, IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateExpiredException, CertificateNotYetValidException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        X509Certificate certificate = (X509Certificate) cf.generateCertificate(Files.newInputStream(file));
        // The signature check comes first, so a certificate from another issuer fails with a
        // signature or key exception before its registered id or dates are examined.
        checkLicenceIntermediateWithThrow(certificate);
        if (checkLicenceRegisteredId(certificate))
        {
            // throws Exception if expired or not yet valid
            certificate.checkValidity();
            return true;
        }
        // Reached when the registered id is absent or has another prefix; check otherwise never
        // returns false.
        throw new CertificateException("License not a JS7 license.");
    }

    protected static void checkLicenceIntermediateWithThrow(X509Certificate cert) throws CertificateException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate intermediateCert = (X509Certificate) cf.generateCertificate(LicenseCheckHelper.class.getResourceAsStream(
                INTERMEDIATE_CA_CERT_RESOURCE_PATH));
        // verify throws unless the signature matches the intermediate's public key; returning
        // normally means it matches.
        cert.verify(intermediateCert.getPublicKey());
    }

    protected static boolean checkLicenceRegisteredId(X509Certificate cert)
    {
        String registeredId = getRegisteredId(cert);
        if (registeredId != null)
        {
            // This is a prefix test, so any id that begins with these characters passes, including
            // longer ids that extend the constant.
            if (registeredId.startsWith(SOS_LICENCE_PREFIX))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    protected static String getRegisteredId(X509Certificate cert)
    {
        try
        {
            // The call returns null when the certificate has no such extension and throws
            // CertificateParsingException when it can't be decoded; both cases end in null.
            Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null)
            {
                for (List<?> entry : subjectAlternativeNames)
                {
                    int key = (Integer) entry.get(0);
                    if (key == SAN_KEY_REGISTEREDID)
                    {
                        return (String) entry.get(1);
                    }
                }
            }
            return null;
        } catch (CertificateParsingException e)
        {
            return null;
        }
    }

    /**
     * If any certificate in the set is valid now, returns the valid one that expires last;
     * otherwise returns the one with the latest notBefore; returns null for an empty set.
     */
    public static X509Certificate getValidOrLatestCertificate(Set<X509Certificate> certificates)
    {

        Date validFrom = null;
        X509Certificate cert = null;
        List<X509Certificate> validLicenses = new ArrayList<X509Certificate>();
        for (X509Certificate license : certificates)
        {
            // validFrom stays null until the first out-of-period certificate appears; after that,
            // any certificate with a strictly later notBefore replaces cert. For example, with
            // none valid and notBefore times 10, 30, 20 in iteration order, 10 is taken first, 30
            // replaces it and 20 does not.
            if (validFrom != null && license.getNotBefore().getTime() > validFrom.getTime())
            {
                validFrom = license.getNotBefore();
                cert = license;
            }
            try
            {
                license.checkValidity();
                validLicenses.add(license);
            } catch (CertificateExpiredException | CertificateNotYetValidException e)
            {
                if (validFrom == null)
                {
                    validFrom = license.getNotBefore();
                    cert = license;
                }
            }
        }
        if (!validLicenses.isEmpty())
        {
            validLicenses.sort(Comparator.comparing(certificate -> certificate.getNotAfter().getTime()));
            // The last sort decides the order: notAfter descending, so index 0 is the valid
            // certificate that expires last.
            validLicenses.sort(Comparator.comparing(X509Certificate::getNotAfter).reversed());
            return validLicenses.get(0);
        }

        return cert;
    }

    public static X509Certificate getLatestInvalidCertificate(List<X509Certificate> invalidCertificates)
    {
        if (invalidCertificates == null || invalidCertificates.isEmpty())
        {
            return null;
        }
        // Sorts the caller's list in place, newest notBefore first; on equal notBefore, the latest
        // notAfter comes first, because reversed() inverts the whole combined comparator.
        invalidCertificates
                .sort(Comparator.comparing(X509Certificate::getNotBefore).thenComparing(X509Certificate::getNotAfter).reversed());
        return invalidCertificates.get(0);
    }

    public static X509Certificate getLatestValidCertificate(List<X509Certificate> validCertificates)
    {
        if (validCertificates == null || validCertificates.isEmpty())
        {
            return null;
        }
        validCertificates.sort(Comparator.comparing(X509Certificate::getNotAfter).reversed());
        return validCertificates.get(0);
    }
}
