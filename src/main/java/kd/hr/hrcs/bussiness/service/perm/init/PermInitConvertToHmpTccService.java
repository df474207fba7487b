/*
 * Converts one permission-initialisation record into user permission data, acting as a participant
 * in a try/confirm/cancel distributed transaction. Try first reserves one relation id for each
 * distinct user, file-org and role combination, then builds and saves the relation rows and four
 * kinds of child rows: role rows, custom-dimension groups, data rules and field permissions. Each
 * child row reaches its relation through that shared id map. Confirm marks the record's dealstatus
 * as "1" and clears the permission cache, and Try returns early for a record already in that
 * state. Cancel finds the relation rows tagged with the record id and deletes the child rows
 * before the relations themselves.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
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
 * Each hook casts its param to PermInitTccParam and works only on the PermInitRecord it carries,
 * so any other param type fails with a ClassCastException.
 */
public class PermInitConvertToHmpTccService extends TCCAdapterService {

    private final static Log LOGGER = LogFactory.getLog(PermInitConvertToHmpTccService.class);
    /**
     * Reads dealstatus in Try and number in the log builder, and confirm writes dealstatus back
     * through SaveServiceHelper.
     */
    private final static HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * Perm files are only read, to resolve the permfile reference of each relation row from a user
     * and org pair.
     */
    private final static HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    /**
     * One helper per written entity; cancel deletes the same entities by name through
     * DeleteServiceHelper.
     */
    private final static HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private final static HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    private final static HRBaseServiceHelper USER_ROLE_DIMGRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");
    private final static HRBaseServiceHelper USER_DATARULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");
    private final static HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");

