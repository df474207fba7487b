// Stand-in for the platform's licence service. It always refuses: no licence is granted here.
package kd.bos.servicehelper.license;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        // the answer holds the one entry "success", as the callers read it: no licence is available
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.FALSE);
        return result;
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
