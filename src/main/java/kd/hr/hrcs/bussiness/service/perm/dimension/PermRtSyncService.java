/*
 * Syncs row-level permission bindings into roles. For each role it first adds any missing entity
 * permission rows to the role's permission record, then creates or extends role dimension records
 * for the dimensions those entities are bound to. syncAllRtPermRole reads every permission
 * relation, and calcRtPermRole picks the roles that hold a main permission but lack the related
 * one. syncRolePerms then writes both kinds of data and clears the permission cache once at the
 * end. syncRolePerm starts the same work from plain maps keyed by role, and writeOpLog records an
 * application log entry for a sync operation.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

/**
 * 行级权限角色同步新增数据到角色表中
 */

public class PermRtSyncService {
    private static Log LOGGER = LogFactory.getLog(PermRtSyncService.class);
    /**
     * Shared by addRoleDim, updateRoleDim and the dimension lookup in syncRolePerms. It both
     * queries existing role dimension records and saves new or extended ones.
     */
    private static final HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");


    /**
     * 角色添加行级实体对应权限的维度
     */
    public static void addRoleDim(String role, RelatePermInfo rp, Long dim, String propKey, String bu) {
        // Each call creates and saves a new record with a single entry, one save per call. The bu
        // string must parse as a long, or Long.valueOf throws NumberFormatException before
        // anything is saved.
        DynamicObject dy = roleDimHelper.generateEmptyDynamicObject();
        dy.set("role", role);
        dy.set("dimension", dim);
        dy.set("bucafunc", Long.valueOf(bu));
        DynamicObjectCollection collection = dy.getDynamicObjectCollection("entry");
        DynamicObject entry = collection.addNew();
        entry.set("app", rp.getAppId());
        entry.set("entitytype", rp.getEntityNum());
        entry.set("propkey", propKey);
        // Stored as the string "1". syncRolePerms skips only rows whose entry.enable equals "0",
        // so entries written here always count as active.
        entry.set("enable", "1");
        roleDimHelper.saveOne(dy);
    }

    /**
     * 将传入的角色权限数据转换为行级数据
     */
    private static Map<String, List<RelatePermInfo>> init(LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap1) {
        // The result is a HashMap, so the input's role order is not kept. Each raw map is read by
        // fixed keys and cast to String. A missing key yields null, and a value of another type
        // throws ClassCastException.
        Map<String, List<RelatePermInfo>> resultRolePerm = Maps.newHashMapWithExpectedSize(resultRolePermMap1.size());
        // 根据角色解析需要维度所需要的权限
        for (Map.Entry<String, List<Map<String, Object>>> entry : resultRolePermMap1.entrySet()) {
            List<RelatePermInfo> list = Lists.newArrayListWithExpectedSize(entry.getValue().size());
            for (Map<String, Object> rp : entry.getValue()) {
                // The arguments go in the order related entity, app and permission, then main
                // entity, app and permission, matching the order used in syncAllRtPermRole.
                RelatePermInfo relatePermInfo = new RelatePermInfo(((String) rp.get("entityNum")), ((String) rp.get("appId")), (String) rp.get("permId"), (String) rp.get("mEntityNum"), ((String) rp.get("mAppId")), (String) rp.get("mPermId"));
                list.add(relatePermInfo);
            }
            resultRolePerm.put(entry.getKey(), list);
        }
        return resultRolePerm;
    }

