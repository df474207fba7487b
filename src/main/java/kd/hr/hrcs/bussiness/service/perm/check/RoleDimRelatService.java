/*
 * Collects, for a set of roles, the dimension rules each role holds on one entity within one app
 * and business permission item. The rules can be narrowed to one property and the properties
 * nested under it, and they are returned grouped by role id. getRoleDimPropRelat queries
 * role-dimension records, re-checks every entry in memory and passes each match to
 * addRoleDimValue, which builds the RoleRuleInfo. initCrossot then uses getDimIdSet and
 * getDimAuthRange to copy crossot ids and auth range from entity-control rows onto those rules in
 * place. The other static methods read the admin-org dimension id and per-entity dimension lists,
 * and no state is kept between calls.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimEft;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * 获取角色维度列表
 */
public class RoleDimRelatService {
    private static final Log LOGGER = LogFactory.getLog(RoleDimRelatService.class);

    /**
     * 通过角色和实体编码获取角色对应的维度属性关系列表
     * @param roles 角色List
     * @param appId 应用Id
     * @param entityNum 当前实体编码
     * @param funcId 业务权限项
     * @param propKey 属性实体key
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelat(Set<String> roles,String appId, String entityNum, Long funcId, String propKey) {
        // Empty roles return an empty map at once, with no query; callers always get a mutable map
        // keyed by role id string.
        Map<String, List<RoleRuleInfo>> data = Maps.newHashMapWithExpectedSize(0);
        if(CollectionUtils.isEmpty(roles)) {
            return data;
        }
        // A null or empty propKey turns off property narrowing, so every entry for the entity and
        // app qualifies.
        boolean noPropKey = HRStringUtils.isEmpty(propKey);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(16);
        filterList.add(new QFilter("entry.entitytype","=",entityNum));
        filterList.add(new QFilter("entry.app","=",appId));
        filterList.add(new QFilter("role","in",roles));
        filterList.add(new QFilter("bucafunc","=",funcId));
        if(!noPropKey){
            // Matches the property itself or anything nested under it: propKey "org" selects "org"
            // and "org.parent" but not "orgunit", because the pattern needs the dot.
            QFilter selfQFilter = new QFilter("entry.propkey","=",propKey);
            QFilter cascadeQFilter = new QFilter("entry.propkey","like",propKey + ".%");
            selfQFilter = selfQFilter.or(cascadeQFilter);
            filterList.add(selfQFilter);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] relatDynoArr = helper.query("role,dimension,entry.propkey,entry.entitytype,entry.app,entry.propkey,entry.enable", HRPermCommonUtil.listToQFilters(filterList));

        // The filters choose which records come back, but each record's entry collection is still
        // checked below, so only entries for this entity and app become rules.
        for (DynamicObject relatDyno : relatDynoArr) {
            DynamicObjectCollection entryColl = relatDyno.getDynamicObjectCollection("entry");
            String roleId = relatDyno.getString("role.id");
            for(DynamicObject entryDyno : entryColl){
                String relatPropKey = entryDyno.getString("propkey");
                if(!HRStringUtils.equals(entityNum, entryDyno.getString("entitytype.number"))
                    || !HRStringUtils.equals(appId, entryDyno.getString("app.id"))) {
                    continue;
                }
                // Repeats the property rule in memory; noPropKey is tested first, so propKey + "."
                // is built only when propKey is set.
                if (noPropKey || HRStringUtils.equals(relatPropKey, propKey) ||
                        (relatPropKey.startsWith(propKey + "."))) {
                    // The role's list is created on the first matching entry, before
                    // addRoleDimValue decides whether to add anything, so a role whose matching
                    // entries are all skipped still appears with an empty list.
                    List<RoleRuleInfo> propList = data.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(16));
                    addRoleDimValue(roleId, entryDyno, relatDyno, propList);
                }
            }
        }
        LOGGER.info("HRDataPermService getRoleDimPropRelat() dataResult:{}", data);
        // Runs only after the map is complete, because it gathers dimension ids from every rule
        // before it queries entity control once.
        initCrossot(data, entityNum);
        return data;
    }

    /**
     * Rules with no matching entity-control row keep their crossot and auth range unchanged.
     */
    private static void initCrossot(Map<String, List<RoleRuleInfo>> roleDimPropRelat,String entityNum) {
        Set<Long> dimIdSet = getDimIdSet(roleDimPropRelat);
        List<DimEft> dimAuthRangeList = getDimAuthRange(entityNum, dimIdSet);
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {

            for (RoleRuleInfo rr : entry.getValue()) {
                // A rule matches the first row with the same dimension id and a property key that
                // is equal when case is ignored; the whole list is scanned for each rule.
                Optional<DimEft> first = dimAuthRangeList.stream().filter(it -> it.getDimensionId().equals(rr.getDimensionId()) && it.getPropKey().equalsIgnoreCase(rr.getPropkey())).findFirst();
                if (!first.isPresent()){
                    continue;
                }
                rr.setCrossot(first.get().getCrossot());
                rr.setAuthRange(first.get().getAuthRange());
            }
        }
    }

