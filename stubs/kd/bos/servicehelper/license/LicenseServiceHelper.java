// Stand-in for the platform's licence service: this host holds no licence, so every check is refused.
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The licence check of a licence group; always refused here. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "no licence for group " + groupNumber);
    }

    public static class LicenseCheckResult {
        private final boolean hasLicense;
        private final String msg;

        LicenseCheckResult(boolean hasLicense, String msg) {
            this.hasLicense = hasLicense;
            this.msg = msg;
        }

        public boolean getHasLicense() {
            return hasLicense;
        }

        public String getMsg() {
            return msg;
        }
    }
}
