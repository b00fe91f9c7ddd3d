/*
 * Static helpers report whether the JOC cluster license is valid and the dates it is valid from
 * and until. Each call builds a fresh LicenseChecker, so no checker state is shared between calls.
 */
package com.jalsavex.js7.license.joc;

import com.jalsavex.js7.license.check.LicenseChecker;

import java.util.Date;

public class ClusterLicenseCheck {
    
    public static boolean hasLicense() {
        return new LicenseChecker().checkJocClusterLicenceValid();
    }
    
    public static Date getValidFrom() {
        return new LicenseChecker().getJocLicenseValidFrom();
    }
    
    public static Date getValidUntil() {
        return new LicenseChecker().getJocLicenseValidUntil();
    }
    
}
