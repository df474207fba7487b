/*
 * Turns one imported permission-initialisation record into an in-memory model and hands it to a
 * distributed TCC transaction that writes it out. convertRecord loads the record by id and
 * requires its dealstatus to be "0". It then copies the record's four entry collections (user
 * dimensions, data rules, basedata data rules and field rules) into model lists. Next it resolves
 * the business-unit ranges of roles used by non-custom dimensions and pre-allocates a
 * perm_userrole id for each user/file org/role/bucafunc/org key. Both participants are tried in
 * order under one session; any exception rolls the session back and the method returns false.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.PermInitTccParam;

/**
 * 权限初始化 转换记录：导入数据 -> 系统数据
 */
public class PermInitConvertService {

    private static final Log LOGGER = LogFactory.getLog(PermInitConvertService.class);

    /**
     * Helper for the hrcs_perminitrecord entity; in this class it is used only to load the source
     * record with its entry collections.
     */
    private static final HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * 记录转换
     * @param recordId
     */
    public static boolean convertRecord(Long recordId) {
        LOGGER.info("ConvertPermInitRecord start,recordId:{}", recordId);
        // Loads the full record, including the entry collections the build methods read; an
        // unknown id returns false before any ids are allocated or any transaction starts.
        DynamicObject recordDyna = PERM_INIT_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
        if (recordDyna == null) {
            LOGGER.error("PermInitRecord not exist. recordId={}", recordId);
            return false;
        }
        // Only a record whose dealstatus is exactly "0" is converted, so a record already
        // processed or in another state is refused here rather than inside the transaction.
        if (!HRStringUtils.equals(recordDyna.getString("dealstatus"), "0")) {
            LOGGER.error("PermInitRecord dealstatus is not 0. recordId={}", recordId);
            return false;
        }

        // 组装PermInitRecord对象
        PermInitRecord initRecord = new PermInitRecord(recordId);
        // The record-level includeSub flag is applied later to every row built from a
        // custom-enabled dimension; non-custom rows use the flag of each role range bean instead.
        initRecord.setIncludeSub(recordDyna.getBoolean("includesub"));

        List<ImportUserDimModel> userDimModelList = buildUserDimModelList(recordDyna);
        initRecord.setUserDimModelList(userDimModelList);
        List<ImportUserDataRuleModel> userDataRuleModelList = buildUserDataRuleModelList(recordDyna);
        initRecord.setUserDataRuleModelList(userDataRuleModelList);
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = buildUserBdDataRuleModelList(recordDyna);
        initRecord.setUserBdDataRuleModelList(userBdDataRuleModelList);
        List<ImportUserFieldModel> userFieldModelList = buildUserFieldModelList(recordDyna);
        initRecord.setUserFieldModelList(userFieldModelList);
        // 如果自定义使能=0，从角色业务单元获取业务单元范围
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = buildRoleOrgMap(userDimModelList);
        initRecord.setRoleOrgRangeMap(roleOrgRangeMap);
        // 同一条分配维度拆分n条，有几个业务单元就拆分几条，为拆分后的每条分配维度声明id。映射使用key：用户、档案组织、角色、业务功能、业务单元
        Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userDimModelList, roleOrgRangeMap);
        initRecord.setSysUserRoleIdMap(sysUserRoleIdMap);

        // Each Try below registers one participant by service name under the hrmp cloud and hrcs
        // app; they run in the order written, the sys participant first, then the hmp one.
        TCCSession session = DtxFactory.createTCC("hrcs_perminit_recordconvert");
        try {
            String cloudId = "hrmp";
            String appId = "hrcs";
            PermInitTccParam permInitTccParam = new PermInitTccParam(initRecord);
            session.Try(cloudId, appId, "PermInitConvertToSysTccService", permInitTccParam, "convertToSys");
            session.Try(cloudId, appId, "PermInitConvertToHmpTccService", permInitTccParam, "convertToHmp");
        } catch (Exception ex) {
            // A failure in either Try rolls back the whole session so the participants' cancel
            // steps can undo their work, and the caller gets false.
            session.rollback();
            LOGGER.error("convertPermInitRecord error.", ex);
            return false;
        }
        // Reached only when both Try calls returned normally; an exception from commit itself is
        // not caught in this method.
        session.commit();

