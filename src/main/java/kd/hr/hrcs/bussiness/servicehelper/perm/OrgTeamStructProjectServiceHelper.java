/*
 * Fetches structure-project settings for org-team dimensions, both from the haos service and from
 * local haos_structproject records, and applies them to data-permission rules and request
 * parameters. setStructProjectConfig groups org-team rules by entity and makes one batch service
 * call. For each rule it then maps every configured structure project to the project it relies on
 * and to a root org. resetStructProjectParam narrows the hr_dataperm_structprojectid entry of a
 * custom parameter map to the projects the service reports for the resolved property path.
 * Dependency and root-org lookups read a map of all projects loaded without a filter, where an
 * unknown project yields 0.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class OrgTeamStructProjectServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamStructProjectServiceHelper.class);

    /**
     * Calls the remote haos service with a null third argument, logs the elapsed milliseconds with
     * the result, and returns it unchecked-cast to a list of maps.
     */
    public static List<Map<String, Object>> queryStructProConfig(String entityNumber, String propKey) {
        long start = System.currentTimeMillis();

        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "queryStructProConfig", new Object[] {entityNumber, propKey, null});

        LOGGER.info("OrgTeamStructProjectServiceHelper queryStructProConfig result,cost_mills:{},param:entityNumber={},propKey={},return:{}",
                System.currentTimeMillis()- start, entityNumber, propKey, viewUseConfig);
        return viewUseConfig;
    }

    public static List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, List<String>>> structConfigParam) {
        long start = System.currentTimeMillis();

        // An empty or null request returns a fresh empty list without calling the remote service.
        if (CollectionUtils.isEmpty(structConfigParam)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[] {structConfigParam});

        LOGGER.info("OrgTeamStructProjectServiceHelper batchQueryStructProConfig result,cost_mills:{},param:{}, return:{}",
                System.currentTimeMillis()- start, structConfigParam, viewUseConfig);
        return viewUseConfig;
    }

    /**
     * Issues a single query with an in filter; ids that match no project are absent from the
     * returned map.
     */
    public static Map<Long, Long> queryStructRootOrg(List<Long> structFromParam) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,rootorg.id", new QFilter[] {
                new QFilter("id", "in", structFromParam)
        });

        Map<Long, Long> structRootMap = Maps.newHashMapWithExpectedSize(structFromParam.size());
        for (DynamicObject dyna: coll) {
            structRootMap.put(dyna.getLong("id"), dyna.getLong("rootorg.id"));
        }
        return structRootMap;
    }

    /**
     * 从组织团队维度配置中挑选出结构项目范围Id列表
     */
    private static List<Long> parseStructListFromMap(List<Map<String, Object>> structProConfigs) {
        // Flattens the structproject lists of all config entries into one list. Duplicates are
        // kept, and entries without an id are skipped; ids must already be Long for the cast.
        List<Long> structFromHaos = Lists.newArrayListWithExpectedSize(16);
        Long structProjectId;
        for (Map<String, Object> structProConfig: structProConfigs) {
            List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structProConfig.get("structproject");
            for (Map<String, Object> singleStructProject: structProjectMaps) {
                // 取出id
                structProjectId = (Long) singleStructProject.get("id");
                if (structProjectId != null) {
                    structFromHaos.add(structProjectId);
                }
            }
        }
        return structFromHaos;
    }

    /**
     * 查询结构范围id
     */
    public static List<Long> queryStructIdsFromHaos(String entityNumber, String propKey) {
        List<Map<String, Object>> structProConfigs = queryStructProConfig(entityNumber, propKey);
        return parseStructListFromMap(structProConfigs);
    }

    /**
     *  返回查询的依赖关系map,[structId,dependStructId]
     */
    public static Map<Long, Long> queryStructDependMapFromHaos(String entityNumber, String propKey) {
        // Each returned id maps to the project it relies on, or to 0 when that id is not a known
        // project.
        List<Long> structIds = queryStructIdsFromHaos(entityNumber, propKey);
        return queryDependStructProject(structIds);
    }

    /**
     * 给有组织团队维度相关的规则，设置结构项目范围link的结构
     */
    public static void setStructProjectConfig(Map<String, List<RoleRuleInfo>> colmDimRelatMap,
                                              Map<String, Object> customParam) {
        // key: entityNumber, value:map<"propkey", propKeys>
        Map<String, Map<String, List<String>>> structConfigParam = Maps.newHashMapWithExpectedSize(16);
        // First pass: collects the request map entity -> {"propkey": [keys]} from the org-team
        // rules only.
        List<RoleRuleInfo> colmDimRelats;
        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            colmDimRelats = entry.getValue();
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                // Rules of any other dimension type stay out of the batch request.
                if (!HRStringUtils.equals(colmDimRelat.getDimensionType(), "orgteam")) {
                    continue;
                }
                String entityNum = colmDimRelat.getEntityNum();
                Map<String, List<String>> entityPropKeyMap = structConfigParam.get(entityNum);
                if (entityPropKeyMap == null) {
                    entityPropKeyMap = Maps.newHashMapWithExpectedSize(16);
                    List<String> propKeys = Lists.newArrayListWithExpectedSize(16);
                    // All rules of the same entity share one key list; a repeated propkey is added
                    // again, not merged.
                    propKeys.add(colmDimRelat.getPropkey());
                    entityPropKeyMap.put("propkey", propKeys);
                    structConfigParam.put(entityNum, entityPropKeyMap);
                } else {
                    List<String> propKeys = entityPropKeyMap.get("propkey");
                    propKeys.add(colmDimRelat.getPropkey());
                }
            }
        }

        // 查询全部结构项目信息
        Map<Long, DynamicObject> allStructProjectMap = queryStructProjectInfo();
        // A null value means no restriction; every project the service lists for a rule is kept.
        List<Long> structFromParam = (List<Long>) customParam.get("hr_dataperm_structprojectid");

        // 批量查询haos
        List<Map<String, Object>> structConfigList = batchQueryStructProConfig(structConfigParam);
        // Second pass over all rules. A rule with no matching entity/propkey config is skipped and
        // keeps whatever maps it already had.
        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            colmDimRelats = entry.getValue();
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                // 查询结构项目id维度信息
                Map<String, Object> structConfig = pickColmStructConfig(colmDimRelat.getEntityNum(),
                        colmDimRelat.getPropkey(), structConfigList);
                if (structConfig == null || structConfig.size() == 0) {
                    continue;
                }

                // Linked maps keep the order in which the service listed the projects.
                Map<Long, Long> structProjectMap = Maps.newLinkedHashMapWithExpectedSize(16);
                Map<Long, Long> structRootOrgMap = Maps.newLinkedHashMapWithExpectedSize(16);

                // 结构项目信息
                List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structConfig.get("structproject");

                Long structProjectId;
                Long dependId;
                for (Map<String, Object> singleStructProject: structProjectMaps) {
                    // 取出id
                    structProjectId = (Long) singleStructProject.get("id");
                    if (structProjectId == null) {
                        continue;
                    }
                    // Example: with a parameter of [10, 11] and a config listing 10 and 12, only
                    // 10 is mapped; with no parameter, both 10 and 12 are mapped.
                    if (structFromParam == null || (structFromParam != null && structFromParam.contains(structProjectId))) {
                        dependId = pickDependStructId(allStructProjectMap, structProjectId);
                        structProjectMap.put(structProjectId, dependId);

                        // rootorgmap的值，是依赖结构项目的根组织id
                        if (dependId == null || Objects.equals(dependId, 0L)) {
                            structRootOrgMap.put(structProjectId, pickRootOrgId(allStructProjectMap, structProjectId));
                        } else {
                            structRootOrgMap.put(structProjectId, pickRootOrgId(allStructProjectMap, dependId));
                        }
                    }
                }

                // Replaces the rule's maps; an empty config list yields empty maps, not null.
                colmDimRelat.setStructProjectMap(structProjectMap);
                colmDimRelat.setStructRootMap(structRootOrgMap);
            }
        }
    }

    /**
     * 从haos查询的字段配置列表中选取出正确的信息
     */
    private static Map<String, Object> pickColmStructConfig(String entity, String propKey, List<Map<String, Object>> structConfigList) {
        // Linear scan that returns the first config whose entitytype and propkey both match; null
        // when none matches.
        for (Map<String, Object> structConfig: structConfigList) {
            if (HRStringUtils.equals((String)structConfig.get("entitytype"), entity)
                && HRStringUtils.equals((String)structConfig.get("propkey"), propKey)) {
                return structConfig;
            }
        }
        return null;
    }

    /**
     * 查询结构项目信息
     */
    private static Map<Long, DynamicObject> queryStructProjectInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        // The empty filter array reads every structure project, keyed by id.
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id,relyonstructproject.id,rootorg.id", new QFilter[] {});
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject structDyna: structDynaColl) {
            result.put(structDyna.getLong("id"), structDyna);
        }
        return result;
    }

    /**
     * 查询组织团队结构项目的依赖项目id
     */
    public static Map<Long, Long> queryDependStructProject(List<Long> structProjectList) {
        if (CollectionUtils.isEmpty(structProjectList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // 查询所有结构项目
        Map<Long, DynamicObject> allStructInfoMap = queryStructProjectInfo();
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);

        for (Long structId: structProjectList) {
            // Every input id gets an entry, including unknown ids, which map to 0.
            result.put(structId, pickDependStructId(allStructInfoMap, structId));
        }
        return result;
    }

    /**
     * 根据结构项目的id，挑选出依赖结构的id
     * @param allStructInfoMap 全部结构信息Map
     * @param structId 结构项目id
     * @return 依赖结构id
     */
    private static Long pickDependStructId(Map<Long, DynamicObject> allStructInfoMap,  Long structId) {
        // Starts at 0, so an id not in the map gives 0 and never null from this path.
        Long dependId = 0L;
        DynamicObject structDyna = allStructInfoMap.get(structId);
        if (structDyna != null) {
            dependId = structDyna.getLong("relyonstructproject.id");
        }
        return dependId;
    }

    /**
     * 根据结构项目的id，挑选出结构项目的根组织id
     * @param allStructInfoMap 全部结构信息Map
     * @param structId 结构项目id
     * @return 组织id
     */
    private static Long pickRootOrgId(Map<Long, DynamicObject> allStructInfoMap, Long structId) {
        Long rootOrgId = 0L;
        DynamicObject structDyna = allStructInfoMap.get(structId);
        if (structDyna != null) {
            rootOrgId = structDyna.getLong("rootorg.id");
        }
        return rootOrgId;
    }

    /**
     * 根据组织团队分类，查询结构项目
     */
    public static List<Long> queryStructProjectByClassify(Long otClassifyId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        // Returns the ids of the structure projects whose otclassify equals the given id.
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id", new QFilter[] {
                new QFilter("otclassify","=", otClassifyId)
        });

        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject structDyna: structDynaColl) {
            result.add(structDyna.getLong("id"));
        }
        return result;
    }

    /**
     * 重设结构项目id参数
     */
    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey, String methodSource) {
        // Values may arrive as Integer despite the declared type, which is why they are converted
        // below.
        List<Long> structFromParam = (List<Long>) customParam.get("hr_dataperm_structprojectid");
        if (CollectionUtils.isEmpty(structFromParam)) {
            // With no ids supplied, the projects of the admin-function org-team classification are
            // used as the starting set.
            structFromParam = queryStructProjectByClassify(PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
        } else {
            // 类型转换，统一为Long
            structFromParam = convertToLongList(structFromParam);
        }

        // 查询实际授权的属性路径
        String cascadeFullPropKey = queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        // 查询haos
        List<Long> structFromHaos = queryStructIdsFromHaos(entityNumber, cascadeFullPropKey);
        // 参数与haos进行交集
        structFromParam.retainAll(structFromHaos);
        // Writes the narrowed list back, replacing whatever was there; the entry is set even when
        // it was absent before.
        customParam.put("hr_dataperm_structprojectid", structFromParam);
    }

    /**
     * 查询实际维度授权的属性全路径
     */
    public static String queryCascadeFullPropKey(String entityNumber, String propKey, String methodSource) {
        // Reads the dimension-to-property entries configured for the entity, with each entry's
        // data source, propkey and auth range.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObjectCollection dimPropRelatColl = helper.queryOriginalCollection("entryentity.dimension.datasource,entryentity.propkey,entryentity.authrange",
                new QFilter[] {
                        new QFilter("entitytype.id", "=", entityNumber)
                });

        // With no configuration for the entity, the given key is used unchanged.
        if (dimPropRelatColl == null || dimPropRelatColl.size() == 0) {
            return propKey;
        }

        for (DynamicObject dyna: dimPropRelatColl) {
            if (HRStringUtils.equals(dyna.getString("entryentity.dimension.datasource"), "orgteam")) {
                String authRange = dyna.getString("entryentity.authrange");
                String propKeyInDb = dyna.getString("entryentity.propkey");
                // Matches a stored orgteam path that contains the given key as a whole path segment
                // followed by a dot and whose auth range is all or the given method source. Example:
                // propKey "org" matches "org.adminorg". The first match wins.
                if ((propKeyInDb.startsWith(propKey + ".") || propKeyInDb.contains("." + propKey + "."))
                        && (HRStringUtils.equals(authRange, MethodSource.METHOD_ALL.getCode())
                        || HRStringUtils.equals(authRange, methodSource))) {
                    return propKeyInDb;
                }
            }
        }
        // When no org-team entry matches, the given key is used unchanged.
        return propKey;
    }

    /**
     * 只支持integer和long，转化成long列表
     */
    private static List<Long> convertToLongList(List list) {
        // Only Integer and Long values are kept; any other value, including null, is logged and
        // dropped, so the result may be shorter than the input.
        List<Long> structFromParam = Lists.newArrayListWithExpectedSize(list.size());
        for (Object structId: list) {
            if (structId instanceof  Integer) {
                structFromParam.add(((Integer) structId).longValue());
            } else if (structId instanceof Long) {
                structFromParam.add((Long)structId);
            } else {
                LOGGER.error("convertToLongList error. structId:{}", structId);
            }
        }
        return structFromParam;
    }

}
