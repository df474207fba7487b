/*
 * Computes the org team history ids that one non-admin business relation grants, and collects
 * which relations in a relation-to-depend map are non-admin. calcStructOrg takes the relation's
 * tree from noAdminStructProjectOrgInfo. Dimension values flagged containsSub grant their org plus
 * every descendant found by long number prefix. The other values of that relation grant exactly
 * the orgs that dimOrgMapWithHis lists for them. The class holds only its lazily created
 * singleton.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 计算非行政管理视图的业务关系业务组织服务类
 *
 */
public class CalcPermNoAdminStructService {

    private static volatile CalcPermNoAdminStructService calcPermNoAdminStructService;

    public static CalcPermNoAdminStructService getInstance() {
        if (null == calcPermNoAdminStructService) {
            synchronized (CalcPermNoAdminStructService.class) {
                if (null == calcPermNoAdminStructService) {
                    calcPermNoAdminStructService = new CalcPermNoAdminStructService();
                }
            }
        }
        return calcPermNoAdminStructService;
    }

    // 获取指定业务关系下的组织id集合
    public Set<Long> calcStructOrg(Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo, List<DimValue> dimValues, Long structId, Map<String, List<OrgInfo>> dimOrgMapWithHis) {

        // Returns null rather than an empty set when the tree map or structId is missing.
        if (null == noAdminStructProjectOrgInfo || null == structId) {
            return null;
        }
        // 当前视图下的所有组织信息
        List<OrgInfo> orgInfoList = noAdminStructProjectOrgInfo.get(structId);

        // A dimVal that is not a decimal long makes Long.parseLong throw NumberFormatException,
        // and a null relation counts as 0 in the filter.
        Set<Long> containsSub = dimValues.stream().filter(el -> el.isContainsSub() && (el.getStructProjectId() == null ? 0L : el.getStructProjectId()) == structId.longValue())
                .map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        // 返回结果
        Set<Long> allOrgId = new HashSet<>(16);

        // 数据权限 - 将orgTeamHisId填充进来
        if (CollectionUtils.isNotEmpty(containsSub)) {
            for (Long orgId : containsSub) {
                // The parsed id is turned back into a string for the lookup, so a value of "007"
                // is looked up as "7".
                List<OrgInfo> dimOrgInfos = dimOrgMapWithHis.get(String.valueOf(orgId));
                if (CollectionUtils.isEmpty(dimOrgInfos)) {
                    continue;
                }

                // 维度的业务关系与计算的是有可能不一致的
                List<OrgInfo> newDimOrgInfos = dimOrgInfos.stream().filter(info -> structId.longValue() == info.getStructProjectId()
                        .longValue()).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(newDimOrgInfos)) {
                    continue;
                }

                Set<String> longNumberSet = newDimOrgInfos.stream().map(orgInfo -> orgInfo.getLongNumber()).collect(Collectors.toSet());
                for (String dimLongNumber : longNumberSet) {
                    // Every tree org is scanned for each long number, so the cost grows with tree
                    // size times the number of distinct long numbers.
                    for (OrgInfo orgInfo : orgInfoList) {
                        String longNumber = orgInfo.getLongNumber();
                        // The dimension org itself and every org whose long number continues it
                        // after the "!" separator, that is all its descendants, are included.
                        if (longNumber != null && (longNumber.equals(dimLongNumber) || longNumber.startsWith(dimLongNumber + "!"))) {
                            allOrgId.add(orgInfo.getOrgTeamHisId());
                        }
                    }
                }
            }
        }

        // 将不包含下级的加进来
        for (DimValue dimValue : dimValues) {
            if (dimValue.isContainsSub()) {
                // 包含下级的上面已经处理过了
                continue;
            }
            Long structProjectId = dimValue.getStructProjectId();
            if (structProjectId == null || structProjectId.longValue() != structId.longValue()) {
                // 和当前业务关系不一致不处理
                continue;
            }

            String dimVal = dimValue.getDimVal();
            if (dimVal == null) {
                continue;
            }

            // Unlike the containsSub path, these orgs are neither filtered by relation nor checked
            // against the tree, and the raw dimVal is the lookup key.
            List<OrgInfo> dimOrgInfos = dimOrgMapWithHis.get(dimVal);
            if (CollectionUtils.isNotEmpty(dimOrgInfos)) {
                allOrgId.addAll(dimOrgInfos.stream().map(info -> info.getOrgTeamHisId()).collect(Collectors.toList()));
            }
        }

        return allOrgId;
    }

    /**
     * 收集非行政管理视图id.
     *
     * @param mapStructProjects 管理视图/依赖管理视图->org_struct_project
     * @return 去行政后的业务关系id集合
     */
    public Set<Long> getNoAdminStructProjectSet(Map<Long, Long> mapStructProjects) {
        // Returns null, not an empty set, for a null or empty map.
        if (mapStructProjects == null || mapStructProjects.isEmpty()) {
            return null;
        }

        // 收集非行政管理视图id
        Set<Long> noAdminStructProjectSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Long> entryStructProject : mapStructProjects.entrySet()) {
            Long structProject = entryStructProject.getKey();
            // A null or 0 key skips the whole entry, so its depend relation is not collected
            // either.
            if (structProject == null || structProject == 0) {
                continue;
            }
            if (PermissionConstants.ADMIN_STRUCT_PROJECT.longValue() != structProject.longValue()) {
                noAdminStructProjectSet.add(structProject);
            }

            Long dependStructProject = entryStructProject.getValue();
            // Depend relations follow the same rules as keys: not null, not 0 and not the admin
            // relation; the set removes duplicates.
            if (dependStructProject == null || dependStructProject == 0 || PermissionConstants.ADMIN_STRUCT_PROJECT.longValue() == dependStructProject.longValue()) {
                continue;
            }
            noAdminStructProjectSet.add(dependStructProject);
        }
        return noAdminStructProjectSet;
    }

}
