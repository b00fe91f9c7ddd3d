// Stand-in for the two hosts that load this library (the controller/agent and the JOC web
// application): it does their part and no more. It asks each LicenseCheck that ServiceLoader
// finds (productName: first argument), calls the three JOC statics, and checks each further
// argument as one licence file.
package js7.license;

import com.jalsavex.js7.license.check.LicenseCheckHelper;
import com.jalsavex.js7.license.joc.ClusterLicenseCheck;

import java.nio.file.Paths;
import java.util.ServiceLoader;

public class HostStandIn {

    public static void main(String[] args) {
        String productName = args.length > 0 ? args[0] : "";
        for (LicenseCheck check : ServiceLoader.load(LicenseCheck.class)) {
            System.out.println(check.getClass().getName() + ".hasLicense: " + check.hasLicense(productName));
        }
        System.out.println("joc hasLicense: " + ClusterLicenseCheck.hasLicense());
        System.out.println("joc getValidFrom: " + ClusterLicenseCheck.getValidFrom());
        System.out.println("joc getValidUntil: " + ClusterLicenseCheck.getValidUntil());
        for (int i = 1; i < args.length; i++) {
            try {
                System.out.println(args[i] + ": " + LicenseCheckHelper.check(Paths.get(args[i])));
            } catch (Exception e) {
                System.out.println(args[i] + ": " + e);
            }
        }
    }

}
