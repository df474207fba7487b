/*
 * Acts as the sys participant of the record conversion: Try writes perm_userrole rows from the
 * prepared PermInitRecord, confirm only logs, and cancel deletes rows by their pre-allocated ids.
 * Try stops early for a record already at dealstatus "1". Otherwise it handles only the first
 * dimension for each user, file org, role and bucafunc, then expands it into one row per business
 * unit. Row ids come from the map built before the transaction, which lets cancel remove them
 * without querying.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.PermInitTccParam;

public class PermInitConvertToSysTccService extends TCCAdapterService {

    private static final Log LOGGER = LogFactory.getLog(PermInitConvertToSysTccService.class);

    private static final HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");
    /**
     * Target entity for both the save in Try and the delete in cancel.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    @Override
    public void Try(Object param) throws Exception {
        PermInitTccParam tccParam = (PermInitTccParam) param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to sys Try start,recordId:{}", initRecord.getId());

        // 幂等防重：记录已处理时直接返回
        DynamicObject recordDyna = PERM_INIT_RECORD_HELPER.queryOriginalOne("dealstatus", new QFilter("id", "=", initRecord.getId()));
        // Status "1" is the only value that stops Try here; any other status proceeds, so a
        // repeated Try on a finished record saves nothing new.
        if (HRStringUtils.equals(recordDyna.getString("dealstatus"), "1")) {
            LOGGER.error("perminitrecord id:{},dealstatus is 1.return.", initRecord.getId());
            return;
        }

        List<ImportUserDimModel> userDimModelList = initRecord.getUserDimModelList();
        DynamicObjectCollection userRoleDynaColl = new DynamicObjectCollection();
        // 同一用户的不同分配维度可能会导入一模一样的分配记录
        Set<String> trimRepeatSet = Sets.newHashSetWithExpectedSize(userDimModelList.size());
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = initRecord.getRoleOrgRangeMap();
        Map<String, String> sysUserRoleIdMap = initRecord.getSysUserRoleIdMap();
        // Read once so every row of this batch follows the same validity-period setting.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        for (ImportUserDimModel userDimModel : userDimModelList) {
            // userid+fileorg+role+bucafunc 相同的分配维度只处理一次，防止生成多个userrole记录
            String trimRepeatKey = PermInitServiceHelper.joinToKey(
                    userDimModel.getUserId(),
                    userDimModel.getFileOrgId(),
                    userDimModel.getRoleId(),
                    userDimModel.getBucaFuncId());
            if (trimRepeatSet.contains(trimRepeatKey)) {
                continue;
            }
            trimRepeatSet.add(trimRepeatKey);
            // Custom rows take the record-level includeSub flag, whereas non-custom rows below
            // take each range bean's own containssub flag.
            if (userDimModel.getCustomEnable()) {
                // 自定义业务单元范围：有几个业务单元就生成几条用户角色
                for (Long orgId : userDimModel.getOrgRangeList()) {
                    DynamicObject userRoleDyna = genUserRoleDyna(userDimModel, userDimModel.getBucaFuncId(),
                            orgId, initRecord.getIncludeSub(), enableValidateTime, sysUserRoleIdMap);
                    userRoleDynaColl.add(userRoleDyna);
                }
            } else {
                // 非自定义业务单元范围：取角色业务单元范围
                List<OrgRangeBean> orgRangeBeans = roleOrgRangeMap.get(userDimModel.getRoleId());
                for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                    // 只取与分配维度业务功能相同的角色业务单元范围
                    if (Objects.equals(orgRangeBean.getBucaFuncId(), userDimModel.getBucaFuncId())) {
                        DynamicObject userRoleDyna = genUserRoleDyna(userDimModel, orgRangeBean.getBucaFuncId(),
                                orgRangeBean.getOrgId(), orgRangeBean.getIncludeSub(), enableValidateTime, sysUserRoleIdMap);
                        userRoleDynaColl.add(userRoleDyna);
                    }
                }
            }
        }
        // The save is skipped when no rows result, for example when no role range matches the
        // dimension's bucafunc.
        if (userRoleDynaColl.size() > 0) {
            SYS_USER_ROLE_HELPER.save(userRoleDynaColl);
        }

        LOGGER.info("ConvertPermInitRecord to sys Try end,recordId:{}", initRecord.getId());
    }

    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        PermInitTccParam tccParam = (PermInitTccParam) param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to sys confirm start,recordId:{}", initRecord.getId());

        return null;
    }

    @Override
    public void cancel(Object param) throws Exception {
        PermInitTccParam tccParam = (PermInitTccParam) param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to sys cancel start,recordId:{}", initRecord.getId());

        Map<String, String> sysUserRoleIdMap = initRecord.getSysUserRoleIdMap();
        Collection<String> ids = sysUserRoleIdMap.values();
        SYS_USER_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});

        LOGGER.info("ConvertPermInitRecord to sys cancel end,recordId:{}", initRecord.getId());
    }

    // 生成用户角色数据
    private DynamicObject genUserRoleDyna(ImportUserDimModel userDimModel, Long bucaFuncId, Long orgId,
                                          Boolean includeSub, boolean enableValidateTime,
                                          Map<String, String> sysUserRoleIdMap) {
        // 生成空的用户角色实体数据
        DynamicObject userRoleDyna = SYS_USER_ROLE_HELPER.generateEmptyDynamicObject();
        String idMapKey = PermInitServiceHelper.joinToKey(
                userDimModel.getUserId(),
                userDimModel.getFileOrgId(),
                userDimModel.getRoleId(),
                bucaFuncId,
                orgId);
        userRoleDyna.set("id", sysUserRoleIdMap.get(idMapKey));
        userRoleDyna.set("user", userDimModel.getUserId());
        userRoleDyna.set("role", userDimModel.getRoleId());
        userRoleDyna.set("org", orgId);
        userRoleDyna.set("includesuborg", includeSub);
        // Every row written by this service gets the same fixed source and dimtype values.
        userRoleDyna.set("source", "2");
        userRoleDyna.set("dimtype", "bos_org");
        // 开启权限有效期
        if (enableValidateTime) {
            userRoleDyna.set("starttime", userDimModel.getValidStart());
            userRoleDyna.set("endtime", userDimModel.getValidEnd());
        }

        return userRoleDyna;
    }

}