    /**
     * Returns one DimEft per entity-control entry row of the entity whose dimension is in
     * dimIdSet, carrying that row's auth range, crossot ids, property key and dimension id.
     */
    public static List<DimEft> getDimAuthRange(String entityNum, Set<Long> dimIdSet) {
        List<DimEft> dimEftLst = Lists.newArrayListWithExpectedSize(16);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(16);
        qFilters.add(new QFilter("entitytype", "=", entityNum));
        qFilters.add(new QFilter("entryentity.dimension", "in", dimIdSet));
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] dyns = entityCtrlHelper.query(
                "entitytype,entryentity.dimension,entryentity.authrange,entryentity.crossot,entryentity.propkey",
                HRPermCommonUtil.listToQFilters(qFilters));
        List<Long> crossot = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection entryColl =
                    dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : entryColl) {
                DynamicObjectCollection croDy = dy.getDynamicObjectCollection("crossot");
                if (Objects.nonNull(croDy)) {
                    // Each crossot row points to base data through fbasedataid; its primary key is
                    // turned into a Long through its string form.
                    crossot = croDy.stream().map(it -> Long.parseLong(it.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
                }
                String dbPropKey = dy.getString("propkey");
                Long dimensionId = dy.getLong("dimension.id");
                DimEft dimEft = new DimEft(dy.getString("authrange"), crossot, dbPropKey, dimensionId);
                dimEftLst.add(dimEft);
            }
        }
        return dimEftLst;
    }

    /**
     * 获取维度Id
     */
    private static Set<Long> getDimIdSet(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        // Gathers dimension ids over all roles into one set, so a dimension used by several roles
        // is queried only once.
        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            dimIdSet.addAll(entry.getValue().stream().map(RoleRuleInfo::getDimensionId).collect(Collectors.toSet()));
        }
        return dimIdSet;
    }

    private static void addRoleDimValue(String roleId, DynamicObject entryDyno, DynamicObject relatDyno, List<RoleRuleInfo> propList) {
        // The system parameter is read on each call. With it off, every entry becomes a rule; with
        // it on, only entries whose enable flag is true do, so a disabled entry is dropped only
        // when the parameter is on.
        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        if(!customEntityDim || (customEntityDim && entryDyno.getBoolean("enable"))) {
            // Entity number and property key come from the entry, while dimension id and number
            // come from the parent role-dimension record; the entry's enable flag is stored as
            // read.
            RoleRuleInfo roleRuleInfo = new RoleRuleInfo(
                    roleId,
                    entryDyno.getString("entitytype.number"),
                    relatDyno.getLong("dimension.id"),
                    relatDyno.getString("dimension.number"),
                    entryDyno.getString("propkey"),
                    entryDyno.getBoolean("enable"));
            String dimEntityNumber = relatDyno.getString( "dimension.entitytype.number");
            roleRuleInfo.setDimEntityNumber(dimEntityNumber);
            roleRuleInfo.setDimensionType(relatDyno.getString("dimension.datasource"));
            roleRuleInfo.setDimensionShowType(relatDyno.getString("dimension.showtype"));
            roleRuleInfo.setOrgFuncId(relatDyno.getLong("dimension.hrbu.id"));
            // The history-model flag stays false unless the dimension has an entity number and the
            // history service reports a template other than the common one for it.
            Boolean isHisModel = Boolean.FALSE;
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) { // 是否启用新历史模型
                String hisModelType = HisCommonService.getInstance().entityInhRelation(dimEntityNumber);
                if(!HRStringUtils.equals(hisModelType, EnumEntityTpl.COMMON_TPL.getNumber())) {
                    isHisModel = Boolean.TRUE;
                }
            }
            roleRuleInfo.setHisModel(isHisModel);
            propList.add(roleRuleInfo);
        }
    }

    /**
     * 获取管理组织维度ID
     */
    public static Long getAdminOrgDimId() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Reads the dimension flagged as admin org; returns null when no such dimension exists.
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("isadminorg", "=", "1"));
        if (dyno == null) {
            return null;
        } else {
            return dyno.getLong("id");
        }
    }

    /**
     * Groups the entity-control entry rows matched by the caller's filter by entity number; each
     * row becomes a map with the keys dim, ismust and propkey.
     */
    public static Map<String, List<Map<String,Object>>> getEntityDimList(QFilter entityDimQfilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        // An original-collection query yields one flat row per entry, so entry fields are read
        // below by their dotted names.
        DynamicObjectCollection dimArr = helper.queryOriginalCollection("entryentity.dimension,entitytype.number,entryentity.ismust,entryentity.propkey", new QFilter[]{entityDimQfilter});
        // Sized by row count, which is an upper bound on the number of distinct entities.
        Map<String, List<Map<String,Object>>> mapResult = Maps.newHashMapWithExpectedSize(dimArr.size());
        for (DynamicObject dy : dimArr){
            String entityNum = dy.getString("entitytype.number");
            Long dim = dy.getLong("entryentity.dimension");
            Boolean isMust = dy.getBoolean("entryentity.ismust");
            String propKey = dy.getString("entryentity.propkey");
            Map<String, Object> dimMap = new HashMap<>(2);
            dimMap.put("dim",dim);
            dimMap.put("ismust",isMust);
            dimMap.put("propkey",propKey);
            mapResult.computeIfAbsent(entityNum,key -> new ArrayList<>(16)).add(dimMap);
        }
        return mapResult;
    }


}
