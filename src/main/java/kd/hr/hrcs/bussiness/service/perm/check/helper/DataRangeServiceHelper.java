/*
 * Loads data-permission inputs for roles and for user-role relations. Rule JSON strings come from
 * SQL run on the "hmp" route, which joins a rule header, its entries and the rule table, and
 * filters by app, entity type and either permission item or property key. Dimension value groups
 * come from the HRBaseServiceHelper entities "hrcs_roledimgrp" and "hrcs_userroledimgrp", filtered
 * by function and dimension ids. Every method is static and standalone, and results are maps keyed
 * by role id (String) or relation id (Long) with list values. The logger is the only shared state.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

public class DataRangeServiceHelper {

  private static final Log LOG = LogFactory.getLog(DataRangeServiceHelper.class);

  /**
   * 获取角色分录权限条件Json
   */
  public static Map<String, List<String>> queryRoleDataRule(Set<String> roleIdSet,
      String appId, String entityId, String permItemId) {
    // The map is sized to the role count, so roleIdSet must be non-null. An empty set returns at
    // once, so no SQL is built with an empty IN list.
    Map<String, List<String>> roleEntryDataRuleJsonMap = Maps
        .newHashMapWithExpectedSize(roleIdSet.size());
    if (roleIdSet.size() == 0) {
      return roleEntryDataRuleJsonMap;
    }
    StringBuilder roleEntryDataRule = new StringBuilder();
    roleEntryDataRule.append("SELECT a.FROLEID,c.FRULE from T_HRCS_ROLEDATARULE a INNER JOIN "
        + "T_HRCS_ROLEDATARULEENTRY b")
        .append(" on a.FID = b.FID INNER JOIN T_HRCS_DATARULE c on b.FDATARULEID = c.fid")
        .append(" where a.froleid IN  ").append(PermCheckUtil.splitId(roleIdSet))
        .append(
            " and a.FAPPID = ? and a.FENTITYTYPEID = ? and b.FPERMITEMID = ? and c.FENTITYNUM = ?");

    // The placeholder values are passed in the order app, entity, permission item, entity.
    // entityId appears twice because it fills both the FENTITYTYPEID and FENTITYNUM placeholders.
    DataSet roleEntryDataRuleDataSet = HRDBUtil
        .queryDataSet("hrcs.queryRoleEntryDataRule"
            , new DBRoute("hmp"), roleEntryDataRule.toString()
            , PermCheckUtil
                .assembleParams(roleIdSet, appId, entityId, permItemId, entityId));
    // Roles with no matching row are absent from the result. A role with several matching rules
    // gets each rule appended in row order, and duplicates are kept.
    while (roleEntryDataRuleDataSet.hasNext()) {
      kd.bos.algo.Row row = roleEntryDataRuleDataSet.next();
      roleEntryDataRuleJsonMap.computeIfAbsent(row.getString("froleid"), key -> new ArrayList<>(16))
          .add(row.getString("frule"));
    }
    roleEntryDataRuleDataSet.close();
    return roleEntryDataRuleJsonMap;
  }

  /**
   * 获取用户角色分录权限条件Json
   */
  public static Map<Long, List<String>> queryUserDataRule(Set<Long> userRoleRelIdSet,
      String appId, String entityId, String permItemId) {
    // An empty set returns a new empty map and skips the query.
    if (userRoleRelIdSet.size() == 0) {
      return Maps.newHashMap();
    }
    // 获取用户(用户角色关系)的数据权限条件
    StringBuilder userEntryDataRule = new StringBuilder();
    userEntryDataRule
        .append("SELECT d.fid,d.froleid,c.frule from T_HRCS_USERROLERELAT d"
            + " LEFT JOIN T_HRCS_USERDATARULE a on d.fid = a.fuserrolerealtid ");
    userEntryDataRule.append(" INNER JOIN T_HRCS_USERDATARULEENTRY b  on a.FID = b.FID ")
        .append(" INNER JOIN T_HRCS_DATARULE c on b.fdataruleid = c.fid");
    userEntryDataRule.append(" where a.fuserrolerealtid IN  ")
        .append(PermCheckUtil.splitId(userRoleRelIdSet));
    userEntryDataRule.append(" and a.fappid = ? and a.fentitytypeid = ?");
    userEntryDataRule.append(" and b.fpermitemid = ? and c.fentitynum = ?");
    // The placeholders are bound in the order appId, entityId, permItemId, entityId, matching
    // fappid, fentitytypeid, fpermitemid and fentitynum.
    DataSet dataSet = HRDBUtil.queryDataSet("hrcs.queryUserEntryDataRule"
        , new DBRoute("hmp"), userEntryDataRule.toString(), PermCheckUtil
            .assembleParams(userRoleRelIdSet, appId, entityId, permItemId, entityId));
    Map<Long, List<String>> userEntryDataRuleJsonMap = Maps.newHashMapWithExpectedSize(16);
    // Rows are grouped by d.fid, which the join equates with a.fuserrolerealtid. Each key is
    // therefore one of the relation ids asked for, and it maps to all of that relation's rule
    // strings.
    while (dataSet.hasNext()) {
      Row row = dataSet.next();
      userEntryDataRuleJsonMap
          .computeIfAbsent(row.getLong("fid"), key -> new ArrayList<>(16))
          .add(row.getString("frule"));
    }
    dataSet.close();
    return userEntryDataRuleJsonMap;
  }

  /**
   * 获取角色维度值组
   *
   */
  public static Map<String, List<DimValueGroup>> getRoleDimValGroup(Set<String> roleIds,
      Long funcId, Set<Long> dimIds) {
    // 加载角色维度值组
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
    // The filters keep headers whose role is in roleIds, whose function equals funcId and which
    // have an entry dimension in dimIds. Entries are still checked one by one below, and entries
    // for other dimensions are skipped.
    DynamicObject[] dynoArr = helper
        .query("role,entry.dimension,entry.isall,entry.dimval,entry.containssub,entry.otclassify,"
                + "entry.structproject,entry.admincontainssub"
            , new QFilter[] {new QFilter("role", "in", roleIds), new QFilter("bucafunc", "=", funcId),
                new QFilter("entry.dimension", "in", dimIds)});
    // 角色维度值组映射
    Map<String, List<DimValueGroup>> roleDimValueGroupMap = Maps
        .newHashMapWithExpectedSize(16);
    // Each header row becomes exactly one DimValueGroup. A role with two headers ends up with a
    // list of two groups in query order.
    for (DynamicObject dimGroupDyno : dynoArr) {
      String roleId = dimGroupDyno.getString("role.id");
      // 维度值映射
      Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
      // 各个维度值
      DynamicObjectCollection dimValueColl = dimGroupDyno
          .getDynamicObjectCollection("entry");
      for (DynamicObject dimValueDyno : dimValueColl) {
        Long dimId = dimValueDyno.getLong("dimension.id");
        if (!dimIds.contains(dimId)) {
          continue;
        }
        // The list is created before the dirty check, so a dimension whose entries are all dirty
        // still appears with an empty list. For example, dimension 5 with only {isall=false,
        // dimval=""} yields {5: []} in the group.
        List<DimValue> dimValues = dimValuesMap
            .computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
        if (isDirtyDimVal(dimValueDyno)) {
          continue;
        }
        // The fourth constructor argument is always false here. The remaining fields are copied
        // through setters from the same entry row.
        DimValue dimValue = new DimValue(dimValueDyno.getBoolean("isall")
            , dimValueDyno.getString("dimval"), dimValueDyno.getBoolean("containssub")
            , false);
        // 行政包含下级
        dimValue.setAdminContainsSub(dimValueDyno.getBoolean("admincontainssub"));
        dimValue.setOtClassify(dimValueDyno.getLong("otclassify.id"));
        dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
        dimValues.add(dimValue);
      }
      List<DimValueGroup> roleDimGroupList = roleDimValueGroupMap
          .computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(16));
      roleDimGroupList.add(new DimValueGroup(dimValuesMap));
    }
    // The whole result map is logged at info level, so its size drives the log volume.
    LOG.info("HRDataPermService getRoleDimValGroup() result:{}", roleDimValueGroupMap);
    return roleDimValueGroupMap;
  }

  /**
   * 获取用户角色关系维度值组
   *
   */
  public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroup(Set<Long> relatIds,
      Long funcId, Set<Long> dimIds) {
    // 加载用户角色关系维度值组
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userroledimgrp");
    // This mirrors getRoleDimValGroup, with the header keyed by the user-role relation instead of
    // the role.
    DynamicObject[] dynoArr = helper
        .query("userrolerelat,entry.dimension,entry.isall,entry.dimval,entry.containssub,"
                + "entry.otclassify,entry.structproject,entry.admincontainssub"
            , new QFilter[] {new QFilter("userrolerelat", "in", relatIds)
            , new QFilter("bucafunc", "=", funcId), new QFilter("entry.dimension", "in", dimIds)});
    // 用户角色关系维度值组映射
    Map<Long, List<DimValueGroup>> roldDimValueGroupMap = Maps
        .newHashMapWithExpectedSize(16);
    for (DynamicObject dimGroupDyno : dynoArr) {
      Long relatId = dimGroupDyno.getLong("userrolerelat.id");
      // 维度值映射
      Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
      // 各个维度值
      DynamicObjectCollection dimValueColl = dimGroupDyno.getDynamicObjectCollection("entry");
      for (DynamicObject dimValueDyno : dimValueColl) {
        Long dimId = dimValueDyno.getLong("dimension.id");
        // Entries outside the requested dimensions are ignored even when the header itself
        // matched.
        if (!dimIds.contains(dimId)) {
          continue;
        }
        // As in the role version, the list exists before the dirty check, so a requested dimension
        // can map to an empty list.
        List<DimValue> dimValues = dimValuesMap
            .computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
        if (isDirtyDimVal(dimValueDyno)) {
          continue;
        }
        DimValue dimValue = new DimValue(dimValueDyno.getBoolean("isall")
            , dimValueDyno.getString("dimval"), dimValueDyno.getBoolean("containssub")
            , false);
        // 行政包含下级
        dimValue.setAdminContainsSub(dimValueDyno.getBoolean("admincontainssub"));
        dimValue.setOtClassify(dimValueDyno.getLong("otclassify.id"));
        dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
        dimValues.add(dimValue);
      }
      // Each relation collects one group per matching header.
      List<DimValueGroup> roleDimGroupList = roldDimValueGroupMap
          .computeIfAbsent(relatId, key -> Lists.newArrayListWithExpectedSize(16));
      roleDimGroupList.add(new DimValueGroup(dimValuesMap));
    }
    LOG.info("HRDataPermService getUserRoleDimValGroup() result:{}", roldDimValueGroupMap);
    return roldDimValueGroupMap;
  }

  /**
   * An entry counts as dirty when it does not cover all values and has an empty dimval. For
   * example, isall=false with dimval "" is dirty, while isall=true with dimval "" is kept.
   */
  private static boolean isDirtyDimVal(DynamicObject dimValueDyno) {
    return !dimValueDyno.getBoolean("isall") && HRStringUtils
        .isEmpty(dimValueDyno.getString("dimval"));
  }

  /**
   * 获取该"角色集+实体类型+属性"上的所有已启用基础数据权限条件Json
   *
   */
  public static Map<String, List<String>> getRoleBDDataRuleJson(Set<String> roleIdSet,
      String entityNum, String propKey, String appId) {
    // An empty role set returns an empty mutable map without querying.
    if (roleIdSet.size() == 0) {
      return Maps.newHashMap();
    }
    Map<String, List<String>> roleBDDataRuleJsonMap = null;
    // Only rules with FENABLE = '1' are returned. The placeholders take entityNum, propKey and
    // appId in that order.
    String roleBDDataRule = " SELECT rdr.froleid, dr.frule FROM T_HRCS_ROLEDATARULE rdr "
        + " INNER JOIN T_HRCS_ROLEBDRULEENTRY rde ON rdr.FID = rde.fid INNER JOIN T_HRCS_DATARULE "
        + "dr ON rde.fdataruleid = dr.FID WHERE rdr.FROLEID in  " + PermCheckUtil
        .splitId(roleIdSet) + " and rdr.fentitytypeid = ? and rde.fpropkey = ? "
        + " and rdr.fappid = ? and dr.FENABLE = '1'";
    // try-with-resources closes the DataSet after assembleDataRule has read it, even if reading
    // throws.
    try (DataSet roleIdDataSet = HRDBUtil
        .queryDataSet("hrcs.getRoleBDDataRuleJson", new DBRoute("hmp"), roleBDDataRule
            , PermCheckUtil.assembleParams(roleIdSet, entityNum, propKey, appId))) {
      // Unlike queryRoleDataRule, every requested role appears in this result, with an empty list
      // when it has no enabled rule.
      roleBDDataRuleJsonMap = assembleDataRule(roleIdDataSet, roleIdSet);
    }
    return roleBDDataRuleJsonMap;
  }

  /**
   * 获取该"用户角色关系集+实体类型+属性"上的所有已启用基础数据权限条件Json
   *
   */
  public static Map<Long, List<String>> getUserDBDataRuleJson(Set<Long> userRoleIdSet,
      String entityId, String propKey, String appId) {
    // An empty relation set returns an empty map without querying.
    if (userRoleIdSet.size() == 0) {
      return Maps.newHashMap();
    }
    Map<Long, List<String>> userRuleMap = Maps.newHashMapWithExpectedSize(16);
    // Only enabled rules are read. Relations with no such rule are absent from the map, unlike the
    // role variant, which pre-seeds empty lists.
    String userBDDataRule =
        "SELECT udr.fuserrolerealtid, dr.frule from T_HRCS_USERDATARULE udr INNER JOIN T_HRCS_USERBDRULEENTRY ubd "
            + " on udr.FID = ubd.fid INNER JOIN T_HRCS_DATARULE dr on ubd.fdataruleid = dr.FID "
            + "WHERE  udr.fuserrolerealtid in  " + PermCheckUtil.splitId(userRoleIdSet) + " and "
            + "udr.fentitytypeid = ? and ubd.fpropkey = ? and udr.fappid = ? and dr.FENABLE = '1'";
    try (DataSet userDataSet = HRDBUtil
        .queryDataSet("hrcs.getUserDataRule", new DBRoute("hmp"), userBDDataRule
            , PermCheckUtil.assembleParams(userRoleIdSet, entityId, propKey, appId))) {
      // Rules are appended per relation id in row order, and duplicates are kept.
      while (userDataSet.hasNext()) {
        Row row = userDataSet.next();
        userRuleMap.computeIfAbsent(row.getLong("fuserrolerealtid"), key -> new ArrayList<>(16))
            .add(row.getString("frule"));
      }

    }
    return userRuleMap;
  }

  /**
   * The method reads the DataSet to its end but does not close it; the caller owns closing it.
   */
  private static Map<String, List<String>> assembleDataRule(DataSet dataSet, Set<String> roleIdSet) {
    // 每个角色都预置一个空列表，没有规则的角色也会出现在结果中
    Map<String, List<String>> dataRuleJsonMap = Maps.newHashMapWithExpectedSize(16);
    for (String roleId : roleIdSet) {
      dataRuleJsonMap.put(roleId, Lists.newArrayList());
    }

    // A row whose role id was not in roleIdSet still gets its own list through computeIfAbsent
    // rather than being dropped.
    while (dataSet.hasNext()) {
      Row row = dataSet.next();
      dataRuleJsonMap
          .computeIfAbsent(row.getString("froleid"), key -> new ArrayList<>(16))
          .add(row.getString("frule"));
    }
    return dataRuleJsonMap;
  }
}
