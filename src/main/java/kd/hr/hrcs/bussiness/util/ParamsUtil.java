/*
 * Computes SHA-256 hashes of the name, mobile and identity values on a signing request and stores
 * them back on it, and checks identity and mobile strings against fixed patterns. The hashing
 * method and the three checks share no state, so they can be called in any order.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ShaUtils;

public class ParamsUtil {
    private static final Log LOGGER = LogFactory.getLog(ParamsUtil.class);

    /**
     * Matches 17 digits followed by one digit or X, case-insensitively, so an 18-character value
     * ending in "x" or "X" passes but a 17-character value does not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^(?i)\\d{17}+(?:\\d|X)$");
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^\\d{11}$");
    /**
     * Stricter than MOBILE_PATTERN: it needs 11 digits with a leading 1, so "13800000000" matches
     * and "23800000000" does not.
     */
    private static final Pattern MOBILE_PATTERN_CHINA = Pattern.compile("^(((1[0-9]{2}))\\d{8})$");

    /**
     * @Description 敏感信息SHA-256加签
     * @Param signReqParam
     **/
    public static void setSignReqParam(SignReqParam signReqParam) {
        // A null request is only logged; the method returns without throwing.
        if (signReqParam == null) {
            String msg = "signReqParam is null.";
            LOGGER.info(msg);
            return;
        }
        // Each hash is set only when its source value is non-empty, so an empty field leaves its
        // hash value as it was.
        if (HRStringUtils.isNotEmpty(signReqParam.getName())) {
            signReqParam.setNameMd5Val(ShaUtils.hashingBySha256(signReqParam.getName(),""));
        }

        if (HRStringUtils.isNotEmpty(signReqParam.getMobile())) {
            signReqParam.setMobileMd5Val(ShaUtils.hashingBySha256(signReqParam.getMobile(),""));
        }

        if (HRStringUtils.isNotEmpty(signReqParam.getIdentity())) {
            signReqParam.setIdentityMd5Val(ShaUtils.hashingBySha256(signReqParam.getIdentity(),""));
        }
    }

    public static boolean isIdentityMatch(String identity){
        return ID_PATTERN.matcher(identity).matches();
    }

    public static boolean isMobileMatch(String mobile){
        return MOBILE_PATTERN.matcher(mobile).matches();
    }

    public static boolean isChinaMobileMatch(String mobile){
        return MOBILE_PATTERN_CHINA.matcher(mobile).matches();
    }
}
