/*
 * Helpers for permission checks. They resolve a filter property to its full field name through
 * entity metadata, and read two on/off application parameters for the business-unit root org from
 * the parameter cache. They also build positional SQL parameter arrays and matching placeholder
 * lists. assembleParams and splitId line up when given the same set: splitId emits one placeholder
 * per element, and assembleParams puts that set's elements first, ahead of any extra parameters.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class PermCheckUtil {

    private static final Log LOGGER = LogFactory.getLog(PermCheckUtil.class);

    /**
     * 获取高级过滤条件的全字段名称
     *
     * @param entityNumber 实体标识
     * @param propKey      属性标识
     * @return 全字段名称，无法解析时返回原属性标识
     */
    public static String convertFilterFieldProp(String entityNumber, String propKey) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterField filterField = FilterField.create(mainEntityType, propKey);
        // When the property cannot be resolved on the entity, the caller gets its own key back
        // unchanged instead of null.
        if (Objects.isNull(filterField)){
            return propKey;
        }
        return filterField.getFullFieldName();
    }

    /**
     * 读取自定义实体维度的系统参数
     * @return 是否勾选 true/false
     */
    public static boolean getSysParamCustomEntityDim() {
        AppParam apm = new AppParam();
        apm.setAppId("15NPDX/GJFOO");
        // The parameter is read for the business-unit root org, so the result is the same for
        // every org below it.
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, "customentitydim");
        // A missing or empty value counts as unchecked. Otherwise the value is cast straight to
        // Boolean, unlike getSysParamAuthorityChangeNotice, which compares its string form.
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        return (Boolean) paramValue;
    }

    /**
     * 获取权限变更通知的系统参数
     * @return 是否勾选 true/false
     */
    public static boolean getSysParamAuthorityChangeNotice(){
        AppParam apm = new AppParam();
        apm.setAppId("83bfebc8000037ac");
        apm.setOrgId(OrgServiceUtil.getBuRootOrgId());
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, "authoritychangenotice");
        LOGGER.info("getSysParamAuthorityChangeNotice paramValue: {}, class:{}.", paramValue,
                paramValue == null ? null : paramValue.getClass());
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        // Both a Boolean true and the string "true" give true here, because only the value's
        // toString form is compared.
        return HRStringUtils.equals("true", paramValue.toString());
    }

    /**
     * 将集合元素与其他参数依次合并为SQL参数数组
     */
    public static Object[] assembleParams(Set set,Object ...otherParams){
        // Set elements come first, in the set's iteration order, and the extra parameters follow
        // in call order. For example, set {5, 7} with extras ("a") gives [5, 7, "a"].
        ArrayList sqlParams = Lists.newArrayList(set);
        // map is lazy, so the collect call is what actually runs the adds. The collected set is
        // discarded.
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 按集合大小生成 (?,?,...) 形式的占位符
     */
    public static String splitId(Set idSet){
        // One "?" per element, so a set of three gives "(?,?,?)" and an empty set gives "()".
        return "(" + idSet.stream().map(obj -> "?").collect(Collectors.joining(",")) + ")";
    }

    /**
     * 兼容map为null或长度为0的情况
     * @param customParam
     * @return 原map，为空时返回新的空map
     */
    public static Map<String,Object> nullGuard(Map<String,Object> customParam){
        // A null or empty map is replaced by a new mutable map. A non-empty map is returned as the
        // same instance, so writes to the result also change the caller's map.
        if (Objects.isNull(customParam) || customParam.size() == 0){
            return Maps.newHashMapWithExpectedSize(16);
        }
        return customParam;
    }
}
