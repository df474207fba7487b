/*
 * Builds the filter for the org-team dimension. It returns no filter when the values are all or
 * grant the root of every structure project with subordinates. Otherwise it asks the org-structure
 * helper for every authorized org team and filters the property to those ids. The result is cached
 * in the "hrcs" app cache under a key scoped to the request trace, user, dimension, structure
 * projects and exact values.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBaseOrgStructureServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class OrgTeamDimHandler extends AbstractDimQFilterHandler {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamDimHandler.class);

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        if (isContainAll(dimValues)) {
            LOGGER.info("HRDataPermService isContainAll is true,return null.entityNum={},propKey={}", entityNum,
                    propKey);
            return null;
        }
        // Checked before the cache, so a grant of every structure root with subordinates needs no
        // org lookup at all.
        if (hasAllOrgPerm(roleRuleInfo.getStructProjectMap(), roleRuleInfo.getStructRootMap(), dimValues)) {
            LOGGER.info(
                    "HRDataPermService hasAllOrgPerm ,return null qfilter.entityNum={},propKey={},dimValues=()", entityNum,
                    propKey, dimValues);
            return null;
        }
        IHRAppCache appCache = HRAppCache.get("hrcs");
        // The key includes the trace id and user id, so a cached set is reused only within the
        // same request trace for the same user. The structure map and the value descriptors keep
        // different grants apart.
        String cacheKey =
                RequestContext.get().getTraceId() + "_" + RequestContext.get().getCurrUserId() + "_" + roleRuleInfo.getDimensionId()
                        + "_" + roleRuleInfo.getStructProjectMap() + getDimValueCacheKey(dimValues);
        String cacheVal = appCache.get(cacheKey, String.class);
        String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotFilterProperty(qfilterPropKey)) {
            return null;
        }
        // 缓存为空或为[]时重新计算
        if (!HRStringUtils.isEmpty((cacheVal)) && !HRStringUtils.equals("[]", cacheVal)) {
            List<Long> orgQFilterSet = SerializationUtils.fromJsonStringToList(cacheVal, Long.class);
            return new QFilter(qfilterPropKey, "in", Sets.newHashSet(orgQFilterSet));
        }

        Set<Long> orgQFilterSet =
                HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(roleRuleInfo.getStructProjectMap(), dimValues, null, null);
        LOGGER.info("OrgTeamDimHandler org sets size:" + orgQFilterSet.size());
        // The expiry of 120 is passed in the cache's own time unit.
        appCache.put(cacheKey, SerializationUtils.toJsonString(Lists.newArrayList(orgQFilterSet)), 120);

        return new QFilter(qfilterPropKey, "in", orgQFilterSet);
    }

    private String getDimValueCacheKey(List<DimValue> dimValues) {
        StringBuilder sb = new StringBuilder();
        for (DimValue val : dimValues) {
            sb.append("DimValue{").append("dimVal=").append(val.getDimVal()).append(",structProjectId=")
                    .append(val.getStructProjectId()).append(",containsSub=").append(val.isContainsSub())
                    .append(",adminContainsSub=").append(val.isAdminContainsSub()).append("};");
        }
        return sb.toString();
    }

    /**
     * Requires a non-empty structure-project map. Every structure in it must pass isStructHasAll,
     * so a single structure without full coverage means the full filter is built.
     */
    private boolean hasAllOrgPerm(Map<Long, Long> structProjectMap, Map<Long, Long> structRootMap,
                                  List<DimValue> dimValues) {
        if (CollectionUtils.isEmpty(structProjectMap)) {
            return false;
        }

        for (Map.Entry<Long, Long> entry : structProjectMap.entrySet()) {
            Long structId = entry.getKey();
            Long dependId = entry.getValue();
            Long rootOrgId = structRootMap.get(structId);
            if (!isStructHasAll(structId, dependId, rootOrgId, dimValues)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: structure 10 with root 100 and dependId 0 is fully covered by a value with dimVal
     * "100", structProjectId 10 and containsSub true. If dependId were 5, adminContainsSub must
     * also be true.
     */
    private boolean isStructHasAll(Long structId, Long dependId, Long rootOrgId, List<DimValue> dimValues) {
        // A missing or zero root cannot count as full coverage.
        if (rootOrgId == null || Objects.equals(rootOrgId, 0L)) {
            return false;
        }
        for (DimValue dimValue : dimValues) {
            // Values with an empty dimVal are skipped before parsing; any other dimVal must parse
            // as a long.
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            if (!Objects.equals(structId, dimValue.getStructProjectId())) {
                continue;
            }
            if (dependId != null && !Objects.equals(dependId, 0L)) {
                if (Objects.equals(Long.parseLong(dimValue.getDimVal()), rootOrgId)
                        && dimValue.isContainsSub() && dimValue.isAdminContainsSub()) {
                    return true;
                }
            } else if (Objects.equals(Long.parseLong(dimValue.getDimVal()), rootOrgId)
                    && dimValue.isContainsSub()) {
                return true;
            }
        }
        return false;
    }
}
