/*
 * Stand-in for the host platform: the installed licence. This host holds no licence unless product
 * information is set (host settings "license.product.<name>"); then only that information is given.
 */
package kd.bos.servicehelper.license;

import java.util.Map;

import host.misc.HostSettings;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** The licensed product's information (productNo, ...); empty when no licence is installed. */
    public static Map<String, String> getProductInfo() {
        return HostSettings.productInfo();
    }
}
