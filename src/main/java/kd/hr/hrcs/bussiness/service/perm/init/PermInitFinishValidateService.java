/*
 * Validates a permission-initialisation record before it is finished, checking its four entry
 * sheets (user roles with dimension values, data rules, base-data filters and field permissions)
 * against role, user, permission-file, function-type, dimension and data-rule data queried through
 * PermInitServiceHelper. Each entry row gets an error message in its own errormsg field, or a
 * single space when it passes. The record is then saved so those messages persist. The user-role
 * sheet runs first and marks failed user/org/role keys in a shared map, which the other three
 * sheets read to reject rows whose user role failed.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化记录的完成校验
 */
public class PermInitFinishValidateService {

  private static final Log LOGGER = LogFactory.getLog(PermInitFinishValidateService.class);

  /**
   * Entity number of the initialisation record; the same helper built on it both loads the record
   * and saves it back.
   */
  private static final String HRCS_PERMINITRECORD = "hrcs_perminitrecord";

  /**
   * Resource project passed to every ResManager.loadKDString call, so each message key such as
   * PermInitFinishValidateService_7 is resolved within it.
   */
  private static final String SUBSYSTEM_BUSSINESS = "hrmp-hrcs-business";

  /**
   * Returns the per-sheet error counts in the fixed order user role, data rule, base-data filter,
   * field; callers read the array by that position.
   */
  public int[] clickFinishValidate(Long recordId) {
    // 1.加载初始化记录
    HRBaseServiceHelper permInitRecordHelper =
        new HRBaseServiceHelper(HRCS_PERMINITRECORD);
    // The record is loaded once and its entry collections are edited in place; every errormsg
    // value set below lands on these objects and is written back by saveOne at the end.
    DynamicObject recordDyna = permInitRecordHelper.loadSingle(recordId);

    // 用户角色、数据规则、基础数据过滤、字段权限
    DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
    DynamicObjectCollection userDataRuleEntryColl = recordDyna
        .getDynamicObjectCollection("userdataruleentry");
    DynamicObjectCollection userBdEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
    DynamicObjectCollection userFieldEntryColl = recordDyna
        .getDynamicObjectCollection("userfieldentry");

    // Role ids come only from the three dependent sheets because checkUserRoleSheet queries its
    // own role data; the role-to-function map built here feeds the app, entity and permission-item
    // checks of those sheets.
    Set<String> sheetRoleIds = collectRole(userDataRuleEntryColl, userBdEntryColl,
        userFieldEntryColl);

    Map<String, List<RoleFuncInfo>> roleFuncMap = PermInitServiceHelper
        .queryRoleFuncInfo(sheetRoleIds);

    // Data-rule ids from both the data-rule and base-data sheets go into one query, and the same
    // map serves both checks.
    Set<Long> dataRuleIds = collectDataRule(userDataRuleEntryColl, userBdEntryColl);
    Map<Long, DynamicObject> dataRuleMap = PermInitServiceHelper.queryDataRuleInfo(dataRuleIds);

    // Shared result map keyed by PermInitServiceHelper.joinToKey(user, file org, role); only the
    // user-role check writes to it, and only the value "fail", while the later sheets read it.
    Map<String, String> userRoleCheckResultMap = Maps.newHashMapWithExpectedSize(
        userDimEntryColl.size());

    // Must run before the other three checks, since they reject rows whose user role was marked
    // failed here; moving it later would leave the map empty when they read it.
    int userRoleErrorNum = checkUserRoleSheet(userDimEntryColl, userRoleCheckResultMap);

    int dateRuleErrorNum = checkDataRuleSheet(userDataRuleEntryColl, userRoleCheckResultMap,
        roleFuncMap, dataRuleMap);

    int bdDataRuleErrorNum = checkBdDataRuleSheet(userBdEntryColl, userRoleCheckResultMap,
        roleFuncMap, dataRuleMap);

    int fieldErrorNum = checkFieldSheet(userFieldEntryColl, userRoleCheckResultMap, roleFuncMap);

    LOGGER.info(
        "clickFinishValidate result userRoleErrorNum:{},dateRuleErrorNum:{},bdDataRuleErrorNum:{},fieldErrorNum:{}",
        userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum);

    // Persists the errormsg values set on every entry row of all four sheets.
    permInitRecordHelper.saveOne(recordDyna);

    return new int[]{userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum};
  }


  //---------------------------------用户角色校验--------------------------------------

