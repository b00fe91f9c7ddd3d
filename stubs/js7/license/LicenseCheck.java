// Stand-in for the host's plug-in interface: the controller/agent host hands it in, and no
// registry serves it. Only the member that this library implements.
package js7.license;

public interface LicenseCheck {

    boolean hasLicense(String productName);

}