    /**
     * 判断角色行级权限维度是否存在
     *
     * @param relatDynoArr 角色行级数据
     * @param rp           转换后的行级实体对应权限
     * @param dimMap       行级维度数据map
     */
    private static boolean isExistRoleDim(DynamicObject relatDynoArr, RelatePermInfo rp, Map<String, Object> dimMap) {
        String propKey = ((String) dimMap.get("propkey"));
        // A null record returns true, so a caller that reads the result as "already present" does
        // nothing.
        if (Objects.isNull(relatDynoArr)) return true;
        DynamicObjectCollection entryColl = relatDynoArr.getDynamicObjectCollection("entry");
        for (DynamicObject entryDyno : entryColl) {
            String relatPropKey = entryDyno.getString("propkey");
            String app = entryDyno.getString("app.id");
            String number = entryDyno.getString("entitytype.number");
            // A match needs the entity number, the app id and the property key to agree. An entry
            // for the same entity and app with a different property key counts as absent, so the
            // caller appends a new entry.
            if (HRStringUtils.equals(number, rp.getEntityNum()) && HRStringUtils.equals(app, rp.getAppId())
                    && HRStringUtils.equals(relatPropKey, propKey)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Converts the raw maps through init and hands them to syncRolePerms. The steps are the same
     * whichever entry point is used.
     */
    public static void syncRolePerm(LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap1) {
        Map<String, List<RelatePermInfo>> resultRolePermMap = init(resultRolePermMap1);
        syncRolePerms(resultRolePermMap);
    }

    /**
     * 根据角色权限绑定的行级实体权限，添加到角色表中
     */
    public static void syncRolePerms(Map<String, List<RelatePermInfo>> resultRolePermMap) {
        // 向角色上添加实体和实体操作
        Set<String> listRoles = Sets.newHashSetWithExpectedSize(16);
        QFilter entityDimQfilter = null;
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(resultRolePermMap.size());
        for (Map.Entry<String, List<RelatePermInfo>> entry : resultRolePermMap.entrySet()) {
            for (RelatePermInfo re : entry.getValue()) {
                // Only the first occurrence of each entity number, across all roles, adds an OR
                // term to the filter. Every role is added to listRoles, so its dimensions are
                // queried below. The filter stays null when the map holds no entries.
                listRoles.add(entry.getKey());
                if (!entityNumSet.add(re.getEntityNum())) continue;
                if (entityDimQfilter == null) {
                    entityDimQfilter = new QFilter("entitytype.number", "=", re.getEntityNum());
                } else {
                    entityDimQfilter.or(new QFilter("entitytype.number", "=", re.getEntityNum()));
                }
            }
        }
        // Looks up the permitem value for each permission key carried in RelatePermInfo. A key
        // missing from the map writes null into permitem.
        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();

        HRBaseServiceHelper roleUpHelper = new HRBaseServiceHelper("perm_roleperm");
        // One slot per role. It is filled in the map's own iteration order, so every slot is set
        // before the batch save.
        DynamicObject[] dobjs = new DynamicObject[resultRolePermMap.size()];
        int index = 0;
        for (Map.Entry<String, List<RelatePermInfo>> entry : resultRolePermMap.entrySet()) {
            String roleID = entry.getKey();
            List<RelatePermInfo> relatePermInfos = entry.getValue();
            // One query per role, loading the role's roleperm entries. A role with no permission
            // record returns null, and the following line then throws NullPointerException.
            DynamicObject obj = roleUpHelper.queryOne("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid", new QFilter[]{new QFilter("roleid", "=", roleID)});
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("roleperm");
            for (RelatePermInfo rp : relatePermInfos) {
                // A new entry is added only when none of the loaded rows has the same entity
                // number, permission item number and app id. Re-running the sync for the same role
                // therefore adds nothing twice.
                long count = collection.stream().filter(it -> HRStringUtils.equals(rp.getEntityNum(), it.getString("entity.number"))
                        && HRStringUtils.equals(rp.getPermId(), it.getString("permitem.number"))
                        && HRStringUtils.equals(rp.getAppId(), it.getString("bizapp.id"))).count();
                if (count == 0L) {
                    DynamicObject permEntry = collection.addNew();
                    permEntry.set("entity", rp.getEntityNum());
                    permEntry.set("permitem", permInfoMap.get(rp.getPermId()));
                    permEntry.set("bizapp", rp.getAppId());
                    // droleid is set to the role key itself.
                    permEntry.set("droleid", roleID);
                }
            }
            dobjs[index] = obj;
            index++;
        }
        // All role permission records are saved in one batch, before any dimension work starts.
        roleUpHelper.save(dobjs);

        // 获取实体绑定的维度
        Map<String, List<Map<String, Object>>> entityDimMap = RoleDimRelatService.getEntityDimList(entityDimQfilter);
        LOGGER.info("PermRtSyncService entity dim:{}", entityDimMap);
        // 获取角色绑定的维度
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Builds each role's set of dimensions from rows whose entry is not disabled. A dimension
        // stays in the set as long as at least one of its rows is not "0".
        DynamicObjectCollection roles = roleHelper.queryOriginalCollection("role,dimension,bucafunc,entry.app,entry.entitytype,entry.enable", new QFilter[]{new QFilter("role", "in", listRoles)});
        Map<String, Set<Long>> roleDimMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : roles) {
            if (HRStringUtils.equals("0", dy.getString("entry.enable"))) continue;
            String role = dy.getString("role");
            Long dimension = dy.getLong("dimension");
            roleDimMap.computeIfAbsent(role, key -> new HashSet<>(16)).add(dimension);
        }
        LOGGER.info("PermRtSyncService role dim:{}", roleDimMap);
        Set<String> entitySet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, List<RelatePermInfo>> roleEntry : resultRolePermMap.entrySet()) {
            String role = roleEntry.getKey();
            List<RelatePermInfo> roleRelPerm = roleEntry.getValue();
            for (RelatePermInfo rp : roleRelPerm) {
                // entitySet is keyed by role and entity, so each entity's dimensions are handled
                // once per role. Later rows of the same role with the same entity are skipped.
                if (!entitySet.add(role + "|" + rp.getEntityNum())) {
                    LOGGER.info("PermRtSyncService entity continue:{}", rp.getEntityNum());
                    continue;
                }
                // An entity with no bound dimensions needs no role dimension record.
                List<Map<String, Object>> entityRp = entityDimMap.get(rp.getEntityNum());
                if (CollectionUtils.isEmpty(entityRp)) {
                    LOGGER.info("PermRtSyncService entity noDim:{}", rp.getEntityNum());
                    continue;
                }
                Set<Long> dimSet = roleDimMap.get(role);
                List<Map<String, Object>> notMust = Lists.newArrayListWithExpectedSize(16);
                // The work list starts with every mandatory row, then adds the optional rows that
                // share a dimension with a mandatory one. For example, rows (dim 1, must), (dim 1,
                // optional) and (dim 2, optional) give [dim 1 must, dim 1 optional].
                List<Map<String, Object>> isMust = entityRp.stream().filter(it -> ((Boolean) it.get("ismust"))).collect(Collectors.toList());
                for (Map<String, Object> dimMap : isMust) {
                    Long dim = ((Long) dimMap.get("dim"));
                    List<Map<String, Object>> sameDimNotMust = entityRp.stream().filter(it -> dim.equals(it.get("dim")) && !((Boolean) it.get("ismust"))).collect(Collectors.toList());
                    notMust.addAll(sameDimNotMust);
                }
                if (!CollectionUtils.isEmpty(notMust)) {
                    isMust.addAll(notMust);
                }
                // The entity is skipped only when it has no mandatory row and the role has no
                // dimension set yet. Here roleDimMap.get(role) is the same value as dimSet.
                if (isMust.size() == 0 && Objects.isNull(roleDimMap.get(role))) {
                    LOGGER.info("PermRtSyncService entity no need deal dim");
                    continue;
                }
                // For each dimension the role already holds, the first optional row of that
                // dimension for this entity is also added. The entity thus joins dimensions
                // already in use on the role. A row already taken above can be listed again.
                if (!CollectionUtils.isEmpty(dimSet)) {
                    for (Long dim : dimSet) {
                        Optional<Map<String, Object>> first = entityRp.stream().filter(it -> it.get("dim").equals(dim) && !((Boolean) it.get("ismust"))).findFirst();
                        first.ifPresent(isMust::add);
                    }
                }
                LOGGER.info("PermRtSyncService entity need deal dim:{}", isMust);
                for (Map<String, Object> dimMap : isMust) {
                    Long dim = ((Long) dimMap.get("dim"));
                    String propKey = ((String) dimMap.get("propkey"));
                    // Looked up once per dimension row, from the entity number and app id. The
                    // value must parse as a long both in the query and in addRoleDim.
                    String bu = HRBuCaServiceHelper.getBuCaFunc(rp.getEntityNum(), rp.getAppId());
                    // For a dimension the role already has, the record for role, dimension and
                    // business unit is looked up. If none exists, one is created. If it exists
                    // without a matching entry, an entry is appended. If it exists with a matching
                    // entry, nothing changes.
                    if (!CollectionUtils.isEmpty(dimSet) && dimSet.contains(dim)) {
                        DynamicObject relatDynoArr = roleDimHelper.queryOne("role,dimension,bucafunc,entry.app,entry.entitytype,entry.propkey,entry.enable", new QFilter[]{new QFilter("role", "=", role), new QFilter("dimension", "=", dim), new QFilter("bucafunc", "=", Long.valueOf(Long.parseLong(bu)))});
                        if (Objects.isNull(relatDynoArr)) {
                            addRoleDim(role, rp, dim, propKey, bu);
                        } else if (!isExistRoleDim(relatDynoArr, rp, dimMap)) {
                            updateRoleDim(rp, propKey, relatDynoArr);
                        }
                        // The dimension is already in dimSet, so the in-memory update below is
                        // skipped.
                        continue;
                    }
                    addRoleDim(role, rp, dim, propKey, bu);
                    // Record the newly added dimension, so a later row with the same dimension
                    // takes the update path instead of creating a second record. A set taken from
                    // roleDimMap is changed in place. A newly created set is put into the map.
                    if (dimSet == null) {
                        dimSet = Sets.newHashSetWithExpectedSize(isMust.size());
                        roleDimMap.put(role, dimSet);
                    }
                    dimSet.add(dim);
                }
            }
        }
        // Clears every permission cache once, after all permission and dimension saves in this
        // call.
        HRPermCacheMgr.clearAllCache();
    }

    private static void updateRoleDim(RelatePermInfo rp, String propKey, DynamicObject relatDynoArr) {
        // Appends one enabled entry and saves the whole record. The caller has already checked
        // that no entry with the same entity, app and property key exists.
        DynamicObjectCollection collection = relatDynoArr.getDynamicObjectCollection("entry");
        DynamicObject entry = collection.addNew();
        entry.set("app", rp.getAppId());
        entry.set("entitytype", rp.getEntityNum());
        entry.set("propkey", propKey);
        entry.set("enable", "1");
        roleDimHelper.saveOne(relatDynoArr);
    }

    /**
     * 同步行级权限绑定的数据到角色
     */
    public static void syncAllRtPermRole() {
        // 1. 获取行级权限关联的数据，构建列表
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // A null filter reads every permission relation record with its entry rows.
        DynamicObject[] permRelates = serviceHelper.query("entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid", null);
        List<RelatePermInfo> relatePermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);
        List<RelatePermInfo> mainPermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);
        Arrays.stream(permRelates).forEach(it -> {
            // A main item carries only the main entity, app and permission; its own entity, app
            // and permission stay null. calcRtPermRole later sets its permission id.
            mainPermInfoList.add(new RelatePermInfo(null, null, null,
                    it.getString("entitytype.number"), it.getString("bizapp.id"),
                    it.getString("mainpermitem")));
            DynamicObjectCollection entryEntity = it.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(itm -> {
                String perm = itm.getString("permitemid");
                // A permitemid value may hold several permissions separated by commas. Each
                // becomes its own item, trimmed, so "a, b" gives items for "a" and "b". A null
                // permitemid throws NullPointerException here.
                if (perm.contains(",")) {
                    String[] split = perm.split(",");
                    for (String permStr : split) {
                        RelatePermInfo relatePermInfo = new RelatePermInfo(itm.getString("entitytypeid.number"), itm.getString("app.id"),
                                permStr.trim(), it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem"));
                        relatePermInfoList.add(relatePermInfo);
                    }
                } else {
                    RelatePermInfo relatePermInfo = new RelatePermInfo(itm.getString("entitytypeid.number"), itm.getString("app.id"),
                            perm.trim(), it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem"));
                    relatePermInfoList.add(relatePermInfo);
                }
            });
        });
        // 2. 根据行级权限，返回所有包含行级权限，但未包含其绑定权限的角色权限
        Map<String, List<RelatePermInfo>> resultRolePermMap = calcRtPermRole(relatePermInfoList, mainPermInfoList);
        // 3. 同步角色权限及维度
        syncRolePerms(resultRolePermMap);

    }

    /**
     * 计算所有需要补充包含行级权限的角色
     *
     * @param relatePermInfoList 行级关联权限
     * @param mainPermInfoList 主权限
     */
    public static LinkedHashMap<String, List<RelatePermInfo>> calcRtPermRole(List<RelatePermInfo> relatePermInfoList, List<RelatePermInfo> mainPermInfoList) {
        // The three sets collect every app, entity and mapped permission value from both lists.
        // Together they bound the role permission query.
        Set<String> appSet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Set<String> entitySet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Set<String> permIdSet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();
        // permMap turns the permission value on each returned role row back into the form held in
        // relatePermInfoList. The comparison below depends on this conversion.
        Map<String, String> permMap = PermRelateServiceHelper.getPermInfoNum();
        for (RelatePermInfo permInfo : mainPermInfoList) {
            appSet.add(permInfo.getmAppId());
            entitySet.add(permInfo.getmEntityNum());
            permIdSet.add(permInfoMap.get(permInfo.getmPermId()));
            // Changes the caller's main items in place, storing the mapped permission value on
            // each one.
            permInfo.setPermId(permInfoMap.get(permInfo.getmPermId()));
        }
        for (RelatePermInfo relatePermInfo : relatePermInfoList) {
            appSet.add(relatePermInfo.getAppId());
            entitySet.add(relatePermInfo.getEntityNum());
            permIdSet.add(permInfoMap.get(relatePermInfo.getPermId()));
        }
        // 4. 获取拥有相关权限项的角色权限
        long start = System.currentTimeMillis();
        // Returns one row per role permission found within the scope, each carrying its role, app,
        // entity and permission.
        List<RelatePermInfo> permInfoList = UserRoleServiceHelper.queryRoleIdSetByPermItemSet(appSet, entitySet, permIdSet, mainPermInfoList);
        LinkedHashMap<String, List<RelatePermInfo>> targetRolePermMap = new LinkedHashMap<>(permInfoList.size());
        LinkedHashMap<String, List<RelatePermInfo>> resultRolePermMap = new LinkedHashMap<>(permInfoList.size());
        for (RelatePermInfo perm : permInfoList) {
            perm.setPermId(permMap.get(perm.getPermId()));
            // Groups the rows by role, keeping roles in first-seen order.
            targetRolePermMap.computeIfAbsent(perm.getRole(), key -> new ArrayList<>(16)).add(perm);
        }
        // 5. 比对哪些角色缺少行级权限绑定的实体权限数据
        for (Map.Entry<String, List<RelatePermInfo>> entry : targetRolePermMap.entrySet()) {
            List<RelatePermInfo> relatePermInfos = entry.getValue();
            for (RelatePermInfo rp : relatePermInfoList) {
                String mEntity = rp.getmEntityNum();
                String mAppId = rp.getmAppId();
                String mPermId = rp.getmPermId();
                String entity = rp.getEntityNum();
                String appId = rp.getAppId();
                String permId = rp.getPermId();
                // A role qualifies for a relation item when it holds the item's main permission on
                // the main entity and app, but not the related permission. For example, role R
                // with (app A, entity E, view), checked against main (A, E, view) and related (A,
                // F, view), adds the item under R. Each check scans all of the role's rows.
                long mainCount = relatePermInfos.stream().filter(it -> it.getAppId().equals(mAppId) && it.getPermId().equals(mPermId) && it.getEntityNum().equals(mEntity)).count();
                long count = relatePermInfos.stream().filter(it -> it.getAppId().equals(appId) && it.getPermId().equals(permId) && it.getEntityNum().equals(entity)).count();
                if (mainCount > 0L && count == 0L) {
                    resultRolePermMap.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(16)).add(rp);
                }
            }
        }
        // Orders the roles by descending modifytime from perm_role. A role that perm_role does not
        // return is dropped from the result.
        LinkedHashMap<String, List<RelatePermInfo>> rolePermMap = new LinkedHashMap<>(permInfoList.size());
        // 按照修改时间倒序排序
        if (resultRolePermMap.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id",
                    new QFilter[]{new QFilter("id", "in", resultRolePermMap.keySet())}, "modifytime desc");
            for (DynamicObject obj : dynamicObjects) {
                rolePermMap.put(obj.getString("id"), resultRolePermMap.get(obj.getString("id")));
            }
        }
        // The elapsed time is measured from just before the role permission query.
        LOGGER.info(" calcRtPermRole cost time:{}", System.currentTimeMillis() - start);
        return rolePermMap;
    }


    /**
     * 同步行级权限操作日志
     */
    public static void writeOpLog(boolean isSuccess, String appId, String entityNum, String op, String opTName, String opFName) {
        // The description takes the success text or the failure text according to isSuccess. The
        // app identifier is resolved through PermCommonUtil, and the current user is taken from
        // the request context.
        ILogService service = ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(op);
        if (isSuccess) {
            appLogInfo.setOpDescription(opTName);
        } else {
            appLogInfo.setOpDescription(opFName);
        }
        appLogInfo.setBizObjID(entityNum);
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        service.addLog(appLogInfo);
    }

}