  // 用户角色校验
  private int checkUserRoleSheet(DynamicObjectCollection userDimEntryColl,
      Map<String, String> userRoleCheckResultMap) {
    int errorNum = 0;

    // 查相关角色（需要查询“角色是否存在”、“已有职能类型”、“数据范围之前是否有设置”）
    Set<String> roleIds = userDimEntryColl.stream().map(dyna -> dyna.getString("dim_role.id"))
        .collect(Collectors.toSet());

    // 查用户（需要查“用户是否已禁用”）
    Set<Long> userIds = userDimEntryColl.stream().map(dyna -> dyna.getLong("dim_user.id"))
        .collect(Collectors.toSet());
    // All lookups for the sheet are batched before the loop, keyed by role id or user id, so the
    // loop itself only reads from maps.
    Map<String, DynamicObject> sysRoleMap = PermInitServiceHelper.querySysRoleInfo(roleIds);
    Map<Long, DynamicObject> sysUserMap = PermInitServiceHelper.querySysUserInfo(userIds);
    // 查关联权限档案是否存在及是否启用
    Map<String, DynamicObject> permFileMap = PermInitServiceHelper.queryPermFileInfo(userIds);

    // 若为true则需要校验是否填写了有效期
    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

    // 查询角色的【已有职能类型】
    Map<String, Set<Long>> roleBucaFuncMapFromRecord = collectRoleBucaFromRecord(userDimEntryColl);
    // Function types the role carries in the database; step 4 compares them with
    // roleBucaFuncMapFromRecord, which groups the function types the template lists for each role
    // across all users.
    Map<String, Set<Long>> roleBucaFuncMapFromDb =
        PermInitServiceHelper
            .queryRoleBucaFuncInfo(roleIds);
    // 用于模板页透出名称
    Map<Long, String> bucaFuncNameMap = PermInitServiceHelper.queryBucaFuncInfo();

    // 数据范围
    Map<String, List<Long>> roleBusMap = PermInitServiceHelper.queryRoleBus(roleIds);
    // Per-role HR settings; the "property" flag read in step 5 decides whether the role allows a
    // custom data range.
    Map<String, DynamicObject> hrRoleDynaMap = PermInitServiceHelper.queryHrRoleInfo(roleIds);

    // Keyed by joinToKey(roleId, bucaFuncId); gives the dimensions that must carry values when a
    // row uses a custom range in step 8.
    Map<String, Set<Long>> roleBucaDimMap = PermInitServiceHelper.queryRoleDimensionInfo(roleIds);
    // 用于模板页透出名称
    Map<Long, String> dimNameMap = PermInitServiceHelper.queryDimNameInfo();

    // Stages run in a fixed order and a failing stage usually ends the row with continue, so the
    // row shows only the messages of the first stage that fails.
    for (DynamicObject userRoleEntry : userDimEntryColl) {
      // Reset to a single space so a message left by an earlier run of this check does not survive
      // on a row that now passes.
      userRoleEntry.set("dim_errormsg", " ");
      // 提前获取常用字段
      Long userId = userRoleEntry.getLong("dim_user.id");
      Long fileOrgId = userRoleEntry.getLong("dim_fileorg.id");
      String roleId = userRoleEntry.getString("dim_role.id");
      Long bucaFuncId = userRoleEntry.getLong("dim_bucafunc.id");
      // The other sheets rebuild this same key from their own user, file org and role columns to
      // find this row's result.
      String checkResultKey =
          PermInitServiceHelper.joinToKey(userId, fileOrgId, roleId);

      // 存放错误信息的stringBuilder
      StringBuilder errorStrBuilder = new StringBuilder();
      // 1. 角色是否存在、是否已禁用
      DynamicObject sysRoleDyna = sysRoleMap.get(roleId);
      // Missing and disabled are exclusive branches; each message is followed by the localised
      // separator so several basic errors can be concatenated into one text.
      if (sysRoleDyna == null) {
        errorStrBuilder.append(ResManager.loadKDString(
            "该角色不存在，请检查数据", "PermInitFinishValidateService_7", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      } else if (!sysRoleDyna.getBoolean("enable")) {
        errorStrBuilder.append(ResManager.loadKDString(
            "该角色已禁用，不允许分配用户", "PermInitFinishValidateService_8", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 2. 用户是否已禁用
      if (sysUserMap.get(userId).getBoolean("isforbidden")) {
        errorStrBuilder.append(ResManager.loadKDString(
            "该用户已禁用，不允许分配角色", "PermInitFinishValidateService_9", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 3. 权限档案是否存在、是否启用
      DynamicObject fileDyna = permFileMap.get(
          PermInitServiceHelper.joinToKey(userId,
              userRoleEntry.getLong("dim_fileorg.id")));
      // The permission file is looked up by user together with the row's file org, so a user whose
      // file belongs only to another org still fails here.
      if (fileDyna == null) {
        errorStrBuilder.append(ResManager.loadKDString(
            "该用户没有HR管理组织的权限档案", "PermInitFinishValidateService_10", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      } else if (!fileDyna.getBoolean("permfileenable")) {
        errorStrBuilder.append(ResManager.loadKDString(
            "该用户所属的组织的权限档案已失效，不允许分配角色", "PermInitFinishValidateService_11",
            SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 若存在基础校验不通过的情况
      if (HRStringUtils.isNotEmpty(errorStrBuilder.toString())) {
        // Steps 1 to 3 are all evaluated before this point, so one row can list a role, a user and
        // a file problem together; any of them skips the remaining steps.
        userRoleEntry.set("dim_errormsg", errorStrBuilder.toString());
        userRoleCheckResultMap.put(checkResultKey, "fail");
        errorNum++;
        continue;
      }

      // 4. 当前角色是否需要该职能类型
      // 模板中角色职能类型列表
      Set<Long> roleBucaFuncListFromRecord = roleBucaFuncMapFromRecord.get(roleId);
      // 数据库中角色职能类型列表
      Set<Long> roleBucaFuncListFromDb = roleBucaFuncMapFromDb.get(roleId);
      // A role with no function types on either side becomes an empty set, so Sets.difference and
      // contains below need no null checks.
      roleBucaFuncListFromRecord = nullGuard(roleBucaFuncListFromRecord);
      roleBucaFuncListFromDb = nullGuard(roleBucaFuncListFromDb);

      StringBuilder emsgUIBUF = new StringBuilder();
      // 1. 模板中角色内，存在未分配的职能类型时
      // 数据库里还需要额外设置的职能类型列表
      Set<Long> roleBucaFuncListNoExist = Sets
          .difference(roleBucaFuncListFromDb, roleBucaFuncListFromRecord);

      // Function types the role has in the database that no template row for this role uses.
      // Example: database {1,2,3} and template rows for the role using {1,2} give {3}, whose name
      // goes into the message.
      if (CollectionUtils.isNotEmpty(roleBucaFuncListNoExist)) {
        List<String> bucaNames = roleBucaFuncListNoExist.stream().map(bucaId -> bucaFuncNameMap
            .get(bucaId)).collect(
            Collectors.toList());
        String roleBucaNameNoExist = String
            .join(
                ResManager.loadKDString("；",
                    "PermInitFinishValidateService_18", SUBSYSTEM_BUSSINESS),
                bucaNames);
        emsgUIBUF.append(ResManager
            .loadKDString("该角色缺少“%s”职能类型，请检查数据",
                "PermInitFinishValidateService_12", SUBSYSTEM_BUSSINESS,
                roleBucaNameNoExist));
      }
      // 2. 当前职能类型不存在于角色上，报错
      if (!roleBucaFuncListFromDb.contains(bucaFuncId)) {
        // Separate from the check above: the row's own function type must exist on the role in the
        // database, and both messages may end up in the same builder.
        emsgUIBUF.append(ResManager
            .loadKDString("该角色无”%s”职能类型，请检查数据",
                "PermInitFinishValidateService_13",
                SUBSYSTEM_BUSSINESS, bucaFuncNameMap.get(bucaFuncId)));
      }
      if (HRStringUtils.isNotEmpty(emsgUIBUF.toString())) {
        userRoleEntry.set("dim_errormsg", emsgUIBUF.toString());
        userRoleCheckResultMap.put(checkResultKey, "fail");
        errorNum++;
        continue;
      }
      // 5. 角色的数据范围*属性校验
      // 角色实体是否允许自定义范围
      DynamicObject hrRoleDyna = hrRoleDynaMap.get(roleId);
      // hrRoleDyna is dereferenced directly, so every role reaching this step needs an entry in
      // hrRoleDynaMap.
      boolean isAllowCustom = hrRoleDyna.getBoolean("property");
      // 当前用户角色是否勾选自定义
      boolean isCustom = userRoleEntry.getBoolean("dim_customenable");
      // A role that does not allow a custom range may not have a row that ticks custom.
      if (!isAllowCustom && isCustom) {
        emsgUIBUF.append(ResManager
            .loadKDString(
                "该角色的数据范围属性必须设置为【与角色范围一致】，请调整数据",
                "PermInitFinishValidateService_14",
                SUBSYSTEM_BUSSINESS));
      }
      // A role that allows custom but has no business range in roleBusMap must use custom.
      // Example: property true, roleBusMap empty for the role and dim_customenable false produce
      // message 19.
      if (isAllowCustom && CollectionUtils.isEmpty(roleBusMap.get(roleId)) && !isCustom) {
        emsgUIBUF.append(ResManager
            .loadKDString(
                "该角色的数据范围属性必须设置为【自定义范围】，请调整数据",
                "PermInitFinishValidateService_19",
                SUBSYSTEM_BUSSINESS));
      }
      if (HRStringUtils.isNotEmpty(emsgUIBUF.toString())) {
        userRoleEntry.set("dim_errormsg", emsgUIBUF.toString());
        userRoleCheckResultMap.put(checkResultKey, "fail");
        errorNum++;
        continue;
      }
      // 6. 数据范围-维度值
      // 数据范围校验，识别唯一维度
      Pair<Map<Long, List<String>>, Map<String, List<String>>> dimValPair = collectDimVals(
          userRoleEntry);
      // Left map: dimension id to all selected values. Right map: "dimensionId#structProjectId" to
      // the values of sub-rows that carry a structure project. Select-all sub-rows appear in
      // neither.
      Map<Long, List<String>> allDimValMap = dimValPair.getLeft();
      Map<String, List<String>> otDimtMap = dimValPair.getRight();
      // Passed empty to structDimInfo and only read afterwards in the structure-project loop, so
      // any triples it holds per dimension come from that call.
      Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(
          16);
      // 封装数据
      Map<Long, Map<String, Pair<String, String>>> dimValNameResult = PermInitServiceHelper
          .structDimInfo(
              allDimValMap, otDimtMap, oTDimValueMap);

      Set<Long> notExistValDims = Sets.newHashSetWithExpectedSize(16);
      List<Long> otDimIds = Lists.newArrayListWithExpectedSize(otDimtMap.size());
      // Takes the dimension id from each "dim#structProject" key, so these dimensions are skipped
      // in the plain check below and handled by the triple check instead.
      for (String otDimId : otDimtMap.keySet()) {
        otDimIds.add(Long.valueOf(otDimId.split("#")[0]));
      }

      // Plain check: each value of a dimension must be a key in that dimension's map from
      // structDimInfo, and a dimension absent from the result counts all its values as missing.
      // Example: dimension 5 with values [A, B] and a result map for 5 holding only A adds 5 to
      // notExistValDims.
      for (Map.Entry<Long, List<String>> entry : allDimValMap.entrySet()) {
        Long dimId = entry.getKey();
        List<String> dimVals = entry.getValue();
        //组织维单独处理
        if (otDimIds.contains(dimId)) {
          continue;
        }
        for (String dimVal : dimVals) {
          // 封装数据
          java.util.Map<java.lang.String, org.apache.commons.lang3.tuple.Pair<java.lang.String, java.lang.String>> dimValInfoMap = dimValNameResult
              .get(dimId);
          if (dimValInfoMap == null) {
            notExistValDims.add(dimId);
            continue;
          }
          if (dimValInfoMap.get(dimVal) == null) {
            notExistValDims.add(dimId);
          }
        }
      }

      if (CollectionUtils.isNotEmpty(notExistValDims)) {
        // All failing dimensions are reported by name in a single message, and the row then skips
        // the remaining steps.
        Set<String> dimNames = notExistValDims.stream()
            .map(dimId -> dimNameMap.get(dimId)).collect(
                Collectors.toSet());
        String notExistValDimName = String
            .join(
                ResManager.loadKDString("；",
                    "PermInitFinishValidateService_18", SUBSYSTEM_BUSSINESS),
                dimNames);
        String errorMsg = ResManager
            .loadKDString("【*%s*】的部分值不存在，请检查数据",
                "PermInitFinishValidateService_20",
                SUBSYSTEM_BUSSINESS, notExistValDimName);
        LOGGER
            .info("notExistValDims:{},notExistValDimName:{}", notExistValDims, notExistValDimName);
        userRoleEntry.set("dim_errormsg", errorMsg);
        userRoleCheckResultMap.put(checkResultKey, "fail");
        errorNum++;
        continue;
      }

      // 定义不限措辞，包括中文和英文，进行的子集处理
      // 是否子集
      String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38",
          SUBSYSTEM_BUSSINESS);
      // Values equal to the localised word for unlimited or to any listed spelling of all are
      // removed before the structure-project check, so they never count as missing.
      Set<String> unlimitedSet = Sets
          .newHashSet(new String[]{unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL"});
      if (MapUtils.isNotEmpty(otDimtMap)) {
        for (java.util.Map.Entry<java.lang.String, java.util.List<java.lang.String>> entry : otDimtMap
            .entrySet()) {
          String dimKey = entry.getKey();
          // The two parts of the key are the dimension id and the structure project id, in the
          // order collectDimVals joined them.
          Long dimId = Long.valueOf(dimKey.split("#")[0]);
          Long structProId = Long.valueOf(dimKey.split("#")[1]);
          List<String> dimVals = entry.getValue();
          List<String> noLimitedDimVals = dimVals.stream().filter(it -> !unlimitedSet
              .contains(it)).collect(Collectors.toList());
          // Triples are found by dimension id only, and the structure project is matched later
          // inside getNotExtDv; with no triples, any remaining non-unlimited value is reported as
          // missing.
          List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);
          if (CollectionUtils.isEmpty(triples)) {
            if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
              String dimName = dimNameMap.get(dimId);
              String errorMsg = ResManager
                  .loadKDString("【*%s*】的部分值不存在，请检查数据",
                      "PermInitFinishValidateService_20",
                      SUBSYSTEM_BUSSINESS, dimName);
              LOGGER
                  .info("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey,
                      dimVals,
                      noLimitedDimVals);
              userRoleEntry.set("dim_errormsg", errorMsg);
              userRoleCheckResultMap.put(checkResultKey, "fail");
              errorNum++;
            }
            continue;
          }
          // Keeps only the values getNotExtDv cannot find. Example: structure project 7, triples
          // [(7, _, 1001)] and values [1001, 1002] leave [1002], so the row gets the missing-value
          // message for this dimension.
          noLimitedDimVals.removeIf(it -> getNotExtDv(triples, it, structProId));
          if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
            String dimName = dimNameMap.get(dimId);
            String errorMsg = ResManager
                .loadKDString("【*%s*】的部分值不存在，请检查数据",
                    "PermInitFinishValidateService_20",
                    SUBSYSTEM_BUSSINESS, dimName);
            LOGGER
                .info("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey,
                    dimVals,
                    noLimitedDimVals);
            userRoleEntry.set("dim_errormsg", errorMsg);
            userRoleCheckResultMap.put(checkResultKey, "fail");
            errorNum++;
          }
        }
      }

      // 7. 若可【设置有效期】，需要校验【有效期起】和【有效期止】不能为空
      if (enableValidateTime) {
        // Only when PermCommonUtil reports validity periods as enabled must both dim_validstart
        // and dim_validend be filled; either being null fails the row.
        Date validStart = userRoleEntry.getDate("dim_validstart");
        Date validEnd = userRoleEntry.getDate("dim_validend");
        if (validStart == null || validEnd == null) {
          String errorMsg = ResManager.loadKDString("有效期不能为空，请检查数据",
              "PermInitFinishValidateService_17", SUBSYSTEM_BUSSINESS);
          userRoleEntry.set("dim_errormsg", errorMsg);
          userRoleCheckResultMap.put(checkResultKey, "fail");
          errorNum++;
          continue;
        }
      }

      // 8. 【自定义范围】勾选之后的校验
      if (isCustom) {
        // 模板中该角色已设置的维度列表
        DynamicObjectCollection dimValSubEntryColl = userRoleEntry
            .getDynamicObjectCollection("userdimvalueentry");
        // Dimensions set in this row's sub-entries, including select-all sub-rows, which
        // collectDimVals skips.
        Set<Long> dimIdsFromRecord = Sets.newHashSetWithExpectedSize(16);
        dimValSubEntryColl.forEach(dimValDyna -> {
          dimIdsFromRecord.add(dimValDyna.getLong("dim_dimension.id"));
        });

        // 数据库中该角色至该职能类型应额外设置值的维度列表
        Set<Long> dimIdsFromDb = roleBucaDimMap
            .get(PermInitServiceHelper.joinToKey(roleId, bucaFuncId));
        dimIdsFromDb = nullGuard(dimIdsFromDb);
        // 若DB中无需设置额外维度值，而模板中却设置有维度
        if (CollectionUtils.isEmpty(dimIdsFromDb) && CollectionUtils.isNotEmpty(dimIdsFromRecord)) {
          // The database needs no extra dimension for this role and function type, yet the
          // template sets some, so all template dimensions are reported as not needed.
          Set<String> dimNamesFromRecord = dimIdsFromRecord.stream()
              .map(id -> dimNameMap.get(id))
              .collect(Collectors.toSet());
          String redundantDimName = String.join(
              ResManager.loadKDString("；",
                  "PermInitFinishValidateService_18", SUBSYSTEM_BUSSINESS),
              dimNamesFromRecord);
          String errorMsg = ResManager
              .loadKDString(
                  "该角色无需设置【%s】角色维度",
                  "PermInitFinishValidateService_15",
                  SUBSYSTEM_BUSSINESS, redundantDimName);
          userRoleEntry.set("dim_errormsg", errorMsg);
          userRoleCheckResultMap.put(checkResultKey, "fail");
          errorNum++;
          continue;
        }

        // 【模板中存在DB中不存在的维度】或者【模板中缺少必须填的维度】，都报错
        Set<Long> redundantDims = Sets.difference(dimIdsFromRecord, dimIdsFromDb);
        Set<Long> lackDims = Sets.difference(dimIdsFromDb, dimIdsFromRecord);
        // A difference in either direction fails the row with the list of dimensions the database
        // expects. Example: database {10, 11} and template {10, 12} give redundantDims {12} and
        // lackDims {11}, and the message names 10 and 11.
        if (CollectionUtils.isNotEmpty(redundantDims) || CollectionUtils.isNotEmpty(lackDims)) {
          Set<String> dimNamesFromDb = dimIdsFromDb.stream()
              .map(id -> dimNameMap.get(id))
              .collect(Collectors.toSet());
          String needDimName = String
              .join(
                  ResManager.loadKDString("；",
                      "PermInitFinishValidateService_18", SUBSYSTEM_BUSSINESS),
                  dimNamesFromDb);
          String errorMsg = ResManager
              .loadKDString("该角色只需设置“%s”，无需设置其他角色维度",
                  "PermInitFinishValidateService_16",
                  SUBSYSTEM_BUSSINESS, needDimName);
          userRoleEntry.set("dim_errormsg", errorMsg);
          userRoleCheckResultMap.put(checkResultKey, "fail");
          errorNum++;
        }
      }
    }

    return errorNum;
  }

  /**
   * Returns true when the value exists for the given structure project, comparing number with the
   * string form of each triple's right element; the middle element is not read. For any project
   * other than PermOrgConst.ADMIN_STRUCT_PROJECT_ID, a match under that admin project also counts.
   * Example: project 7, triple (ADMIN_STRUCT_PROJECT_ID, _, 1001) and number "1001" return true,
   * while with the admin project itself only its own triples match.
   */
  private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String number,
      Long structProId) {

    for (Triple<Long, String, Long> triple : triples) {
      // 当前结构项目下存在该值
      if (structProId.equals(triple.getLeft())
          && number.equals(String.valueOf(triple.getRight()))) {
        return true;
      }
      // 非1010结构项目时，1010下存在该值也视为存在
      if (!structProId.equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID)
          && triple.getLeft().equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID)
          && number.equals(String.valueOf(triple.getRight()))) {
        return true;
      }
    }
    return false;
  }


  // ---------------------------------用户数据规则校验--------------------------------------

  // 数据规则校验
  private int checkDataRuleSheet(DynamicObjectCollection userDataRuleEntryColl,
      Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap,
      Map<Long, DynamicObject> dataRuleMap) {
    // Per row the order is: user-role gate, then app, entity and rule existence, then rule
    // enabled, then each permission item. Every stage before the permission-item check ends the
    // row on failure.
    int errorNum = 0;

    for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
      userDataRuleEntry.set("dr_errormsg", " ");
      // 提前获取常用字段
      String roleId = userDataRuleEntry.getString("dr_role.id");
      String appId = userDataRuleEntry.getString("dr_app.id");
      String entityNum = userDataRuleEntry.getString("dr_entitytype.number");

      // 先检查该用户角色是否存在
      String userRoleKey =
          PermInitServiceHelper.joinToKey(userDataRuleEntry.getLong("dr_user.id"),
              userDataRuleEntry.getLong("dr_fileorg.id"), roleId);
      // A row whose user role failed in checkUserRoleSheet gets one fixed message and is not
      // checked further.
      if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
        String errorMsg = ResManager.loadKDString(
            "【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败",
            "PermInitFinishValidateService_1", SUBSYSTEM_BUSSINESS);
        userDataRuleEntry.set("dr_errormsg", errorMsg);
        errorNum++;
        continue;
      }

      // role数据规则校验
      List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
      // roleFuncInfos comes from the map built for this sheet's roles, and the helpers below loop
      // over it, so it must be non-null here. A row failing the app check also fails the entity
      // check, because roleFuncHasEntity matches the app id too, so both messages appear.
      StringBuilder errorStrBuilder = new StringBuilder();
      // 1. 角色是否有应用的权限，无则报错
      if (!roleFuncHasApp(roleFuncInfos, appId)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }

      // 2. 角色是否有业务对象的权限，无则报错
      if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 3. 数据规则方案是否存在
      DynamicObject dataRuleDyna = dataRuleMap
          .get(userDataRuleEntry.getLong("dr_datarule.id"));
      if (dataRuleDyna == null) {
        errorStrBuilder.append(ResManager.loadKDString(
            "数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 若存在基础校验不通过的情况
      if (HRStringUtils.isNotEmpty(errorStrBuilder.toString())) {
        userDataRuleEntry.set("dr_errormsg", errorStrBuilder.toString());
        errorNum++;
        continue;
      }
      // 4. 数据规则方案是否被禁用
      if (Objects.nonNull(dataRuleDyna)) {
        // A rule that exists but has enable set to false fails the row with its own message.
        boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
        if (!dataRuleEnable) {
          String errorMsg = ResManager.loadKDString(
              "数据规则方案已禁用，请检查数据", "PermInitFinishValidateService_5", SUBSYSTEM_BUSSINESS);
          userDataRuleEntry.set("dr_errormsg", errorMsg);
          errorNum++;
          continue;
        }
      }

      // 5. 权限项校验，对所有的权限项
      DynamicObjectCollection permItemColl = userDataRuleEntry
          .getDynamicObjectCollection("dr_permitemmulti");
      // Permission item ids are read as strings from the multi-select base-data sub-rows, keeping
      // their order and any duplicates.
      List<String> permItemList = permItemColl.stream()
          .map(dyna -> dyna.getString("fbasedataid_id")).collect(
              Collectors.toList());
      // An item counts as granted only if a single RoleFuncInfo matches app, entity and item
      // together. Example: items [p1, p2] with only (app, entity, p1) on the role give [p2], which
      // is then turned into names for the message.
      List<String> notPermItemIdList = roleNotPermItemList(roleFuncInfos, appId, entityNum,
          permItemList);
      if (CollectionUtils.isNotEmpty(notPermItemIdList)) {
        // 转换为权限项名称的字符串组
        List<String> notPermItemNameList = getPermItemName(permItemColl, notPermItemIdList);
        String nameStr = String
            .join(
                ResManager.loadKDString("；",
                    "PermInitFinishValidateService_18", SUBSYSTEM_BUSSINESS),
                notPermItemNameList);
        String errorMsg = ResManager.loadKDString(
            "角色无业务对象的“%s“权限项",
            "PermInitFinishValidateService_6",
            SUBSYSTEM_BUSSINESS, nameStr);
        userDataRuleEntry.set("dr_errormsg", errorMsg);
        errorNum++;
      }
    }

    return errorNum;
  }

  // ---------------------------------用户基础数据过滤校验--------------------------------------

  // 基础数据数据范围校验
  private int checkBdDataRuleSheet(DynamicObjectCollection userBdEntryColl,
      Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap,
      Map<Long, DynamicObject> dataRuleMap) {
    // Follows the data-rule sheet except that it has no permission-item stage; the disabled-rule
    // check is the last one.
    int errorNum = 0;

    for (DynamicObject userBdDataRuleEntry : userBdEntryColl) {
      userBdDataRuleEntry.set("bd_errormsg", " ");
      // 提前获取常用字段
      String roleId = userBdDataRuleEntry.getString("bd_role.id");
      String appId = userBdDataRuleEntry.getString("bd_app.id");
      String entityNum = userBdDataRuleEntry.getString("bd_entitytype.number");

      // 先检查该用户角色是否存在
      String userRoleKey =
          PermInitServiceHelper.joinToKey(userBdDataRuleEntry.getLong("bd_user.id"),
              userBdDataRuleEntry.getLong("bd_fileorg.id"),
              roleId);
      // 如果该用户角色已经校验不通过，则该权限项也直接返回失败
      if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
        String errorMsg = ResManager.loadKDString(
            "【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败",
            "PermInitFinishValidateService_1", SUBSYSTEM_BUSSINESS);
        userBdDataRuleEntry.set("bd_errormsg", errorMsg);
        errorNum++;
        continue;
      }

      // 1. 角色是否有应用的权限，无则报错
      List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
      StringBuilder errorStrBuilder = new StringBuilder();
      if (!roleFuncHasApp(roleFuncInfos, appId)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }

      // 2. 角色是否有业务对象的权限，无则报错
      if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }

      // 3. 数据规则方案是否存在,若方案不存在，直接报错
      DynamicObject dataRuleDyna = dataRuleMap
          .get(userBdDataRuleEntry.getLong("bd_datarule.id"));
      if (dataRuleDyna == null) {
        errorStrBuilder.append(ResManager.loadKDString(
            "数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 若存在基础校验不通过的情况
      if (HRStringUtils.isNotEmpty(errorStrBuilder.toString())) {
        userBdDataRuleEntry.set("bd_errormsg", errorStrBuilder.toString());
        errorNum++;
        continue;
      }
      // 4. 数据规则是否被禁用
      if (Objects.nonNull(dataRuleDyna)) {
        boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
        if (!dataRuleEnable) {
          String errorMsg = ResManager.loadKDString(
              "数据规则方案已禁用，请检查数据", "PermInitFinishValidateService_5", SUBSYSTEM_BUSSINESS);
          userBdDataRuleEntry.set("bd_errormsg", errorMsg);
          errorNum++;
        }
      }
    }
    return errorNum;
  }

  // 用户字段校验
  private int checkFieldSheet(DynamicObjectCollection userFieldEntryColl,
      Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap) {
    // Field rows are checked only for the user-role gate and the role's app and entity
    // permissions; this sheet has no data rule.
    int errorNum = 0;

    for (DynamicObject userFieldEntry : userFieldEntryColl) {
      userFieldEntry.set("field_errormsg", " ");
      // 提前获取常用字段
      String roleId = userFieldEntry.getString("field_role.id");
      String appId = userFieldEntry.getString("field_app.id");
      String entityNum = userFieldEntry.getString("field_entitytype.number");

      // 先检查该用户角色是否存在
      String userRoleKey =
          PermInitServiceHelper.joinToKey(userFieldEntry.getLong("field_user.id"),
              userFieldEntry.getLong("field_fileorg.id"), roleId);
      // 如果该用户角色已经校验不通过，则该权限项也直接返回失败
      if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
        String errorMsg = ResManager.loadKDString(
            "【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败",
            "PermInitFinishValidateService_1", SUBSYSTEM_BUSSINESS);
        userFieldEntry.set("field_errormsg", errorMsg);
        errorNum++;
        continue;
      }

      // 1. 角色是否有应用的权限，无则报错
      List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
      StringBuilder errorStrBuilder = new StringBuilder();
      if (!roleFuncHasApp(roleFuncInfos, appId)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无应用的权限，请检查数据", "PermInitFinishValidateService_2", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }

      // 2. 角色是否有业务对象的权限，无则报错
      if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
        errorStrBuilder.append(ResManager.loadKDString(
            "角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3", SUBSYSTEM_BUSSINESS));
        errorStrBuilder
            .append(ResManager.loadKDString("；", "PermInitFinishValidateService_18",
                SUBSYSTEM_BUSSINESS));
      }
      // 若存在基础校验不通过的情况
      if (HRStringUtils.isNotEmpty(errorStrBuilder.toString())) {
        userFieldEntry.set("field_errormsg", errorStrBuilder.toString());
        errorNum++;
      }
    }
    return errorNum;
  }

  /**
   * True only when the stored value equals "fail"; a key that checkUserRoleSheet never wrote gives
   * false.
   */
  private boolean isUserRoleCheckFail(Map<String, String> userRoleCheckResultMap,
      String userRoleKey) {
    String userRoleCheckResult =
        userRoleCheckResultMap.get(userRoleKey);
    if (userRoleCheckResult != null && HRStringUtils.equals(userRoleCheckResult,
        "fail")) {
      return true;
    }
    return false;
  }


  // ---------------------------工具类------------------------------------------

  private Set<Long> nullGuard(Set<Long> list) {
    // Gives an empty mutable set for null so callers can use contains and Sets.difference
    // directly; a non-null set is returned as it is.
    if (list == null) {
      return Sets.newHashSetWithExpectedSize(0);
    }
    return list;
  }

  /**
   * Groups the function type ids of all template rows by role id across every user, so step 4
   * compares the role's template function types as a whole. Example: rows (u1, r1, f1) and (u2,
   * r1, f2) give r1 -> {f1, f2}.
   */
  private Map<String, Set<Long>> collectRoleBucaFromRecord(DynamicObjectCollection userDimEntryColl) {
    Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(16);
    for (DynamicObject userDimEntry : userDimEntryColl) {
      String roleId = userDimEntry.getString("dim_role.id");
      Set<Long> bucaList = roleBucaFuncMap.get(roleId);
      if (bucaList == null) {
        bucaList = Sets.newHashSetWithExpectedSize(16);
        roleBucaFuncMap.put(roleId, bucaList);
      }
      bucaList.add(userDimEntry.getLong("dim_bucafunc.id"));
    }
    return roleBucaFuncMap;
  }

  // 根据权限项ID取对应的权限项名称
  private List<String> getPermItemName(DynamicObjectCollection permItemColl,
      List<String> notPermItemIdList) {
    // Names follow the order of notPermItemIdList. For each id, the first sub-row whose base-data
    // id matches supplies the name, and an id with no matching sub-row adds nothing.
    List<String> notPermItemNameList = Lists.newArrayListWithExpectedSize(16);
    for (String permItemId : notPermItemIdList) {
      for (DynamicObject dyna : permItemColl) {
        DynamicObject permItemDyna = dyna.getDynamicObject("fbasedataid");
        if (HRStringUtils.equals(permItemDyna.getString("id"), permItemId)) {
          notPermItemNameList.add(permItemDyna.getString("name"));
          break;
        }
      }
    }
    return notPermItemNameList;
  }

  // 判断是否有应用的权限
  private boolean roleFuncHasApp(List<RoleFuncInfo> roleFuncInfos,
      String appId) {
    // Linear scan that is true if any function entry of the role belongs to the app, whatever its
    // entity or item.
    for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
      if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)) {
        return true;
      }
    }
    return false;
  }

  // 判断是否有对象的权限
  private boolean roleFuncHasEntity(List<RoleFuncInfo> roleFuncInfos,
      String appId, String entityNum) {
    // App and entity number must match on the same entry, so an entity with that number under
    // another app does not count.
    for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
      if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId) && HRStringUtils
          .equals(roleFuncInfo.getEntityNum(), entityNum)) {
        return true;
      }
    }
    return false;
  }

  // 用户的数据权限项，角色上没有的权限项
  private List<String> roleNotPermItemList(List<RoleFuncInfo> roleFuncInfos,
      String appId, String entityNum, List<String> permItemIds) {
    // Keeps the input order and repeats an id as often as it appears in permItemIds.
    List<String> notPermItemList = Lists.newArrayListWithExpectedSize(16);
    for (String permItemId : permItemIds) {
      if (!roleFuncHasPermItem(roleFuncInfos, appId, entityNum, permItemId)) {
        notPermItemList.add(permItemId);
      }
    }
    return notPermItemList;
  }

  // 判断是否有该权限项
  private boolean roleFuncHasPermItem(List<RoleFuncInfo> roleFuncInfos,
      String appId, String entityNum, String permItemId) {
    // All three values must match on one entry; separate entries for the app, the entity and the
    // item are not combined.
    for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
      if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)
          && HRStringUtils.equals(roleFuncInfo.getEntityNum(), entityNum)
          && HRStringUtils.equals(roleFuncInfo.getPermItemId(), permItemId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Union of role ids from the three dependent sheets; the set drops repeats so each role is
   * queried once.
   */
  private Set<String> collectRole(DynamicObjectCollection userDataRuleEntryColl,
      DynamicObjectCollection userBdEntryColl, DynamicObjectCollection userFieldEntryColl) {
    // 2.获取相关角色
    Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);

    userDataRuleEntryColl.forEach(dyna -> {
      roleIds.add(dyna.getString("dr_role.id"));
    });

    userBdEntryColl.forEach(dyna -> {
      roleIds.add(dyna.getString("bd_role.id"));
    });

    userFieldEntryColl.forEach(dyna -> {
      roleIds.add(dyna.getString("field_role.id"));
    });
    return roleIds;
  }

  /**
   * Union of data-rule ids from the data-rule and base-data sheets; the field sheet carries no
   * data rule.
   */
  private Set<Long> collectDataRule(DynamicObjectCollection userDataRuleEntryColl,
      DynamicObjectCollection userBdEntryColl) {
    // 3.获取相关数据规则
    Set<Long> dataRuleIds = Sets.newHashSetWithExpectedSize(16);

    userDataRuleEntryColl.forEach(dyna -> {
      dataRuleIds.add(dyna.getLong("dr_datarule.id"));
    });

    userBdEntryColl.forEach(dyna -> {
      dataRuleIds.add(dyna.getLong("bd_datarule.id"));
    });
    return dataRuleIds;
  }

  /**
   * Builds two views of a row's dimension-value sub-rows and skips select-all ones. Every value
   * goes into the dimension-id map, and a sub-row with a structure project also goes into the
   * "dimensionId#structProjectId" map. Example: dimension 5, project 7 and value A give ({5: [A]},
   * {"5#7": [A]}); with project 0 or null only {5: [A]}.
   */
  private Pair<Map<Long, List<String>>, Map<String, List<String>>> collectDimVals(
      DynamicObject userRoleEntry) {
    Map<Long, List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(16);
    Map<String, List<String>> allDimStructProjectMap = Maps.newHashMapWithExpectedSize(16);

    DynamicObjectCollection dimValSubEntryColl = userRoleEntry
        .getDynamicObjectCollection("userdimvalueentry");
    for (DynamicObject dimValDyna : dimValSubEntryColl) {
      // 数据是否全选，如果是就不需要校验
      boolean isAll = dimValDyna.getBoolean("dim_isall");
      if (isAll) {
        continue;
      }

      Long dimensionId = dimValDyna.getLong("dim_dimension.id");
      Long structProjectId = dimValDyna.getLong("dim_structproject.id");
      String otDimId = "";
      // Null and 0 both mean no structure project, so otDimId stays empty and the value is tracked
      // only per dimension.
      if (structProjectId != null && structProjectId != 0) {
        otDimId = dimensionId + "#" + structProjectId;
      }

      List<String> dimValList = allDimValMap.get(dimensionId);
      if (dimValList == null) {
        dimValList = Lists.newArrayListWithExpectedSize(16);
        allDimValMap.put(dimensionId, dimValList);
      }

      if (HRStringUtils.isNotEmpty(otDimId)) {
        List<String> otDimValList = allDimStructProjectMap.get(otDimId);
        if (otDimValList == null) {
          otDimValList = Lists.newArrayListWithExpectedSize(16);
          allDimStructProjectMap.put(otDimId, otDimValList);
        }
        otDimValList.add(dimValDyna.getString("dim_dimval"));
      }

      dimValList.add(dimValDyna.getString("dim_dimval"));
    }
    return Pair.of(allDimValMap, allDimStructProjectMap);
  }
}