    @SuppressWarnings("unchecked")
    @Override
    public void Try(Object param) throws Exception {
        // The record's model lists and id maps drive every builder below; none of them re-reads
        // the record from the database.
        PermInitTccParam tccParam = (PermInitTccParam)param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to hmp Try start,recordId:{}", initRecord.getId());

        // Only dealstatus is loaded, to decide whether this record was already confirmed.
        DynamicObject recordDyna = PERM_INIT_RECORD_HELPER.queryOriginalOne("dealstatus",
            new QFilter("id", QCP.equals, initRecord.getId()));
        // Confirm writes "1", so a Try that runs again after confirm saves nothing and cannot
        // duplicate rows.
        if (HRStringUtils.equals(recordDyna.getString("dealstatus"), "1")) {
            LOGGER.error("perminitrecord id:{},dealstatus is 1.return.", initRecord.getId());
            return;
        }

        // 系统用户权限角色 -> 转换成Map<user_org_role String,hrcs_userrolerelat Long>
        Map<String, Long> userRoleRelatIdMap = buildUserRoleRelatIdMap(initRecord);
        // 构建数据集合
        DynamicObjectCollection userRoleRelatColl = buildUserRoleRelatDynaColl(initRecord, userRoleRelatIdMap);
        // 保存数据
        USER_ROLE_RELAT_HELPER.save(userRoleRelatColl);
        // The relation rows above and every child builder take ids from the same
        // userRoleRelatIdMap, so child rows carry the right relation id without re-reading saved
        // relations.
        DynamicObjectCollection userRoleDynaColl =
            buildUserRoleDynaColl(initRecord, userRoleRelatIdMap);
        USER_ROLE_HELPER.save(userRoleDynaColl);
        DynamicObjectCollection userDimGroupDynaColl =
            buildUserDimGroupDynaColl(initRecord, userRoleRelatIdMap);
        USER_ROLE_DIMGRP_HELPER.save(userDimGroupDynaColl);
        // The data-rule and field builders return the values of a grouping map, so they are turned
        // into arrays for saving.
        Collection<DynamicObject> userDataRuleDynaColl = buildUserDataRuleDynaColl(initRecord, userRoleRelatIdMap);
        USER_DATARULE_HELPER.save(userDataRuleDynaColl.toArray(new DynamicObject[] {}));
        Collection<DynamicObject> userFieldDynaColl = buildUserFieldDynaColl(initRecord, userRoleRelatIdMap);
        USER_FIELD_HELPER.save(userFieldDynaColl.toArray(new DynamicObject[] {}));

        LOGGER.info("ConvertPermInitRecord to hmp Try end,recordId:{}", initRecord.getId());
    }

    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        PermInitTccParam tccParam = (PermInitTccParam)param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to hmp confirm start,recordId:{}", initRecord.getId());
        // An empty object carrying only the id and the new status is passed to update, rather than
        // a loaded copy of the record.
        DynamicObject dynamicObject = PERM_INIT_RECORD_HELPER.generateEmptyDynamicObject();
        dynamicObject.set("id", initRecord.getId());
        dynamicObject.set("dealstatus", "1");
        // Once this status is stored, a later Try on the same record returns at its status check.
        SaveServiceHelper.update(dynamicObject);
        // 清除缓存
        HRPermCacheMgr.clearAllCache();
        LOGGER.info("ConvertPermInitRecord to hmp confirm end,recordId:{}", initRecord.getId());
        // No value is handed on to the transaction framework.
        return null;
    }

    /**
     * Writes one hbss_logview entry that records the record's status change from the staged label
     * to the done label, tied to the current user and time. Every exception is caught and logged,
     * so a logging failure never reaches the caller.
     */
    private void batchInsertLog(PermInitRecord initRecord) {
        try {
            LOGGER.info("ConvertPermInitRecord batchInsertLog,recordId:{}", initRecord.getId());
            HRBaseServiceHelper logview = new HRBaseServiceHelper("hbss_logview");
            DynamicObject dyn = logview.generateEmptyDynamicObject();
            dyn.set("user", RequestContext.get().getCurrUserId());
            dyn.set("bizapp", "15NPDX/GJFOO");
            dyn.set("bizobj", "hrcs_perminitrecord");
            dyn.set("optime", new Date());
            dyn.set("modifybillid", initRecord.getId());
            // A second query fetches the record number, which fills both modifybillno and the "c"
            // key of the change content.
            DynamicObject recordDyna = PERM_INIT_RECORD_HELPER.queryOriginalOne("number",
                    new QFilter("id", QCP.equals, initRecord.getId()));
            String number = recordDyna.getString("number");
            dyn.set("modifybillno", number);
            // The change content becomes JSON of the form {"k": record id, "c": number,
            // "dealstatus": {"c": field label, "o": old label, "n": new label}}.
            HashMap<String, Object> entityModifyInfoMap = Maps.newHashMapWithExpectedSize(16);
            entityModifyInfoMap.put("k", initRecord.getId());
            entityModifyInfoMap.put("c", number);
            HashMap<String, Object> fieldModifyInfoMap = Maps.newHashMapWithExpectedSize(16);
            // Labels are loaded through ResManager by resource key, so they follow the user's
            // language, with the Chinese text as the default.
            fieldModifyInfoMap.put("c", ResManager.loadKDString("状态", "PermInitConvertToHmpTccService_0",
                    "hrmp-hrcs-business", new Object[0]));
            fieldModifyInfoMap.put("o", ResManager.loadKDString("暂存", "PermInitConvertToHmpTccService_1",
                    "hrmp-hrcs-business", new Object[0]));
            fieldModifyInfoMap.put("n", ResManager.loadKDString("完成", "PermInitConvertToHmpTccService_2",
                    "hrmp-hrcs-business", new Object[0]));
            entityModifyInfoMap.put("dealstatus", fieldModifyInfoMap);
            dyn.set("modifyContent", JSONObject.toJSONString(entityModifyInfoMap));
            logview.saveOne(dyn);
        } catch (Exception ex) {
            // The exception is only logged and never rethrown.
            LOGGER.error(ex);
        }
    }

    @Override
    public void cancel(Object param) throws Exception {
        PermInitTccParam tccParam = (PermInitTccParam)param;
        PermInitRecord initRecord = tccParam.getInitRecord();
        LOGGER.info("ConvertPermInitRecord to hmp cancel start,recordId:{}", initRecord.getId());
        // Unlike Try, cancel does not check dealstatus, so it deletes whatever rows are tagged
        // with this record id.
        Long recordId = initRecord.getId();

        // 取消删除
        // 取出userrolerelat列表
        DynamicObjectCollection relatColl =
            USER_ROLE_RELAT_HELPER.queryOriginalCollection("id",
                new QFilter[] {new QFilter("initrecord", QCP.equals, recordId)});
        // The relation ids are collected before any delete, because the relation rows are removed
        // last and every child delete filters on these ids. The link field is named differently
        // per entity: userrolerealt on roles and fields, userrolerelat on dimension groups, and
        // userrolerelate on data rules. These match the names the builders set.
        List<Long> relatIds = relatColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toList());
        // 删除角色明细
        DeleteServiceHelper.delete("hrcs_userrole", new QFilter("userrolerealt", QCP.in, relatIds).toArray());
        // 删除自定义维度数据
        DeleteServiceHelper.delete("hrcs_userroledimgrp", new QFilter("userrolerelat", QCP.in, relatIds).toArray());
        // 删除用户行规则
        DeleteServiceHelper.delete("hrcs_userdatarule", new QFilter("userrolerelate", QCP.in, relatIds).toArray());
        // 删除用户字段权限
        DeleteServiceHelper.delete("hrcs_userfield", new QFilter("userrolerealt", QCP.in, relatIds).toArray());
        // 删除角色关系
        DeleteServiceHelper.delete("hrcs_userrolerelat", new QFilter("initrecord", QCP.equals, recordId).toArray());
        // The record's dealstatus is left as it is.
        LOGGER.info("ConvertPermInitRecord to hmp cancel end,recordId:{}", initRecord.getId());
    }

    /**
     * 构建user_org_role key与hrcs_userrolerelat id的Map
     */
    private Map<String, Long> buildUserRoleRelatIdMap(PermInitRecord initRecord) {
        // 构建数据集合
        List<ImportUserDimModel> userDimModelList = initRecord.getUserDimModelList();

        // 用户角色关系ID map，userId+orgId+roleId -> id
        Map<String, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userDimModelList.size());
        // Duplicate user, file-org and role triples collapse onto one key, so the map holds one
        // entry per distinct relation. The 0L is only a placeholder until real ids are assigned.
        for (ImportUserDimModel userDimModel : userDimModelList) {
            String key = PermInitServiceHelper.joinToKey(userDimModel.getUserId(), userDimModel.getFileOrgId(),
                userDimModel.getRoleId());
            userRoleRelatIdMap.put(key, 0L);
        }
        // The number of ids reserved equals the number of distinct keys. For example, three models
        // where two share user 1, org 2 and role 3 produce two keys and two ids.
        long[] relatIds = ORM.create().genLongIds("hrcs_userrolerelat", userRoleRelatIdMap.size());
        int userRoleRelatIdx = 0;
        // Replacing the value of an existing key is not a structural change to the HashMap, so it
        // is allowed during this iteration. Ids are handed out in the map's iteration order.
        for (Entry<String, Long> entry : userRoleRelatIdMap.entrySet()) {
            userRoleRelatIdMap.put(entry.getKey(), relatIds[userRoleRelatIdx]);
            userRoleRelatIdx++;
        }
        return userRoleRelatIdMap;
    }

    /**
     * 构建用户角色关系动态实体Collection
     */
    private DynamicObjectCollection buildUserRoleRelatDynaColl(PermInitRecord initRecord,
        Map<String, Long> userRoleRelatIdMap) {
        // 构建数据集合
        List<ImportUserDimModel> userDimModelList = initRecord.getUserDimModelList();
        // Perm files are loaded in one query for all users in the record and then matched in
        // memory.
        Set<Long> userIds = userDimModelList.stream().map(userDimModel -> userDimModel.getUserId())
            .collect(Collectors.toSet());

        // Only id, user and org are used below, so permfileenable has no effect on the match.
        DynamicObject[] permFileDynaArr =
            PERM_FILE_HELPER.queryOriginalArray("id,user.id,org.id,permfileenable",
                new QFilter[] {new QFilter("user.id", QCP.in, userIds)});
        // A user and org pair that has several perm files keeps the last id returned by the query.
        Map<String, Long> permFileIdMap = Maps.newHashMapWithExpectedSize(permFileDynaArr.length);
        for (DynamicObject permFileDyna : permFileDynaArr) {
            String key =
                PermInitServiceHelper.joinToKey(permFileDyna.getLong("user.id"), permFileDyna.getLong("org.id"));
            permFileIdMap.put(key, permFileDyna.getLong("id"));
        }

        // The global validate-time setting decides whether the validity window is copied at all.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        DynamicObjectCollection userRoleRelatColl = new DynamicObjectCollection();
        // id去重集合，去掉user_org_role重复的情况
        Set<String> relatTrimRepeatSet = Sets.newHashSetWithExpectedSize(userDimModelList.size());

        // Only the first model for each user, file-org and role triple becomes a relation row.
        // Later duplicates, even with a different customenable or validity, are skipped.
        for (ImportUserDimModel userDimModel : userDimModelList) {
            String trimRepeatKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(),
                userDimModel.getFileOrgId(), userDimModel.getRoleId());
            if (relatTrimRepeatSet.contains(trimRepeatKey)) {
                continue;
            }
            relatTrimRepeatSet.add(trimRepeatKey);
            DynamicObject userRoleRelatDyna = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();

            // 设置 user_org_role key与hrcs_userrolerelat id
            String permFileKey =
                PermInitServiceHelper.joinToKey(userDimModel.getUserId(), userDimModel.getFileOrgId());
            // The id is looked up with the perm-file key joined to the role, so the lookup relies
            // on this giving the same key as the three-part join used in buildUserRoleRelatIdMap.
            String relatIdKey = PermInitServiceHelper.joinToKey(permFileKey, userDimModel.getRoleId());

            userRoleRelatDyna.set("id", userRoleRelatIdMap.get(relatIdKey));
            Long permFileId = permFileIdMap.get(permFileKey);
            // A user and org without a perm file aborts Try with a KDBizException before anything
            // is saved.
            if (permFileId == null) {
                throw new KDBizException("permFileKey[" + permFileKey + "] not exist perm file.");
            }
            userRoleRelatDyna.set("permfile", permFileId);
            userRoleRelatDyna.set("user", userDimModel.getUserId());
            userRoleRelatDyna.set("role", userDimModel.getRoleId());
            // customenable is stored in its string form, while the builders branch on the Boolean
            // getCustomEnable.
            userRoleRelatDyna.set("customenable", userDimModel.getCustomEnableStr());
            userRoleRelatDyna.set("sourcetype", "init");
            userRoleRelatDyna.set("initrecord", initRecord.getId());

            // When the setting is off, validstart and validend are left unset.
            if (enableValidateTime) {
                userRoleRelatDyna.set("validstart", userDimModel.getValidStart());
                userRoleRelatDyna.set("validend", userDimModel.getValidEnd());
            }

            // Creator and modifier fields come from the shared helper, unlike data rules, which
            // use setDataRuleOperatorAndDate.
            PermInitServiceHelper.setOperatorAndDate(userRoleRelatDyna);

            userRoleRelatColl.add(userRoleRelatDyna);
        }
        return userRoleRelatColl;
    }

    /**
     * 构建用户角色动态实体Collection
     */
    private DynamicObjectCollection buildUserRoleDynaColl(PermInitRecord initRecord,
        Map<String, Long> userRoleRelatIdMap) {
        // 系统用户权限方案ID map
        Map<String, String> sysUserRoleIdMap = initRecord.getSysUserRoleIdMap();
        // hmp用户角色ID map，key与系统用户权限方案ID map相同
        Map<String, Long> hmpUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMap.size());
        // One role id is reserved for each entry in sysUserRoleIdMap, and the new id is stored
        // under the same key. This lets genUserRoleDyna find both the new id and the matching
        // userrolepf with a single key.
        long[] hmpUserRoleIds = ORM.create().genLongIds("hrcs_userrole", sysUserRoleIdMap.size());
        int sysUserRoleIdx = 0;
        // Ids are assigned in map iteration order, one per key.
        for (Entry<String, String> entry : sysUserRoleIdMap.entrySet()) {
            hmpUserRoleIdMap.put(entry.getKey(), hmpUserRoleIds[sysUserRoleIdx]);
            sysUserRoleIdx++;
        }

        DynamicObjectCollection userRoleDynaColl = new DynamicObjectCollection();
        // 系统用户权限模型
        List<ImportUserDimModel> userDimModelList = initRecord.getUserDimModelList();
        // id去重集合，去掉user_org_role_bucafunc重复的情况
        Set<String> trimRepeatSet = Sets.newHashSetWithExpectedSize(userDimModelList.size());
        // 角色维度组织范围
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = initRecord.getRoleOrgRangeMap();
        // Duplicates are removed per user, file-org, role and buca function, so two models that
        // differ only in buca function both produce rows.
        for (ImportUserDimModel userDimModel : userDimModelList) {
            String trimRepeatKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(),
                userDimModel.getFileOrgId(), userDimModel.getRoleId(), userDimModel.getBucaFuncId());
            if (trimRepeatSet.contains(trimRepeatKey)) {
                continue;
            }
            trimRepeatSet.add(trimRepeatKey);
            // 权限模型的维度-》账表-》组织与hmp中勾选范围有关联
            if (userDimModel.getCustomEnable()) {
                // 勾选式的，根据权限模型中的组织范围，都使用这个功能id
                for (Long orgId : userDimModel.getOrgRangeList()) {
                    // For a custom-enabled model, one role row is created per org in the model's
                    // own org range. All of them use the model's buca function and the record-wide
                    // includeSub flag.
                    DynamicObject userRoleDyna = genUserRoleDyna(userDimModel, userDimModel.getBucaFuncId(), orgId,
                        initRecord.getIncludeSub(), userRoleRelatIdMap, hmpUserRoleIdMap, sysUserRoleIdMap);
                    userRoleDynaColl.add(userRoleDyna);
                }
            } else {
                // 角色维度中，根据组织范围的功能id,组织与是否包含下级
                List<OrgRangeBean> orgRangeBeans = roleOrgRangeMap.get(userDimModel.getRoleId());
                // Otherwise the org range comes from the role definition. Only entries whose buca
                // function equals the model's create rows, and each keeps its own includeSub.
                for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                    // Objects.equals also treats two null buca function ids as a match.
                    if (Objects.equals(orgRangeBean.getBucaFuncId(), userDimModel.getBucaFuncId())) {
                        DynamicObject userRoleDyna =
                            genUserRoleDyna(userDimModel, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId(),
                                orgRangeBean.getIncludeSub(), userRoleRelatIdMap, hmpUserRoleIdMap, sysUserRoleIdMap);
                        userRoleDynaColl.add(userRoleDyna);
                    }
                }
            }
        }
        return userRoleDynaColl;
    }

    /**
     * 构建单个用户角色动态实体
     */
    private DynamicObject genUserRoleDyna(ImportUserDimModel userDimModel, Long bucaFuncId, Long orgId,
        Boolean includeSub, Map<String, Long> userRoleRelatIdMap, Map<String, Long> hmpUserRoleIdMap,
        Map<String, String> sysUserRoleIdMap) {
        // Builds one role row for a user, file-org, role, buca function and org combination, and
        // links it to the relation row of its user, file-org and role triple.
        DynamicObject userRoleDyna = USER_ROLE_HELPER.generateEmptyDynamicObject();
        // The id lookup key and the userrolepf lookup key are built from the same parts,
        // including the file org, and a key absent from a map sets null.
        String idMapKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(), userDimModel.getFileOrgId(),
            userDimModel.getRoleId(), bucaFuncId, orgId);
        // 设置hmpUserRoleIdMap key、id
        userRoleDyna.set("id", hmpUserRoleIdMap.get(idMapKey));
        // 设置组织+是否包含下级
        userRoleDyna.set("org", orgId);
        // includeSub is the record-wide flag on the custom-enabled path and the org range entry's
        // own flag on the other path.
        userRoleDyna.set("includesuborg", includeSub);
        // 设置用户角色关系
        String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(),
            userDimModel.getFileOrgId(), userDimModel.getRoleId());
        // The relation key leaves out the buca function and org, so all role rows of one triple
        // share a relation row.
        Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
        userRoleDyna.set("userrolerealt", relatId);
        // 设置用户权限方案
        String sysUserRoleIdKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(), userDimModel.getFileOrgId(),
            userDimModel.getRoleId(), bucaFuncId, orgId);
        // The system role id is stored as a string.
        String sysUserRoleId = sysUserRoleIdMap.get(sysUserRoleIdKey);
        userRoleDyna.set("userrolepf", sysUserRoleId);
        // 设置账表
        userRoleDyna.set("bucafunc", bucaFuncId);
        return userRoleDyna;
    }

    /**
     * Sets creator and modifier to the current user and stamps both dates with one Date object, so
     * the created and modified times are identical. Used only for data-rule headers.
     */
    private void setDataRuleOperatorAndDate(DynamicObject dyna) {
        // 设置创建人、创建时间、修改人、修改时间
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        dyna.set("createrfield", userId);
        dyna.set("createdatefield", now);
        dyna.set("modifierfield", userId);
        dyna.set("modifydatefield", now);
    }

    private DynamicObjectCollection buildUserDimGroupDynaColl(PermInitRecord initRecord,
        Map<String, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userDimGroupDynaColl = new DynamicObjectCollection();

        // 构建数据集合
        List<ImportUserDimModel> userDimModelList = initRecord.getUserDimModelList();
        // Ids are reserved for every model, but only custom-enabled ones consume one, so some
        // reserved ids may stay unused.
        long[] userDimGroupIds = ORM.create().genLongIds("hrcs_userroledimgrp", userDimModelList.size());
        int userDimGroupIdx = 0;

        Map<Long, Set<Long>> orgStructsMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> orgTeamDimIds = Sets.newHashSetWithExpectedSize(16);
        // Without includeSub, the org-team set stays empty, so the check below never matches and
        // every admincontainssub is false.
        if (initRecord.getIncludeSub()) {
            // 查询所有组织团队维度
            orgTeamDimIds = queryAllOrgTeamDim();
            orgStructsMap = collectOrgStructs(userDimModelList, orgTeamDimIds);
        }

        // Unlike relations and roles, dimension groups are not deduplicated. Each custom-enabled
        // model gets its own group, even when it repeats another's triple.
        for (ImportUserDimModel userDimModel : userDimModelList) {
            if (!userDimModel.getCustomEnable()) {
                continue;
            }
            DynamicObject userDimGroupDyna = USER_ROLE_DIMGRP_HELPER.generateEmptyDynamicObject();
            // Consuming the index only for custom-enabled models keeps it below the reserved array
            // length.
            userDimGroupDyna.set("id", userDimGroupIds[userDimGroupIdx]);
            userDimGroupIdx++;
            // 设置用户角色关系
            String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userDimModel.getUserId(),
                userDimModel.getFileOrgId(), userDimModel.getRoleId());
            Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
            userDimGroupDyna.set("userrolerelat", relatId);
            // 设置账表
            userDimGroupDyna.set("bucafunc", userDimModel.getBucaFuncId());
            // 设置创建人、创建时间、修改人、修改时间
            PermInitServiceHelper.setOperatorAndDate(userDimGroupDyna);

            // 维度信息实体
            DynamicObjectCollection userDimValEntryColl =
                USER_ROLE_DIMGRP_HELPER.generateEmptyEntryCollection(userDimGroupDyna, "entry");
            // Each dimension value of the model becomes one entry row under the group's "entry"
            // collection.
            for (DimValueBean dimValueBean : userDimModel.getDimValues()) {
                DynamicObject userDimValEntryDyna =
                    USER_ROLE_DIMGRP_HELPER.generateEmptyEntryDynamicObject("entry");
                userDimValEntryDyna.set("dimension", dimValueBean.getDimId());
                userDimValEntryDyna.set("dimval", dimValueBean.getDimVal());
                userDimValEntryDyna.set("isall", dimValueBean.isAll());
                // containssub always mirrors the record-wide flag, while admincontainssub is
                // decided separately below.
                userDimValEntryDyna.set("containssub", initRecord.getIncludeSub());
                userDimValEntryDyna.set("otclassify", dimValueBean.getOtClassifyId());

                if (initRecord.getIncludeSub() && orgTeamDimIds.contains(dimValueBean.getDimId())) {
                    // Values of org-team dimensions must be numeric org ids, or parseLong throws
                    // and Try fails.
                    Long orgId = Long.parseLong(dimValueBean.getDimVal());
                    Set<Long> structIds = orgStructsMap.get(orgId);
                    // admincontainssub is true only when the org has current structures and the
                    // entry's structure project is not one of them. Example: org 100 with current
                    // structures {7} gives false for project 7 and true for project 9. An org with
                    // no current structure gives false.
                    if (structIds == null || structIds.contains(dimValueBean.getStructProjectId())) {
                        LOGGER.info(
                                "PermInitConvertToHmpTccService.buildUserDimGroupDynaColl orgId:{},structId:{},org structIds:{},admincontainssub set to false",
                                orgId, dimValueBean.getStructProjectId(), structIds);
                        userDimValEntryDyna.set("admincontainssub", false);
                    } else {
                        LOGGER.info(
                                "PermInitConvertToHmpTccService.buildUserDimGroupDynaColl orgId:{},structId:{},org structIds:{},,admincontainssub set to true",
                                orgId, dimValueBean.getStructProjectId(), structIds);
                        userDimValEntryDyna.set("admincontainssub", true);
                    }
                } else {
                    userDimValEntryDyna.set("admincontainssub", false);
                }

                // The structure project is copied whether or not it took part in the decision
                // above.
                userDimValEntryDyna.set("structproject", dimValueBean.getStructProjectId());
                userDimValEntryColl.add(userDimValEntryDyna);
            }
            // The filled entry collection is set back on the group before the group is added.
            userDimGroupDyna.set("entry", userDimValEntryColl);
            userDimGroupDynaColl.add(userDimGroupDyna);
        }
        return userDimGroupDynaColl;
    }

    private Set<Long> queryAllOrgTeamDim() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObjectCollection dynaColl =
            helper.queryOriginalCollection("id", new QFilter[] {new QFilter("datasource", QCP.equals, "orgteam")});
        Set<Long> orgTeamDimIds =
            dynaColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
        return orgTeamDimIds;
    }

    /**
     * 将维度中的组织与其当前版本的结构方案整理成Map
     */
    private Map<Long, Set<Long>> collectOrgStructs(List<ImportUserDimModel> userDimModelList,
        Set<Long> orgTeamDimIds) {
        // Org ids are gathered from the org-team values of every model, including ones that are
        // not custom-enabled and are never turned into groups.
        Set<Long> dimOrgIds = Sets.newHashSetWithExpectedSize(16);
        for (ImportUserDimModel userDimModel : userDimModelList) {
            for (DimValueBean dimValueBean : userDimModel.getDimValues()) {
                if (orgTeamDimIds.contains(dimValueBean.getDimId())) {
                    dimOrgIds.add(Long.parseLong(dimValueBean.getDimVal()));
                }
            }
        }

        Map<Long, Set<Long>> orgStructsMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Only current-version structure rows are read, so the result lists each org's current
        // structure projects.
        DynamicObjectCollection orgStructDynaColl = helper.queryOriginalCollection(
            "orgteam.id,structproject.id", new QFilter[] {new QFilter("orgteam.id", QCP.in, dimOrgIds),
                new QFilter("iscurrentversion", QCP.equals, "1")});
        // Structure ids are grouped per org. An org with no current row is absent from the map,
        // and the caller reads that as null.
        for (DynamicObject dyna : orgStructDynaColl) {
            Long orgId = dyna.getLong("orgteam.id");
            Set<Long> structIds = orgStructsMap.get(orgId);
            if (Objects.isNull(structIds)) {
                structIds = Sets.newHashSetWithExpectedSize(16);
                orgStructsMap.put(orgId, structIds);
            }
            structIds.add(dyna.getLong("structproject.id"));
        }

        return orgStructsMap;
    }

    private Collection<DynamicObject> buildUserDataRuleDynaColl(PermInitRecord initRecord,
        Map<String, Long> userRoleRelatIdMap) {
        // 构建数据集合
        List<ImportUserDataRuleModel> userDataRuleModelList = initRecord.getUserDataRuleModelList();
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = initRecord.getUserBdDataRuleModelList();
        // The reserved id count is the total of both model lists, an upper bound, because models
        // sharing a key reuse one header and one id.
        long[] userDataRuleIds = ORM.create().genLongIds("hrcs_userdatarule",
            userDataRuleModelList.size() + userBdDataRuleModelList.size());
        int userDataRuleIdx = 0;

        Map<String, DynamicObject> userDataRuleDynaMap =
            Maps.newHashMapWithExpectedSize(userDataRuleModelList.size());
        // Headers are grouped by user, file-org, role, app and entity, so several rule models for
        // the same entity fold into one header.
        for (ImportUserDataRuleModel userDataRuleModel : userDataRuleModelList) {
            String dataRuleDynaKey = PermInitServiceHelper.joinToKey(userDataRuleModel.getUserId(),
                userDataRuleModel.getFileOrgId(), userDataRuleModel.getRoleId(), userDataRuleModel.getAppId(),
                userDataRuleModel.getEntityNumber());
            // The header is created and given its relation link on first sight of a key. Later
            // models with that key only add entries.
            DynamicObject userDataRuleDyna = userDataRuleDynaMap.get(dataRuleDynaKey);
            if (userDataRuleDyna == null) {
                userDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();

                // The index advances once per new header, so it never passes the reserved length.
                userDataRuleDyna.set("id", userDataRuleIds[userDataRuleIdx]);
                userDataRuleIdx++;

                // 设置用户角色关系
                String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userDataRuleModel.getUserId(),
                    userDataRuleModel.getFileOrgId(), userDataRuleModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                userDataRuleDyna.set("userrolerelate", relatId);
                userDataRuleDyna.set("app", userDataRuleModel.getAppId());
                userDataRuleDyna.set("entitytype", userDataRuleModel.getEntityNumber());
                setDataRuleOperatorAndDate(userDataRuleDyna);

                userDataRuleDynaMap.put(dataRuleDynaKey, userDataRuleDyna);
            }

            DynamicObjectCollection userDataRuleEntryColl =
                userDataRuleDyna.getDynamicObjectCollection("dataruleentry");
            // One dataruleentry row is added per perm item, all pointing at this model's rule.
            // Example: two models for one key with items [a, b] and [c] give one header with three
            // entries.
            for (String permItemId : userDataRuleModel.getPermItemList()) {
                DynamicObject userDataRuleEntryDyna =
                    USER_DATARULE_HELPER.generateEmptyEntryDynamicObject("dataruleentry");
                userDataRuleEntryDyna.set("permitem", permItemId);
                userDataRuleEntryDyna.set("datarule", userDataRuleModel.getDataRuleId());
                userDataRuleEntryColl.add(userDataRuleEntryDyna);
            }
            // The grown entry collection is set back on the header after each model.
            userDataRuleDyna.set("dataruleentry", userDataRuleEntryColl);
        }

        // Base-data rule models share the same key map, so they join a header created by the loop
        // above when user, file-org, role, app and entity match.
        for (ImportUserBdDataRuleModel userBdDataRuleModel : userBdDataRuleModelList) {
            String dataRuleDynaKey = PermInitServiceHelper.joinToKey(userBdDataRuleModel.getUserId(),
                userBdDataRuleModel.getFileOrgId(), userBdDataRuleModel.getRoleId(), userBdDataRuleModel.getAppId(),
                userBdDataRuleModel.getEntityNumber());
            // A key seen only in base-data rules creates its own header, taking the next reserved
            // id.
            DynamicObject userDataRuleDyna = userDataRuleDynaMap.get(dataRuleDynaKey);
            if (userDataRuleDyna == null) {
                userDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();

                userDataRuleDyna.set("id", userDataRuleIds[userDataRuleIdx]);
                userDataRuleIdx++;

                // 设置用户角色关系
                String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userBdDataRuleModel.getUserId(),
                    userBdDataRuleModel.getFileOrgId(), userBdDataRuleModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                userDataRuleDyna.set("userrolerelate", relatId);
                userDataRuleDyna.set("app", userBdDataRuleModel.getAppId());
                userDataRuleDyna.set("entitytype", userBdDataRuleModel.getEntityNumber());
                setDataRuleOperatorAndDate(userDataRuleDyna);

                userDataRuleDynaMap.put(dataRuleDynaKey, userDataRuleDyna);
            }

            // Each base-data rule model adds exactly one bddataruleentry row, holding the property
            // key, its entity number and the rule.
            DynamicObjectCollection userBdDataRuleEntryColl =
                userDataRuleDyna.getDynamicObjectCollection("bddataruleentry");
            DynamicObject userBdDataRuleEntryDyna =
                USER_DATARULE_HELPER.generateEmptyEntryDynamicObject("bddataruleentry");
            userBdDataRuleEntryDyna.set("propkey", userBdDataRuleModel.getPropKey());
            userBdDataRuleEntryDyna.set("propentnum", userBdDataRuleModel.getPropEntNum());
            userBdDataRuleEntryDyna.set("bddatarule", userBdDataRuleModel.getDataRuleId());
            userBdDataRuleEntryColl.add(userBdDataRuleEntryDyna);
            userDataRuleDyna.set("bddataruleentry", userBdDataRuleEntryColl);
        }

        // The map values are returned, so the order of headers follows the HashMap rather than the
        // input lists.
        return userDataRuleDynaMap.values();
    }

    private Collection<DynamicObject> buildUserFieldDynaColl(PermInitRecord initRecord,
        Map<String, Long> userRoleRelatIdMap) {
        // 构建数据集合
        List<ImportUserFieldModel> userFieldModelList = initRecord.getUserFieldModelList();
        // One id is reserved per field model, while headers are created only per distinct user,
        // file-org, role, app and entity key.
        long[] userFieldIds = ORM.create().genLongIds("hrcs_userfield", userFieldModelList.size());
        int userFieldIdx = 0;

        Map<String, DynamicObject> userFileDynaMap = Maps.newHashMapWithExpectedSize(userFieldModelList.size());
        // Field models sharing that key fold into one header with one entry per model.
        for (ImportUserFieldModel userFieldModel : userFieldModelList) {
            String userFieldDynaKey = PermInitServiceHelper.joinToKey(userFieldModel.getUserId(),
                userFieldModel.getFileOrgId(), userFieldModel.getRoleId(), userFieldModel.getAppId(),
                userFieldModel.getEntityNumber());
            DynamicObject userFieldDyna = userFileDynaMap.get(userFieldDynaKey);
            if (userFieldDyna == null) {
                userFieldDyna = USER_FIELD_HELPER.generateEmptyDynamicObject();

                userFieldDyna.set("id", userFieldIds[userFieldIdx]);
                userFieldIdx++;

                // 设置用户角色关系
                String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userFieldModel.getUserId(),
                    userFieldModel.getFileOrgId(), userFieldModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                userFieldDyna.set("userrolerealt", relatId);
                userFieldDyna.set("app", userFieldModel.getAppId());
                userFieldDyna.set("entitytype", userFieldModel.getEntityNumber());
                PermInitServiceHelper.setOperatorAndDate(userFieldDyna);

                userFileDynaMap.put(userFieldDynaKey, userFieldDyna);
            }

            // Each model adds one entryentity row for its property key.
            DynamicObjectCollection userFieldEntryColl = userFieldDyna.getDynamicObjectCollection("entryentity");
            DynamicObject userFieldEntryDyna = USER_FIELD_HELPER.generateEmptyEntryDynamicObject("entryentity");
            userFieldEntryDyna.set("fieldname", userFieldModel.getPropKey());
            // The model stores permissions as can-read and can-write, while the entity stores
            // bans, so both flags are inverted. A readable but not writable field gives isbanread
            // false and isbanwrite true.
            userFieldEntryDyna.set("isbanread", !userFieldModel.isCanRead());
            userFieldEntryDyna.set("isbanwrite", !userFieldModel.isCanWrite());
            userFieldEntryColl.add(userFieldEntryDyna);
            userFieldDyna.set("entryentity", userFieldEntryColl);
        }

        // Headers are returned as map values, in HashMap order.
        return userFileDynaMap.values();
    }

}
