/*
 * Implements LicenseCheck by printing the product name to standard output, then returning
 * LicenseChecker's controller-cluster verdict; the name never affects the result.
 */
package com.jalsavex.js7.license.controller;

import com.jalsavex.js7.license.check.LicenseChecker;

import js7.license.LicenseCheck;

public class ClusterLicenseCheck implements LicenseCheck {

    @Override
    public boolean hasLicense(String productName) {
        System.out.println("Product Name: " + productName);
        return new LicenseChecker().checkControllerClusterLicenceValid();
    }

}
