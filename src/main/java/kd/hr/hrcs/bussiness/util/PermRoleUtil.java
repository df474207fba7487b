/*
 * Static helpers for role permission handling: normalizing dates to day bounds, granting license
 * groups to users, converting strings to Long values, retyping arrays and formatting dates. The
 * only state the methods share is the logger.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PermRoleUtil {

    private static final Log LOGGER = LogFactory.getLog(PermRoleUtil.class);


    /**
     * Truncates to 00:00:00.000 of the same day in the JVM default time zone, logging the value
     * before and after at info level.
     */
    public static Date formatStartDate(Date startDate){
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("startDate before format:"+startDate.toString());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("startDate after format:"+calendar.getTime().toString());
        }
        return calendar.getTime();

    }

    /**
     * Moves to 23:59:59 of the same day with milliseconds set to 0; for example, the 2nd at 14:30
     * becomes the 2nd at 23:59:59.000.
     */
    public static Date formatEndDate(Date endDate){

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 0);


        return calendar.getTime() ;
    }

    /**
     * 分配角色时，为角色下用户进行应用下licGroup授权操作。
     */
    public static boolean handleRoleLicense(String roleId, Map<String, List<String>> appEntity){
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        boolean result = false;
        // With no users in the role or no app entities, nothing is granted and true is returned.
        if (userIDs != null && userIDs.size() > 0 && appEntity != null && appEntity.size() > 0) {
            Map<String, Object> resultMap = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
            // Success is read only from a response with exactly one entry; a null response or a
            // response of any other size leaves false.
            if(Objects.nonNull(resultMap) && resultMap.size() == 1){
                result = (Boolean) resultMap.get("success");
            }
        } else {
            result = true;
        }
        return result;
    }


    /**
     * 批量为用户角色关系之licgroup授权操作。
     */
    public static boolean handleUserRoleLicense(List<Long> userIds, Map<String, List<String>> appEntity){
        // An empty or null user list returns true without calling the license service; appEntity
        // is not checked here, unlike in handleRoleLicense.
        if(userIds == null || userIds.size() == 0){
            return true;
        }
        boolean result = false;
        Map<String, Object> resultMap = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds,appEntity);

        if(Objects.nonNull(resultMap) && resultMap.size() == 1){
            result = (Boolean) resultMap.get("success");
        }

        return result;
    }

    public static Set<Long> str2LongSet(Set<String> strSet) {
        // Always returns a new mutable set. Blank strings are skipped, duplicates collapse, and a
        // non-numeric string throws NumberFormatException.
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(strSet)) {
            return resultSet;
        } else {
            for (String str : strSet) {
                if (HRStringUtils.isNotEmpty(str)) {
                    resultSet.add(Long.parseLong(str));
                }
            }
            return resultSet;
        }
    }

    public static Long str2LongWithDefValue(String str, Long def) {
        // Returns def for empty input and for any parse failure, which is logged; for example,
        // "12a" yields def.
        if (HRStringUtils.isEmpty(str)) {
            return def;
        }

        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            LOGGER.error("parseLong error.", ex);
            return def;
        }
    }

    public static Long str2Long(String str){
        // No guard: null or non-numeric input throws NumberFormatException.
        return Long.parseLong(str);
    }

    /**
     * 日期月度累加
     */
    public static Date dateIncreaseByMonth(Date startDate, int month) {
        // A null start date uses the current time, and month may be negative. Calendar clamps the
        // day, so Jan 31 plus one month gives the last day of February.
        Date date = startDate != null ? startDate : new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH,month);

        return cal.getTime();
    }

    /**
     * 类型转换
     * @param targetType 目标类型
     * @param arrayObjects 待转换的数组
     * @param <T> 目标类型
     * @return 转换后的数组
     */
    public static<T> T[] convertArray(Class<T> targetType, Object[] arrayObjects){
        // A null target type returns the input unchanged, and a null array returns null.
        if(targetType == null){
            return (T[])arrayObjects;
        }
        if(arrayObjects == null){
            return null;
        }
        T[] targetArray = (T[])Array.newInstance(targetType,arrayObjects.length);
        try {
            // If an element cannot be stored, the error is logged and the partly filled array is
            // returned: elements before the mismatch are copied and the rest stay null.
            System.arraycopy(arrayObjects,0,targetArray,0,arrayObjects.length);
        }catch (ArrayStoreException ex){
            LOGGER.error("convertArray error. ",ex);
        }
        return targetArray;
    }

    /**
     * Renders in the JVM default time zone as a 24-hour "yyyy-MM-dd HH:mm:ss" string, dropping
     * milliseconds.
     */
    public static String date2LocalTime(Date date) {
        // 将Date对象转换为Instant对象
        Instant instant = date.toInstant();

        // 将Instant对象转换为LocalDateTime对象
        LocalDateTime localDateTime = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();

        // 将LocalDateTime对象转换为指定格式的字符串
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedDateTime = formatter.format(localDateTime);

        return formattedDateTime;
    }

}
