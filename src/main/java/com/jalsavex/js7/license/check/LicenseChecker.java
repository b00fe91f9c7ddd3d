/*
 * Finds license certificate files for JOC or for a Controller or Agent, parses them, and decides
 * whether a commercial license is in force, printing the outcome to standard output. The JOC
 * folder is based on the jetty.base or user.dir system property, the other on the Controller or
 * Agent configuration environment variable. readCertificates collects every regular file below the
 * folder and keeps those that parse as X.509. Each certificate then goes through the
 * LicenseCheckHelper steps: intermediate signature, registered id prefix, validity period.
 * checkClusterLicenceValid reports the result, while the validFrom and validUntil methods return
 * dates of the certificate chosen by getValidOrLatestCertificate.
 */
package com.jalsavex.js7.license.check;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class LicenseChecker
{

    /**
     * Reads the license folder again on every call; nothing is cached between calls.
     */
    public boolean checkJocClusterLicenceValid()
    {
        return checkClusterLicenceValid(readJocCertificates());
    }

    public boolean checkControllerClusterLicenceValid()
    {
        return checkClusterLicenceValid(readControllerCertificates());
    }

    public Date getJocLicenseValidFrom()
    {
        return getJocLicenseValidFrom(readJocCertificates());
    }

    /**
     * Keeps only certificates that pass the signature and registered id tests, whatever their
     * dates. It returns the notBefore of the valid one that expires last or, if none is valid now,
     * of the one with the latest notBefore. Returns null when none pass, including for an empty
     * set.
     */
    public Date getJocLicenseValidFrom(Set<X509Certificate> certificates)
    {
        boolean valid = false;
        Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
        for (X509Certificate cert : certificates)
        {
            // A failed signature check prints a message in checkLicenceIntermediate and the
            // certificate is skipped.
            valid = checkLicenceIntermediate(cert);
            if (!valid)
            {
                continue;
            }

            valid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
            if (!valid)
            {
                continue;
            }

            sosLicenses.add(cert);
        }
        X509Certificate cert = LicenseCheckHelper.getValidOrLatestCertificate(sosLicenses);
        if (cert != null)
        {
            return cert.getNotBefore();
        }
        return null;
    }

    public Date getJocLicenseValidUntil()
    {
        return getJocLicenseValidUntil(readJocCertificates());
    }

    /**
     * Uses the same filtering and selection as getJocLicenseValidFrom but returns notAfter of the
     * chosen certificate.
     */
    public Date getJocLicenseValidUntil(Set<X509Certificate> certificates)
    {
        boolean valid = false;
        Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
        for (X509Certificate cert : certificates)
        {
            valid = checkLicenceIntermediate(cert);
            if (!valid)
            {
                continue;
            }

            valid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
            if (!valid)
            {
                continue;
            }

            sosLicenses.add(cert);
        }
        X509Certificate cert = LicenseCheckHelper.getValidOrLatestCertificate(sosLicenses);
        if (cert != null)
        {
            return cert.getNotAfter();
        }
        return null;

    }

    /**
     * Returns true only when at least one certificate passes all three tests at the current time;
     * every other outcome prints a message and yields false.
     */
    public boolean checkClusterLicenceValid(Set<X509Certificate> certificates)
    {
        boolean valid = false;
        if (!certificates.isEmpty())
        {
            Set<X509Certificate> sosLicenses = new HashSet<X509Certificate>();
            List<X509Certificate> validLicenses = new ArrayList<X509Certificate>();
            List<X509Certificate> invalidJs7Certs = new ArrayList<X509Certificate>();
            List<X509Certificate> invalidJs7Licenses = new ArrayList<X509Certificate>();
            List<X509Certificate> invalidPeriods = new ArrayList<X509Certificate>();
            // Each certificate goes into exactly one of invalidJs7Certs, invalidJs7Licenses,
            // invalidPeriods or validLicenses, and sosLicenses also holds each one that passed the
            // first two tests.
            for (X509Certificate cert : certificates)
            {
                valid = checkLicenceIntermediate(cert);
                if (!valid)
                {
                    invalidJs7Certs.add(cert);
                    System.out.println("License certificate not a JS7 certificate.");
                    System.out.println("DN: " + cert.getSubjectDN().getName());
                    continue;
                }

                valid = LicenseCheckHelper.checkLicenceRegisteredId(cert);
                if (!valid)
                {
                    invalidJs7Licenses.add(cert);
                    System.out.println("License not a JS7 license.");
                    System.out.println("DN: " + cert.getSubjectDN().getName());
                    String registeredId = LicenseCheckHelper.getRegisteredId(cert);
                    if (registeredId != null)
                    {
                        System.out.println("License: " + registeredId);
                    }
                    continue;
                }

                sosLicenses.add(cert);
                // The period test runs silently here; the reason is printed later for a single
                // certificate only.
                valid = checkLicenceDuration(cert);
                if (!valid)
                {
                    invalidPeriods.add(cert);
                    continue;
                }
                validLicenses.add(cert);
            }
            // Only certificates that passed signature and id count here. With none, the open
            // source message is printed and false is returned even if certificate files were
            // present.
            if (sosLicenses.isEmpty())
            {
                System.out.println("No license certificates found.");
                System.out.println("Using Open Source License.");
            } else
            {
                if (!validLicenses.isEmpty())
                {
                    // With several valid licenses, the printed expiry is the latest notAfter among
                    // them.
                    X509Certificate latest = LicenseCheckHelper.getLatestValidCertificate(validLicenses);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    System.out.println("using Commercial License. Expiration Date: " + sdf.format(latest.getNotAfter()));
                    return true;
                } else
                {
                    if (!invalidPeriods.isEmpty())
                    {
                        // Takes the out-of-period certificate with the latest notBefore and uses
                        // the logging variant to print whether it expired or is not yet valid,
                        // with the relevant date.
                        X509Certificate latest = LicenseCheckHelper.getLatestInvalidCertificate(invalidPeriods);
                        System.out.println("License validity period failed.");
                        checkLicenceDuration(latest, true);
                        return false;
                    }
                    if (!invalidJs7Licenses.isEmpty())
                    {
                        System.out.println("License not a JS7 license.");
                        X509Certificate latest = LicenseCheckHelper.getLatestInvalidCertificate(invalidJs7Licenses);
                        System.out.println("DN: " + latest.getSubjectDN().getName());
                        String registeredId = LicenseCheckHelper.getRegisteredId(latest);
                        if (registeredId != null)
                        {
                            System.out.println("License: " + registeredId);
                        }
                        return false;
                    }
                    if (!invalidJs7Certs.isEmpty())
                    {
                        X509Certificate latest = LicenseCheckHelper.getLatestInvalidCertificate(invalidJs7Licenses);
                        System.out.println("License certificate not a JS7 certificate.");
                        System.out.println("DN: " + latest.getSubjectDN().getName());
                        return false;
                    } else
                    {
                        System.out.println("No license certificates found.");
                        System.out.println("Using Open Source License.");
                    }
                }
            }
        } else
        {
            System.out.println("No license certificates found.");
            System.out.println("Using Open Source License.");
        }
        // Reaching here means no certificate passed every test, so valid holds false, either from
        // its start value or from the last failed check.
        return valid;
    }

    /**
     * The Controller variable wins; the Agent variable is read only when the first is unset. An
     * empty value counts as set, not as missing.
     */
    private Set<X509Certificate> readControllerCertificates()
    {
        String configDir = System.getenv(LicenseCheckHelper.CONTROLLER_CONF_DIR_ENV_KEY);
        if (configDir == null)
        {
            configDir = System.getenv(LicenseCheckHelper.AGENT_CONF_DIR_ENV_KEY);
        }
        if (configDir == null)
        {
            System.out.println("Couldn't find 'config' directory.");
            return Collections.emptySet();
        }
        // Licenses are expected in a subfolder named LICENCE_FOLDERNAME beneath the configuration
        // directory.
        return readCertificates(Paths.get(configDir).resolve(LicenseCheckHelper.LICENCE_FOLDERNAME));
    }

    private Set<X509Certificate> readJocCertificates()
    {
        Path path;
        // jetty.base is used only when it is set and non-empty; otherwise the working directory is
        // the base. normalize removes . and .. segments from the joined path.
        if (System.getProperty("jetty.base") != null && !System.getProperty("jetty.base").isEmpty())
        {
            path = Paths.get(System.getProperty("jetty.base")).resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
        } else
        {
            path = Paths.get(System.getProperty("user.dir")).resolve(LicenseCheckHelper.JOC_LICENCE_PATH).normalize();
        }
        return readCertificates(path);

    }

    /**
     * Returns an empty set, never null, when the path is not a directory, can't be walked, holds
     * no regular files or holds no parsable certificate; each case prints its own message.
     */
    public Set<X509Certificate> readCertificates(Path path)
    {
        Set<X509Certificate> certificates = Collections.emptySet();
        Set<Path> filePaths = Collections.emptySet();

        if (Files.isDirectory(path))
        {
            try
            {
                // The walk has no depth limit and follows symbolic links, so files in nested
                // folders are read too; directories themselves are filtered out.
                filePaths = Files.walk(path, FileVisitOption.FOLLOW_LINKS).filter(item -> Files.isRegularFile(item)).collect(Collectors
                        .toSet());
            } catch (IOException e)
            {
                // After a failed walk, filePaths is still the empty set, so the "No file(s)"
                // message is printed as well.
                System.out.println("Could not read directory: " + path.toString());
            }
            if (filePaths.isEmpty())
            {
                System.out.println("No file(s) present in: " + path.toString());
            } else
            {
                // Files that fail to parse give null and are dropped. The Set also merges equal
                // certificates, such as one certificate stored in two files, since certificate
                // equality compares encoded forms.
                certificates = filePaths.stream().map(item -> readCertificate(item)).filter(Objects::nonNull).collect(Collectors.toSet());
                if (certificates.isEmpty())
                {
                    System.out.println("No certificate(s) present in: " + path.toString());
                }
            }
        } else
        {
            System.out.println("Could not read directory: " + path.toString());
        }

        return certificates;
    }

    /**
     * Parse errors and I/O errors print different messages but both return null, so one bad file
     * doesn't stop the other files from loading.
     */
    private X509Certificate readCertificate(Path path)
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(Files.newInputStream(path));
        } catch (CertificateException e)
        {
            System.out.println("Could not parse certificate from file: " + path.toString());
            return null;
        } catch (IOException e)
        {
            System.out.println("Could not read file: " + path.toString());
            return null;
        }
    }

    /**
     * Turns each checked exception from the signature check into false, so one foreign or badly
     * signed certificate does not abort the scan of the rest.
     */
    private boolean checkLicenceIntermediate(X509Certificate cert)
    {
        try
        {
            LicenseCheckHelper.checkLicenceIntermediateWithThrow(cert);
            return true;
        } catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e)
        {
            System.out.println("certificate could not be validated against intermediate ca certificate.");
            return false;
        }
    }

    private boolean checkLicenceDuration(X509Certificate cert)
    {
        return checkLicenceDuration(cert, false);
    }

    /**
     * logging only decides whether the reason and its boundary date are printed; the result is the
     * same either way. Validity is measured against the current time.
     */
    private boolean checkLicenceDuration(X509Certificate cert, boolean logging)
    {
        try
        {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e)
        {
            if (logging)
            {
                System.out.println("license has expired on: " + cert.getNotAfter());
            }
            return false;
        } catch (CertificateNotYetValidException e)
        {
            if (logging)
            {
                System.out.println("license not yet valid. Valid from:  " + cert.getNotBefore());
            }
            return false;
        }
    }

}
