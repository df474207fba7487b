/*
 * Turns a role's dimension values into the organisations its management scope covers for one
 * structure project. buildAdminOrgInfo keeps only values tied to dimStructProject and splits them
 * by a sub-level flag. The flag is the plain contains-sub one for the administrative structure and
 * the admin contains-sub one for any other. The two id sets are each resolved through the shared
 * CalcPermCommonService against the dependent structure and date range, and the lists are joined.
 * The class is a lazily built singleton.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 计算管理范围服务
 */
public class CalcPermAdminStructService {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile CalcPermAdminStructService calcPermAdminStructService = null;

    /**
     * 获取实例
     * 
     * @return instance
     */
    public static CalcPermAdminStructService getInstance() {
        if (calcPermAdminStructService == null) {
            synchronized (CalcPermAdminStructService.class) {
                if (calcPermAdminStructService == null){
                    calcPermAdminStructService = new CalcPermAdminStructService();
                }
            }
        }
        return calcPermAdminStructService;
    }

    /**
     * 构造管理范围数据
     * 
     * @param dimValues
     *            维度列表
     * @param dimStructProject
     *            维度结构id
     * @param dependStructProject
     *            依赖结构id
     * @param effStartDate
     *            生效开始时间
     * @param effEndDate
     *            生效截止时间
     * @return 构造管理范围权限信息
     */
    public List<OrgInfo> buildAdminOrgInfo(List<DimValue> dimValues, Long dimStructProject, Long dependStructProject, Date effStartDate,
        Date effEndDate) {
        // 未指定维度结构时不计算管理范围
        if (dimStructProject == null || dimStructProject == 0) {
            // A null result, rather than an empty list, marks that no structure was given; a
            // structure that matches nothing still yields an empty list.
            return null;
        }
        // 计算维度的值
        Set<Long> containsSub;
        Set<Long> notContainsSub;
        // A null structure id on a value is read as 0 and so never matches, since dimStructProject
        // is non-zero here. Each dimVal must parse as a long or the stream throws
        // NumberFormatException.
        if (PermissionConstants.ADMIN_STRUCT_PROJECT.longValue() == dimStructProject) {
            // 行政组织结构按包含下级标识拆分
            containsSub = dimValues.stream()
                .filter(el -> el.isContainsSub() && ((el.getStructProjectId() == null)
                    ? 0 : el.getStructProjectId()) == dimStructProject)
                .map(dimValue -> Long.parseLong(dimValue.getDimVal()))
                .collect(Collectors.toSet());
            notContainsSub =
                dimValues.stream()
                    .filter(
                        el -> !el.isContainsSub() && ((el.getStructProjectId() == null)
                            ? 0 : el.getStructProjectId()) == dimStructProject)
                    .map(dimValue -> Long.parseLong(dimValue.getDimVal()))
                    .collect(Collectors.toSet());
        } else {
            // 其他结构按管理范围包含下级标识拆分
            containsSub = dimValues.stream()
                .filter(el -> el.isAdminContainsSub() && ((el.getStructProjectId() == null)
                    ? 0 : el.getStructProjectId()) == dimStructProject)
                .map(dimValue -> Long.parseLong(dimValue.getDimVal()))
                .collect(Collectors.toSet());
            notContainsSub =
                dimValues.stream()
                    .filter(
                        el -> !el.isAdminContainsSub() && ((el.getStructProjectId() == null)
                            ? 0 : el.getStructProjectId()) == dimStructProject)
                    .map(dimValue -> Long.parseLong(dimValue.getDimVal()))
                    .collect(Collectors.toSet());
        }

        // 查询组织列表（包含下级与不包含下级）
        List<OrgInfo> containSubList =
            CalcPermCommonService.getInstance().getOrgTeamList(containsSub, true, dependStructProject, effStartDate, effEndDate);
        // Both calls pass the same dependent structure and dates; only the sub-level flag differs.
        List<OrgInfo> notContainSubList =
            CalcPermCommonService.getInstance().getOrgTeamList(notContainsSub, false, dependStructProject, effStartDate, effEndDate);
        // getOrgTeamList returns a new list on each path, so appending is allowed; contains-sub
        // organisations come first.
        containSubList.addAll(notContainSubList);
        return containSubList;
    }

}
