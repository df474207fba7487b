/*
 * Assigns a role to a user, removes that assignment, and maps an entity's field keys to field
 * names. userAssignRole first validates the user, the permission file, the role, the validity
 * dates and, for custom data, whether the supplied functions, dimensions and organisations match
 * the role. Problems come back as a FAIL-coded response rather than an exception. It then saves
 * perm_userrole rows in one new transaction and the hrcs relation, user-role and dimension-group
 * records in a second. If the second save fails, it deletes the first batch again. deleteUserRole
 * uses the same two-transaction shape, and both methods clear HRPermCacheMgr's cache after they
 * succeed.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 用户分配角色
 **/
public class UserRoleService {

    /**
     * Shared logger; every caught exception in this class is logged at info level with only its
     * message.
     */
    private static final Log LOGGER = LogFactory.getLog(UserRoleService.class);

    /**
     * 分配/变更用户角色
     *
     * @param userId          用户ID
     * @param roleNumber      角色编码
     * @param validStart      有效开始时间 示例时间：2021-09-07 00:00:00
     * @param validEnd        有效结束时间 示例时间：2021-09-07 23:59:59
     * @param isCustomData    角色权限是否自定义
     * @param bucaPermData    角色自定义权限范围
     *                        key       bucaId
     *                        value     支持的Scope 和 组织架构
     * @param creatorId       创建人ID
     * @return 接口响应
     */
    public HrApiResponse userAssignRole(final Long userId, final String roleNumber, final Date validStart, final Date validEnd, final boolean isCustomData, final Map<Long, UserBucaPermDataParam> bucaPermData, final Long creatorId) {
        // Every return path in this class sets the success flag to true. Callers must read the
        // response code and error message to tell a failure from a success.
        final HrApiResponse apiResult = new HrApiResponse();
        // Validation problems are appended here instead of returning at once, so one response can
        // report several problems. Each localized text ends with a separator.
        final StringBuilder message = new StringBuilder();

        final HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        // The user is looked up by primary key, and only the forbidden flag is loaded.
        final DynamicObject userDy = userHelper.queryOriginalOne("isforbidden", userId);
        if (null == userDy) {
            message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business", new Object[0]));
        } else {
            final boolean isForbidden = userDy.getBoolean("isforbidden");
            if (isForbidden) {
                message.append(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色；", "UserRoleService_2", "hrmp-hrcs-business", new Object[0]));
            }
        }

        final HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Only a permission file flagged enabled counts. When several match, they are ordered by
        // createtime ascending and a single record is taken. Its id is later stored on the
        // hrcs_userrolerelat record.
        final DynamicObject permFile = permFileHelper.queryOriginalOne("id,permfileenable", new QFilter[] {new QFilter("user", "=", userId).and("permfileenable", "=", "1")}, "createtime asc");
        if (null == permFile) {
            message.append(ResManager.loadKDString("当前用户无可用的权限档案；", "UserRoleService_9", "hrmp-hrcs-business", new Object[0]));
        }

        String permRoleId = null;
        final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // The role is resolved by its number. Everything written later uses the role's id, never
        // its number.
        final DynamicObject permRoleDy = roleHelper.queryOriginalOne("id,enable", new QFilter("number", "=", roleNumber));
        if (null == permRoleDy) {
            message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business", new Object[0]));
        } else {
            final boolean enable = permRoleDy.getString("enable").equals("1");
            if (!enable) {
                message.append(ResManager.loadKDString("当前角色为禁用状态，不允许分配用户；", "UserRoleService_4", "hrmp-hrcs-business", new Object[0]));
            }
            // permRoleId stays null when the role is missing. That case always produces a message,
            // so the method returns before permRoleId is used in a query.
            permRoleId = permRoleDy.getString("id");

            final HRBaseServiceHelper hrcsRoleHelper = new HRBaseServiceHelper("hrcs_role");
            // The HR-side role shares its id with the perm_role record. Its property value decides
            // whether per-user custom data is allowed: only "1" allows it.
            final DynamicObject hrcsRoleDy = hrcsRoleHelper.queryOriginalOne("property", new QFilter("id", "=", permRoleId));
            if (null == hrcsRoleDy) {
                message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business", new Object[0]));
            } else {
                final boolean enableCustom = HRStringUtils.equals(hrcsRoleDy.getString("property"), "1");
                if (!enableCustom && isCustomData) {
                    message.append(ResManager.loadKDString("该角色不允许自定义；", "UserRoleService_5", "hrmp-hrcs-business", new Object[0]));
                }
            }
        }

        // Both dates are optional unless the permission parameter below makes them mandatory.
        // Later writes copy them only when both are present.
        final boolean startNotNull = null != validStart;
        final boolean endNotNull = null != validEnd;
        //权限参数控制是否强制校验有效期
        final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            if (!startNotNull) {
                message.append(ResManager.loadKDString("有效开始日期不能为空；", "UserRoleService_10", "hrmp-hrcs-business", new Object[0]));
            }
            if (!endNotNull) {
                message.append(ResManager.loadKDString("有效截止日期不能为空；", "UserRoleService_11", "hrmp-hrcs-business", new Object[0]));
            }
        }
        // The ordering check runs whenever both dates are given, whether or not the parameter
        // forces them.
        if (startNotNull && endNotNull) {
            if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
                message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business", new Object[0]));
            }
        }