        LOGGER.info("ConvertPermInitRecord end,recordId:{}", recordId);
        return true;
    }

    /**
     * Maps each userdimentry row to one ImportUserDimModel, keeping row order; user, file org and
     * bucafunc ids are read as longs while the role id is kept as a string, and an empty
     * collection yields an empty list.
     */
    private static List<ImportUserDimModel> buildUserDimModelList(DynamicObject recordDyna) {
        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
        List<ImportUserDimModel> userDimModelList = Lists.newArrayListWithExpectedSize(userDimEntryColl.size());
        for (DynamicObject userDimEntry : userDimEntryColl) {
            ImportUserDimModel userDimModel = new ImportUserDimModel();
            userDimModel.setUserId(userDimEntry.getLong("dim_user.id"));
            userDimModel.setFileOrgId(userDimEntry.getLong("dim_fileorg.id"));
            userDimModel.setRoleId(userDimEntry.getString("dim_role.id"));
            userDimModel.setValidStart(userDimEntry.getDate("dim_validstart"));
            userDimModel.setValidEnd(userDimEntry.getDate("dim_validend"));
            userDimModel.setCustomEnable(userDimEntry.getBoolean("dim_customenable"));
            // 自定义业务单元 buca + org
            userDimModel.setBucaFuncId(userDimEntry.getLong("dim_bucafunc.id"));
            // Each dim_orgrange row holds an org id in fbasedataid_id; the list matters only for
            // custom-enabled dimensions, where one user role key and row is produced per org.
            DynamicObjectCollection orgRangeColl = userDimEntry.getDynamicObjectCollection("dim_orgrange");
            List<Long> orgRangeList = orgRangeColl.stream().map(dyna -> dyna.getLong("fbasedataid_id")).collect(Collectors.toList());
            userDimModel.setOrgRangeList(orgRangeList);
            // 分配维度值
            DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
            List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(dimValSubEntryColl.size());
            // One DimValueBean per value sub-entry, carrying dimension id, classify id, raw value
            // text, the is-all flag and struct project id in that constructor order.
            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                dimValues.add(new DimValueBean(dimValDyna.getLong("dim_dimension.id"),
                        dimValDyna.getLong("dim_otclassify.id"),
                        dimValDyna.getString("dim_dimval"),
                        dimValDyna.getBoolean("dim_isall"),
                        dimValDyna.getLong("dim_structproject.id")));
            }
            userDimModel.setDimValues(dimValues);
            userDimModelList.add(userDimModel);
        }
        return userDimModelList;
    }

    /**
     * Copies userdataruleentry rows one to one into ImportUserDataRuleModel, taking the entity
     * type by its number rather than its id.
     */
    private static List<ImportUserDataRuleModel> buildUserDataRuleModelList(DynamicObject recordDyna) {
        DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");
        List<ImportUserDataRuleModel> userDataRuleModelList = Lists.newArrayListWithExpectedSize(userDataRuleEntryColl.size());
        for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
            ImportUserDataRuleModel userDataRuleModel = new ImportUserDataRuleModel();
            userDataRuleModel.setUserId(userDataRuleEntry.getLong("dr_user.id"));
            userDataRuleModel.setFileOrgId(userDataRuleEntry.getLong("dr_fileorg.id"));
            userDataRuleModel.setRoleId(userDataRuleEntry.getString("dr_role.id"));
            userDataRuleModel.setAppId(userDataRuleEntry.getString("dr_app.id"));
            userDataRuleModel.setEntityNumber(userDataRuleEntry.getString("dr_entitytype.number"));
            userDataRuleModel.setDataRuleId(userDataRuleEntry.getLong("dr_datarule.id"));
            // 权限项
            DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
            // Permission items are collected as string ids from the fbasedataid_id column of each
            // selected row.
            List<String> permItemList = permItemColl.stream().map(dyna -> dyna.getString("fbasedataid_id")).collect(Collectors.toList());
            userDataRuleModel.setPermItemList(permItemList);
            userDataRuleModelList.add(userDataRuleModel);
        }
        return userDataRuleModelList;
    }

    /**
     * Copies userbdentry rows one to one, including the property key and property entity number
     * that identify which basedata field the rule applies to.
     */
    private static List<ImportUserBdDataRuleModel> buildUserBdDataRuleModelList(DynamicObject recordDyna) {
        DynamicObjectCollection userBdDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = Lists.newArrayListWithExpectedSize(userBdDataRuleEntryColl.size());
        for (DynamicObject userBdDataRuleEntry : userBdDataRuleEntryColl) {
            ImportUserBdDataRuleModel userBdDataRuleModel = new ImportUserBdDataRuleModel();
            userBdDataRuleModel.setUserId(userBdDataRuleEntry.getLong("bd_user.id"));
            userBdDataRuleModel.setFileOrgId(userBdDataRuleEntry.getLong("bd_fileorg.id"));
            userBdDataRuleModel.setRoleId(userBdDataRuleEntry.getString("bd_role.id"));
            userBdDataRuleModel.setAppId(userBdDataRuleEntry.getString("bd_app.id"));
            userBdDataRuleModel.setEntityNumber(userBdDataRuleEntry.getString("bd_entitytype.number"));
            userBdDataRuleModel.setPropKey(userBdDataRuleEntry.getString("bd_propkey"));
            userBdDataRuleModel.setPropEntNum(userBdDataRuleEntry.getString("bd_propentnum"));
            userBdDataRuleModel.setDataRuleId(userBdDataRuleEntry.getLong("bd_datarule.id"));
            userBdDataRuleModelList.add(userBdDataRuleModel);
        }
        return userBdDataRuleModelList;
    }

    /**
     * Copies userfieldentry rows one to one with their read and write flags for the named
     * property.
     */
    private static List<ImportUserFieldModel> buildUserFieldModelList(DynamicObject recordDyna) {
        DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");
        List<ImportUserFieldModel> userFieldModelList = Lists.newArrayListWithExpectedSize(userFieldEntryColl.size());
        for (DynamicObject userFieldEntry : userFieldEntryColl) {
            ImportUserFieldModel userFieldModel = new ImportUserFieldModel();
            userFieldModel.setUserId(userFieldEntry.getLong("field_user.id"));
            userFieldModel.setFileOrgId(userFieldEntry.getLong("field_fileorg.id"));
            userFieldModel.setRoleId(userFieldEntry.getString("field_role.id"));
            userFieldModel.setAppId(userFieldEntry.getString("field_app.id"));
            userFieldModel.setEntityNumber(userFieldEntry.getString("field_entitytype.number"));
            userFieldModel.setPropKey(userFieldEntry.getString("field_propkey"));
            userFieldModel.setCanRead(userFieldEntry.getBoolean("field_canread"));
            userFieldModel.setCanWrite(userFieldEntry.getBoolean("field_canwrite"));
            userFieldModelList.add(userFieldModel);
        }
        return userFieldModelList;
    }

    /**
     * Builds role id -> business-unit ranges for every role that appears on at least one
     * non-custom dimension, read from hrcs_rolebu. Each such role is given a list up front, even
     * with no hrcs_rolebu rows, so lookups for a non-custom role get a list rather than null.
     * Example: dimensions with roles A (custom), B (not custom), B (not custom) give the set {B};
     * rows (B, bucafunc 1, org 10) and (B, bucafunc 2, org 20) give B -> two beans.
     */
    private static Map<String, List<OrgRangeBean>> buildRoleOrgMap(List<ImportUserDimModel> userDimModelList) {
        // 取出非自定义业务单元的角色
        Set<String> keepSameRoles = Sets.newHashSetWithExpectedSize(16);
        for (ImportUserDimModel userDimModel : userDimModelList) {
            if (!userDimModel.getCustomEnable()) {
                keepSameRoles.add(userDimModel.getRoleId());
            }
        }
        // The query is limited to the collected roles, so each returned row's role already has a
        // seeded list when the row is added below, provided the role reads back as the same
        // string.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("hrbucafunc,role,org.id,containssub",
                new QFilter[]{new QFilter("role", "in", keepSameRoles)});

        Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(keepSameRoles.size());
        keepSameRoles.forEach(roleId -> {
            roleOrgRangeMap.put(roleId, Lists.newArrayListWithExpectedSize(16));
        });

        for (DynamicObject roleBuDyna : roleBuDynaArr) {
            String roleId = roleBuDyna.getString("role");
            OrgRangeBean orgRangeBean = new OrgRangeBean(roleBuDyna.getLong("hrbucafunc"),
                    roleBuDyna.getLong("org.id"),
                    roleBuDyna.getBoolean("containssub"));
            roleOrgRangeMap.get(roleId).add(orgRangeBean);
        }

        return roleOrgRangeMap;
    }

    /**
     * Collects one key per user role row that may be created, then requests that many
     * perm_userrole ids and pairs keys and ids by position. Custom-enabled dimensions contribute
     * one key per org in their own range, using the dimension's bucafunc. The others contribute
     * one key per range bean of their role, using the bean's bucafunc and org, whatever the
     * dimension's bucafunc is. Example: a non-custom dimension (user 1, file org 2, role B) with
     * B's beans (1,10) and (2,20) yields keys for (1,2,B,1,10) and (1,2,B,2,20) and two ids.
     */
    private static Map<String, String> buildSysUserRoleIdMap(List<ImportUserDimModel> userDimModelList,
                                                             Map<String, List<OrgRangeBean>> roleOrgRangeMap) {
        List<String> sysUserRoleIdMapKeys = Lists.newArrayListWithExpectedSize(16);
        for (ImportUserDimModel userDimModel : userDimModelList) {
            if (userDimModel.getCustomEnable()) {
                for (Long orgId : userDimModel.getOrgRangeList()) {
                    String key = PermInitServiceHelper.joinToKey(
                            userDimModel.getUserId(),
                            userDimModel.getFileOrgId(),
                            userDimModel.getRoleId(),
                            userDimModel.getBucaFuncId(),
                            orgId);
                    sysUserRoleIdMapKeys.add(key);
                }
            } else {
                List<OrgRangeBean> orgRangeBeans = roleOrgRangeMap.get(userDimModel.getRoleId());
                for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                    String key = PermInitServiceHelper.joinToKey(
                            userDimModel.getUserId(),
                            userDimModel.getFileOrgId(),
                            userDimModel.getRoleId(),
                            orgRangeBean.getBucaFuncId(),
                            orgRangeBean.getOrgId());
                    sysUserRoleIdMapKeys.add(key);
                }
            }
        }
        // When two dimensions produce the same five-part key, put keeps the id at the later
        // position, so the map can hold fewer entries than ids generated.
        Map<String, String> sysUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMapKeys.size());
        // One batched request for exactly as many ids as keys, so ids[idx] always lines up with
        // key idx.
        String[] ids = ORM.create().genStringIds("perm_userrole", sysUserRoleIdMapKeys.size());
        for (int idx = 0; idx < sysUserRoleIdMapKeys.size(); idx++) {
            sysUserRoleIdMap.put(sysUserRoleIdMapKeys.get(idx), ids[idx]);
        }
        return sysUserRoleIdMap;
    }

}