        // This is the first early return, and it carries every basic problem at once. deleteCharAt
        // drops the separator after the final message.
        if (message.length() > 0) {
            apiResult.setSuccess(true);
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }

        final HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Builds a map from function id to the dimension ids configured on this role. For example,
        // rows (buca 5, dim 10) and (buca 5, dim 20) give {5: [10, 20]}.
        final DynamicObjectCollection roleDimColl = roleDimHelper.queryOriginalCollection("dimension.id,bucafunc.id", new QFilter[] {new QFilter("role", "=", permRoleId)});
        //key  Buca.id
        //value Dim.id
        final Map<Long, List<Long>> roleBuCaDimMap = new HashMap<>(16);
        for (DynamicObject roleDim : roleDimColl) {
            final long bucaId = roleDim.getLong("bucafunc.id");
            final long dimId = roleDim.getLong("dimension.id");
            roleBuCaDimMap.computeIfAbsent(bucaId, it -> Lists.newArrayListWithExpectedSize(10)).add(dimId);
        }

        final HRBaseServiceHelper roleBuFuncHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        // These are the function ids assigned to the role. They are used both to reject unknown
        // functions and to demand that every role function is supplied.
        final List<Long> roleBuIds = roleBuFuncHelper.queryOriginalCollection("hrbucafunc", new QFilter[] {new QFilter("role", "=", permRoleId)}).stream().map(it -> it.getLong("hrbucafunc")).collect(Collectors.toList());

        //角色维度不为空
        if (roleBuCaDimMap.size() > 0 && bucaPermData.size() <= 0) {
            apiResult.setSuccess(true);
            apiResult.setErrorMessage(ResManager.loadKDString("角色数据范围空，不能设置不允许自定义", "UserRoleService_13", "hrmp-hrcs-business", new Object[0]));
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }

        // orgCount sizes the id batch generated for the custom branch.
        int orgCount = 0;
        if (isCustomData) {
            //角色下不存在的职能
            final Set<Long> roleNoBuCaIds = new HashSet<>(bucaPermData.size());
            //角色职能下不存在的维度
            final Map<Long, Set<Long>> roleNoDimIds = new HashMap<>(bucaPermData.size());
            //不存在的组织
            final Map<Long, Set<Long>> roleNoOrgIds = new HashMap<>(bucaPermData.size());
            //自定义数据相对于角色职能维度缺少的维度
            final Map<Long, List<Long>> urLackDim = new HashMap<>(bucaPermData.size());
            // A single pass classifies each supplied function entry. The results go into the four
            // collections above, which are reported later in a fixed order.
            for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
                // The count covers every entry, including entries later rejected. For example, two
                // functions with 3 and 2 organisations give orgCount 5.
                orgCount += entry.getValue().getOrgInfos().size();
                final Long buCaId = entry.getKey();
                //角色维度ID校验
                final List<Long> dimIds = roleBuCaDimMap.getOrDefault(buCaId, Collections.emptyList());
                // A function not on the role is only recorded here. Its organisations and
                // dimensions are not checked, because this stage already fails the request.
                if (!roleBuIds.contains(buCaId)) {
                    // 角色不包含该职能
                    roleNoBuCaIds.add(buCaId);
                } else {
                    final Set<Long> filledDimIds = new HashSet<>(16);
                    final UserBucaPermDataParam userBucaPermDataParam = entry.getValue();
                    //校验组织ID是否存在
                    queryNotExistOrg(userBucaPermDataParam, roleNoOrgIds);
                    final List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
                    if (CollectionUtils.isNotEmpty(userDimGroupData)) {
                        // Dimension ids are collected as a union over all groups. A dimension
                        // counts as filled if any group covers it.
                        userDimGroupData.forEach(it -> filledDimIds.addAll(it.getDimValuesMap().keySet()));

                        // The role dimensions are copied so that the role map is not modified. For
                        // example, role dims [10, 20] and filled {20, 30} leave [10] as lacking
                        // and {30} as extra.
                        final List<Long> roleBuDimCopy = Lists.newArrayList(dimIds);
                        roleBuDimCopy.removeAll(filledDimIds);
                        filledDimIds.removeAll(dimIds);
                        //用户填写但角色职能下不存在的维度
                        if (CollectionUtils.isNotEmpty(filledDimIds)) {
                            roleNoDimIds.put(buCaId, filledDimIds);
                        }
                        //用户授权角色职能下缺少的维度
                        if (CollectionUtils.isNotEmpty(roleBuDimCopy)) {
                            urLackDim.put(buCaId, roleBuDimCopy);
                        }
                    } else {
                        // 有缺少维度
                        if (CollectionUtils.isNotEmpty(dimIds)) {
                            urLackDim.put(buCaId, dimIds);
                        }
                    }
                }
            }
            // 分支1  某些职能不在角色内
            if (CollectionUtils.isNotEmpty(roleNoBuCaIds)) {
                final String noBuStr = roleNoBuCaIds.stream().map(Object::toString).collect(Collectors.joining(","));
                message.append(ResManager.loadKDString("角色无以下职能:%s；", "UserRoleService_7", "hrmp-hrcs-business", new Object[] {noBuStr}));
            }
            // keySet is a live view of bucaPermData. The removal below therefore works on a copy
            // of the role ids, and the caller's map is left unchanged.
            final Set<Long> filledRoleBus = bucaPermData.keySet();
            final HashSet<Long> roleBuIdCopy = Sets.newHashSet(roleBuIds);
            roleBuIdCopy.removeAll(filledRoleBus);
            // 分支2 自定义数据需包含角色下的全部职能
            if (CollectionUtils.isNotEmpty(roleBuIdCopy)) {
                final String roleBuIdCopyStr = roleBuIdCopy.stream().map(Object::toString).collect(Collectors.joining(","));
                message.append(ResManager.loadKDString("用户角色缺少以下职能:%s；", "UserRoleService_14", "hrmp-hrcs-business", new Object[] {roleBuIdCopyStr}));
            }
            // Stage one returns on its own. Dimension and organisation problems are reported only
            // once the function sets match exactly.
            if (message.length() > 0) {
                apiResult.setSuccess(true);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
            // 分支3 自定义维度需都在角色职能下
            if (MapUtils.isNotEmpty(roleNoDimIds)) {
                for (Map.Entry<Long, Set<Long>> entry : roleNoDimIds.entrySet()) {
                    final Long buId = entry.getKey();
                    final String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    // The localized pattern is loaded without arguments and then filled by
                    // String.format: %1$s is the function id and %2$s is the comma-joined
                    // dimension ids.
                    message.append(String.format(ResManager.loadKDString("职能%1$s下无以下维度:%2$s；", "UserRoleService_8", "hrmp-hrcs-business", new Object[0]), buId, dimIdStr));
                }
            }

            // 分支 3-1  自定义维度不能少于角色职能下的维度
            if (MapUtils.isNotEmpty(urLackDim)) {
                for (Map.Entry<Long, List<Long>> entry : urLackDim.entrySet()) {
                    final Long buId = entry.getKey();
                    final String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(String.format(ResManager.loadKDString("职能%1$s下缺少以下维度:%2$s；", "UserRoleService_15", "hrmp-hrcs-business", new Object[0]), buId, dimIdStr));
                }
            }

            // Stage two, covering dimension mismatches, returns before organisation existence is
            // reported.
            if (message.length() > 0) {
                apiResult.setSuccess(true);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }

            // Stage three reports organisation ids that do not exist. The ids are grouped under
            // the bucaId carried inside each parameter object.
            if (MapUtils.isNotEmpty(roleNoOrgIds)) {
                for (Map.Entry<Long, Set<Long>> entry : roleNoOrgIds.entrySet()) {
                    final Long buId = entry.getKey();
                    final String orgIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(String.format(ResManager.loadKDString("职能%1$s的组织:%2$s不存在；", "UserRoleService_12", "hrmp-hrcs-business", new Object[0]), buId, orgIdStr));
                }
            }
            if (message.length() > 0) {
                apiResult.setSuccess(true);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
        }
        // Explicit null guard before permRoleDy is read below.
        if (null == permRoleDy) {
            apiResult.setSuccess(true);
            apiResult.setErrorMessage("role not exist");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }

        final String roleId = permRoleDy.getString("id");
        //查询角色授权列表
        final HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // These are the role's authorised organisations per function. Only the non-custom branch
        // turns them into user-role rows.
        final DynamicObjectCollection orgColl = roleBuHelper.queryOriginalCollection("org.id,containssub,hrbucafunc", new QFilter[] {new QFilter("role", "=", roleId)});
        //职能对应的用户角色数据，用于生成hrcs_userrole
        final Map<Long, List<DynamicObject>> buPermUserRoleMap = new HashMap<>(16);

        final HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");

        // This list holds the perm_userrole ids. If the hrcs save fails, these rows are deleted in
        // a compensating step.
        final List<String> permUserRoleIds = new ArrayList<>(10);
        final ORM orm = ORM.create();

        // The first new transaction covers only perm_userrole. It commits when the
        // try-with-resources block closes, unless a rollback was marked.
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObjectCollection permUserRoleColl = new DynamicObjectCollection();
                if (isCustomData) {
                    // All ids are generated in one batch and consumed through a single running
                    // index across every function. For example, with orgCount 5, functions with 3
                    // and 2 organisations take ids[0..2] and ids[3..4].
                    final String[] ids = orm.genStringIds("perm_userrole", orgCount);
                    int index = 0;
                    for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermData.entrySet()) {
                        final Long buCaId = permDataEntry.getKey();
                        final UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                        // The map goes from organisation id to a flag saying whether the grant
                        // includes sub-organisations.
                        final Map<Long, Boolean> orgInfos = permDataParam.getOrgInfos();

                        permUserRoleIds.addAll(Arrays.asList(ids));
                        //orgId:是否含下级
                        for (Map.Entry<Long, Boolean> orgEntry : orgInfos.entrySet()) {
                            final DynamicObject permUserRole = permUserRoleHelper.generateEmptyDynamicObject();
                            permUserRole.set("id", ids[index++]);
                            permUserRole.set("user", userId);
                            permUserRole.set("org", orgEntry.getKey());
                            permUserRole.set("role", roleId);
                            //是否含下级
                            permUserRole.set("includesuborg", orgEntry.getValue());
                            permUserRole.set("source", "2");
                            permUserRole.set("dimtype", "bos_org");
                            // Validity times are written only when both bounds exist. A single
                            // given bound is ignored.
                            if (startNotNull && endNotNull) {
                                permUserRole.set("starttime", validStart);
                                permUserRole.set("endtime", validEnd);
                            }
                            permUserRoleColl.add(permUserRole);
                            //bu功能
                            buPermUserRoleMap.computeIfAbsent(buCaId, key -> Lists.newArrayListWithExpectedSize(10)).add(permUserRole);

                        }
                    }
                } else {
                    // The non-custom branch copies the role's own organisation grants. It writes
                    // one perm_userrole row per hrcs_rolebu row, with one id per row.
                    final String[] ids = orm.genStringIds("perm_userrole", orgColl.size());
                    permUserRoleIds.addAll(Arrays.asList(ids));
                    int index = 0;
                    for (DynamicObject orgInfo : orgColl) {
                        final DynamicObject permUserRole = permUserRoleHelper.generateEmptyDynamicObject();
                        permUserRole.set("id", ids[index++]);
                        permUserRole.set("user", userId);
                        permUserRole.set("org", orgInfo.getLong("org.id"));
                        permUserRole.set("role", roleId);
                        permUserRole.set("includesuborg", orgInfo.getBoolean("containssub"));
                        permUserRole.set("source", "2");
                        permUserRole.set("dimtype", "bos_org");
                        if (startNotNull && endNotNull) {
                            permUserRole.set("starttime", validStart);
                            permUserRole.set("endtime", validEnd);
                        }
                        permUserRoleColl.add(permUserRole);
                        //bu功能
                        buPermUserRoleMap.computeIfAbsent(orgInfo.getLong("hrbucafunc"), key -> Lists.newArrayListWithExpectedSize(10)).add(permUserRole);
                    }
                }
                // All perm_userrole rows are saved in one batch. The hrcs_userrole rows reference
                // their ids, so this batch must be saved first.
                permUserRoleHelper.save(permUserRoleColl);

            } catch (Exception ex) {
                // Nothing else has been written yet, so marking rollback and returning leaves no
                // partial assignment.
                LOGGER.info("UserRoleService userAssignRole erorr: {}", ex.getMessage());
                txHandle.markRollback();
                apiResult.setSuccess(true);
                apiResult.setErrorMessage("save perm_userrole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
        }
        // A flag is used because the compensating delete has to run after the second transaction
        // block has closed.
        boolean saveHRCSRoleFailed = false;
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                //生成关联数据
                final long userRoleRelateId = orm.genLongId("hrcs_userrolerelat");
                final HRBaseServiceHelper userrolerelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                final DynamicObject userRoleRelate = userrolerelateHelper.generateEmptyDynamicObject();
                userRoleRelate.set("id", userRoleRelateId);
                // permFile cannot be null here, because a missing file stops the method in the
                // first validation return.
                userRoleRelate.set("permfile", permFile.getLong("id"));
                userRoleRelate.set("user", userId);
                userRoleRelate.set("role", roleId);
                // The stored flag records whether the user's data scope is custom ("1") or
                // inherited from the role ("0").
                userRoleRelate.set("customenable", isCustomData ? "1" : "0");
                if (startNotNull && endNotNull) {
                    userRoleRelate.set("validstart", validStart);
                    userRoleRelate.set("validend", validEnd);
                }
                final Date now = new Date();
                userRoleRelate.set("createtime", now);
                userRoleRelate.set("creator", creatorId);
                userRoleRelate.set("modifytime", now);
                userRoleRelate.set("modifier", creatorId);
                userrolerelateHelper.saveOne(userRoleRelate);

                final HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");

                final DynamicObjectCollection userRoleColl = new DynamicObjectCollection();

                // Each perm_userrole row gets exactly one hrcs_userrole row. It copies the
                // organisation and the sub-organisation flag, and links back through userrolepf to
                // that row's id.
                for (Map.Entry<Long, List<DynamicObject>> permUserRoleEntry : buPermUserRoleMap.entrySet()) {
                    final Long buCaId = permUserRoleEntry.getKey();
                    final List<DynamicObject> permUserRoles = permUserRoleEntry.getValue();
                    for (DynamicObject permUserRole : permUserRoles) {
                        final DynamicObject userRole = userRoleHelper.generateEmptyDynamicObject();
                        userRole.set("org", permUserRole.getLong("org"));
                        userRole.set("includesuborg", permUserRole.getBoolean("includesuborg"));
                        userRole.set("userrolerealt", userRoleRelateId);
                        userRole.set("userrolepf", permUserRole.getString("id"));
                        userRole.set("bucafunc", buCaId);
                        userRoleColl.add(userRole);
                    }

                }

                userRoleHelper.save(userRoleColl);

                // Dimension groups exist only for custom data. For inherited scope, the relation
                // and user-role rows are the whole HR-side record.
                if (isCustomData) {

                    // Dimension ids are gathered from every group of every function. This lets one
                    // query decide which dimensions are team-type. Null parameters and empty group
                    // lists are skipped.
                    final List<Long> dimIds = Lists.newArrayListWithExpectedSize(10);
                    for (UserBucaPermDataParam it : bucaPermData.values()) {
                        if (null == it) {
                            continue;
                        }
                        final List<DimGroupParam> userDimGroupData = it.getUserDimGroupData();
                        if (CollectionUtils.isEmpty(userDimGroupData)) {
                            continue;
                        }
                        userDimGroupData.forEach(dimGrpData -> dimIds.addAll(dimGrpData.getDimValuesMap().keySet()));
                    }
                    //查询维度具体信息
                    final HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
                    final DynamicObjectCollection dimColl = dimensionHelper.queryOriginalCollection("id,datasource", new QFilter[] {new QFilter("id", "in", dimIds)});
                    //true 是 团队 false 不是团队
                    final Map<Long, Boolean> dimTypeMap = dimColl.stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> HRStringUtils.equals(it.getString("datasource"), "orgteam")));
                    final HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");

                    final DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
                    // One hrcs_userroledimgrp record is created per supplied group. Each value of
                    // each dimension in the group becomes a row in its "entry" collection.
                    for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermData.entrySet()) {
                        final Long buCaId = permDataEntry.getKey();
                        final UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                        final List<DimGroupParam> userDimGroupData = permDataParam.getUserDimGroupData();
                        if (CollectionUtils.isEmpty(userDimGroupData)) {
                            continue;
                        }

                        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
                            final DynamicObject userRoleDimGrp = userRoleDimGrpHelper.generateEmptyDynamicObject();
                            userRoleDimGrp.set("userrolerelat", userRoleRelateId);
                            userRoleDimGrp.set("bucafunc", buCaId);
                            final DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                            final Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                            for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                                final Long dimId = dimValueEntry.getKey();
                                for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                                    final DynamicObject row = dimValueCollection.addNew();
                                    row.set("dimension", dimId);
                                    //团队维度记录行政组织是否含下级，非团队维度记录是否全部
                                    if (dimTypeMap.get(dimId)) {
                                        row.set("admincontainssub", dimValueParam.isAdminContainsSub());
                                    } else {
                                        row.set("isall", dimValueParam.isAll());
                                    }

                                    row.set("structproject", dimValueParam.getStructProject());
                                    // The structure project, sub-level flag and value are written
                                    // for every dimension type. Only the flag chosen above differs
                                    // between team and non-team dimensions.
                                    row.set("containssub", dimValueParam.isContainsSub());
                                    row.set("dimval", dimValueParam.getDimVal());
                                }
                            }
                            userRoleDimGrpColl.add(userRoleDimGrp);
                        }
                    }
                    userRoleDimGrpHelper.save(userRoleDimGrpColl);
                }

            } catch (Exception ex) {
                // Rolling back here discards the relation, user-role and group writes. The
                // perm_userrole rows were committed in the earlier transaction and are handled
                // below.
                saveHRCSRoleFailed = true;
                LOGGER.info("UserRoleService userAssignRole erorr: {}", ex.getMessage());
                txHandle.markRollback();
            }
        }

        if (saveHRCSRoleFailed) {
            // This compensating delete runs outside any transaction. It removes the perm_userrole
            // rows that the first transaction committed.
            permUserRoleHelper.delete(permUserRoleIds.toArray(new Object[0]));
            apiResult.setSuccess(true);
            apiResult.setErrorMessage("save hrcs_userrole failed");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        apiResult.setSuccess(true);
        apiResult.setErrorMessage("user assign role success");
        // Cached permission data is cleared only after both transactions succeed. Failed calls
        // leave the cache untouched.
        HRPermCacheMgr.clearAllCache();
        return apiResult;

    }

    /**
     * Computes which organisations supplied for one function are absent from bos_org. It checks
     * them all in a single "in" query and records the leftover ids under the parameter's own
     * bucaId. For example, if organisations {1, 2, 3} are supplied and only 1 and 3 exist, then
     * {2} is recorded. Nothing is added when all exist.
     */
    private void queryNotExistOrg(final UserBucaPermDataParam userBucaPermDataParam, final Map<Long, Set<Long>> roleNoOrgIds) {
        final Long buCaId = userBucaPermDataParam.getBucaId();
        final Set<Long> orgIds = Sets.newHashSet(userBucaPermDataParam.getOrgInfos().keySet());
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        final Set<Long> existIds = serviceHelper.queryOriginalCollection("id", new QFilter[] {new QFilter("id", "in", orgIds)}).stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        orgIds.removeAll(existIds);

        if (CollectionUtils.isNotEmpty(orgIds)) {
            roleNoOrgIds.put(buCaId, orgIds);
        }
    }

    /**
     * Removes a user's assignment of the role with the given number. It first deletes the
     * perm_userrole rows, then the HR-side relation and every record keyed by the relation ids.
     * The two steps run in separate new transactions, so a failure in the second step does not
     * restore the rows deleted by the first.
     */
    public HrApiResponse deleteUserRole(final long userId, final String roleNumber) {
        final HrApiResponse apiResult = new HrApiResponse();
        final StringBuilder message = new StringBuilder();

        final HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        // Only existence matters here. Unlike assignment, a forbidden user can still have roles
        // removed.
        final DynamicObject userDy = userHelper.queryOriginalOne("id", userId);
        if (null == userDy) {
            message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business", new Object[0]));
        }

        final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        final DynamicObject permRoleDy = roleHelper.queryOriginalOne("id", new QFilter("number", "=", roleNumber));
        if (null == permRoleDy) {
            message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business", new Object[0]));
        }

        // Both lookup problems are reported together. The trailing separator is dropped as in
        // userAssignRole.
        if (message.length() > 0) {
            apiResult.setSuccess(true);
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }

        if (null == permRoleDy) {
            apiResult.setSuccess(true);
            apiResult.setErrorMessage("role not exist");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        final String roleId = permRoleDy.getString("id");

        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                final HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
                // Deletes every perm_userrole row for this user and role, whatever its
                // organisation or source.
                permUserRoleHelper.deleteByFilter(new QFilter[] {new QFilter("user", "=", userId).and("role", "=", roleId)});
            } catch (Exception ex) {
                txHandle.markRollback();
                apiResult.setSuccess(true);
                apiResult.setErrorMessage("delete perm_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
                return apiResult;
            }
        }

        //删除 自定义数据
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                final HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                // A user can hold several relation records for the same role. All of them are
                // collected so that their dependent rows can be deleted by id.
                final DynamicObjectCollection userRoleRelates = userRoleRelateHelper.queryOriginalCollection("id", new QFilter[] {new QFilter("user", "=", userId).and("role", "=", roleId)});
                final List<Long> userRoleRelateIds = userRoleRelates.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
                // The relation rows are deleted before their children. The ids were already
                // collected in memory, so the later filters still work.
                userRoleRelateHelper.delete(userRoleRelateIds.toArray(new Long[0]));

                final HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
                // The user-role and dimension-group tables name their link field differently. The
                // filter on each table must use that table's own spelling.
                userRoleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIds)});

                final HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
                userRoleDimGrpHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelat", "in", userRoleRelateIds)});

                //如果配置了数据规则和字段权限一并删除
                final HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
                // Data rules and field permissions hang off the same relation ids, so they are
                // removed in the same transaction.
                userDataRuleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelate", "in", userRoleRelateIds)});

                final HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
                userFieldHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIds)});
            } catch (Exception ex) {
                txHandle.markRollback();
                apiResult.setSuccess(true);
                apiResult.setErrorMessage("delete hrcs_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
                return apiResult;
            }
        }

        apiResult.setSuccess(true);
        apiResult.setErrorMessage("delete user role success");
        // The cache is cleared only after both transactions finished without error.
        HRPermCacheMgr.clearAllCache();
        return apiResult;
    }

    /**
     * Returns an entity's field keys mapped to display names. A missing bos_entityobject record
     * gives an empty map. Dynamic form entities are read from the hrcs_dynaformctrl rows, and
     * other entities are parsed from their metadata through ChoiceFieldPageCustomQueryService.
     */
    public static Map<String, String> getEntityProps(String entityNumber) {
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // The entity record is looked up with its id equal to the given entity number, loading
        // only its model type.
        DynamicObject entityType = entityHelper.queryOriginalOne("modeltype", new QFilter("id","=",entityNumber));
        if(entityType == null){
            LOGGER.info("UserRoleService.getEntityProps : entity '{}' not exists",entityNumber);
            return new HashMap<>(0);
        }
        // EntityCtrlServiceHelper decides from the model type which of the two sources is used.
        boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);

        Map<String, String> propMap;
        if (isDynamicFormType) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",new QFilter[]{
                new QFilter("entitytype","=",entityNumber)
            });
            // A dynamic form with no control record yields an empty map, not null.
            if (entity == null) {
                return new HashMap<>(0);
            }
            DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
            // When a property key repeats, the merge function returns its first argument, which is
            // the existing value. The first row's name is therefore kept.
            propMap = collection.stream().collect(Collectors.toMap(it -> it.getString("propkey"), it -> it.getString("propname"), (newVal, oldVal)-> newVal));
        } else {
            ChoiceFieldPageCustomQueryService customQuery=new ChoiceFieldPageCustomQueryService();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            final List<String> noDBProps=new ArrayList<>(10);
            // Parses every property of the entity with the pass-through filter "1=1". Properties
            // without database storage are collected into noDBProps, which is not used afterwards.
            final List<Map<String,String>> propertyMapInEntity=customQuery.parsePropertySub(mainEntityType,null, new HashMap<>(1),"1=1",noDBProps);
            // 生成实体字段Map
            propMap = propertyMapInEntity.stream().
                    collect(Collectors.toMap(it -> it.get("field_id"), it ->it.get("field_name"), (newVal, oldVal)-> oldVal));
        }
        return propMap;
    }

}
