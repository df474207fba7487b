/*
 * Resolves names and codes from a permission-initialization import to stored ids: business units,
 * data rules, apps, permission items, dimensions and dimension values. It also builds a per-role
 * snapshot of existing role configuration, and validates dates and sheet names. Several lookups
 * load a whole table into an instance map on first use and answer later calls from that map.
 * getRoleInitInfo runs a chain of queries keyed by role ids, fills one RoleInfoData per role
 * number, then enriches each with entity data rules and field lists through initEntityInfo. Date
 * helpers accept either a localized year-month-day pattern or fixed numeric patterns.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

/**
 * The five cache maps are plain HashMaps with no locking and are never cleared, so each instance
 * keeps what it first loaded for its whole lifetime.
 */
public class PermInitImportService {
    private static final Log LOGGER = LogFactory.getLog(PermInitImportService.class);

    /**
     * Business unit name to id, filled by the first getBuId call; when two rows share a name, the
     * later row overwrites the earlier one.
     */
    private Map<String, Long> buMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Data rule number to id, filled by the first queryDataRuleColByNumber call.
     */
    private Map<String, Long> drMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * App number to app id, kept as a string.
     */
    private Map<String, String> appMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Permission item name to id, filled by the first getPermItemId call.
     */
    private Map<String, String> permMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Dimension number, trimmed, to id; whether disabled dimensions are present depends on the
     * flag passed to the first getDims call.
     */
    private Map<String, Long> dimMap = Maps.newHashMapWithExpectedSize(16);

    public Long getBuId(String buName) {
        // An empty map is the load-once test, so a table with no rows is queried again on every
        // call; an unknown name returns null.
        if (buMap.size() == 0) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
            DynamicObjectCollection dys = hrBaseServiceHelper.queryOriginalCollection("id,name", null);
            for (DynamicObject obj : dys) {
                buMap.put(obj.getString("name"), obj.getLong("id"));
            }
        }
        return buMap.get(buName);
    }

    public List<Long> getBuIdByCode(Set<String> buCodeSet, Long buFunId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        // Returns org ids whose number is in the set; codes with no matching org are dropped, so
        // the list can be shorter than the set and has no positional link to it.
        DynamicObjectCollection dys = helper.queryOriginalCollection("id,number",
                new QFilter[]{new QFilter("number", "in", buCodeSet)});
       return dys.stream().map(it->it.getLong("id")).collect(Collectors.toList());
    }

    /**
     * query data rule id by rule number.
     *
     * @return data rule id, or null if no rule has the number
     */
    public Long queryDataRuleColByNumber(String drCode) {
        // Only number and id are cached from each row, and a repeated number keeps the id of the
        // later row.
        if (drMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_datarule");
            DynamicObjectCollection dys = dataRuleHelper.queryOriginalCollection("id, number, entitynum, enable", null);
            for (DynamicObject obj : dys) {
                drMap.put(obj.getString("number"), obj.getLong("id"));
            }
        }
        return drMap.get(drCode);
    }

    public String getAppId(String appCode) {
        if (appMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            DynamicObjectCollection dys = dataRuleHelper.queryOriginalCollection("id, number", null);
            for (DynamicObject obj : dys) {
                appMap.put(obj.getString("number"), obj.getString("id"));
            }
        }
        return appMap.get(appCode);
    }


    /**
     * The result lines up with the input by position, and a name with no permission item yields
     * null at that spot, e.g. names [A, B] with only A known give [idA, null].
     */
    public List<String> getPermItemId(List<String> names) {
        if (permMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("perm_permitem");
            DynamicObjectCollection dys = dataRuleHelper.queryOriginalCollection("id, name", null);
            for (DynamicObject obj : dys) {
                permMap.put(obj.getString("name"), obj.getString("id"));
            }
        }

        List<String> list = Lists.newArrayListWithExpectedSize(names.size());
        for (String name : names) {
            list.add(permMap.get(name));
        }
        return list;
    }

    /**
     * Lists the permission item ids registered for the entity in function permissions, minus two
     * fixed item ids; getRoleInitInfo excludes the same two ids, so changes should be made in both
     * places.
     */
    public List<String> getEntityItems(String entityNum) {
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("perm_functionperm");
        DynamicObjectCollection dynamicObjects = permHelper.queryOriginalCollection("permitem",
                new QFilter[]{new QFilter("entitytype", "=", entityNum)
                        , new QFilter("permitem", "not in", Sets.newHashSet("4730fc9f000003ae", "47a833dae26edd6b"))});
        return dynamicObjects.stream().map(it -> it.getString("permitem")).collect(Collectors.toList());
    }

    /**
     * The flag matters only on the call that fills the cache. If that call passes true, a later
     * call with false still gets the enabled-only map. The live cache map is returned, so caller
     * edits persist into later calls.
     */
    public Map<String, Long> getDims(boolean isDis) {
        if (dimMap.size() == 0) {
            DynamicObjectCollection dys = null;
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_dimension");
            if(isDis){
                dys = dataRuleHelper.queryOriginalCollection("id, number", new QFilter[]{new QFilter("enable","=",'1')});
            }else{
                dys = dataRuleHelper.queryOriginalCollection("id, number", null);
            }

            for (DynamicObject obj : dys) {
                // Numbers are trimmed before use as keys, so a stored number with stray spaces
                // still matches a trimmed cell value.
                dimMap.put(obj.getString("number").trim(), obj.getLong("id"));
            }
        }

        return dimMap;
    }

    /**
     * Turns a cell code into a dimension value for the dimension with this id. For a basedata
     * source, it queries the referenced entity by number and takes the first id. For an enum
     * source, it maps the display value to the stored value. Any other source, or no match, gives
     * null.
     */
    public Object getDimVal(String code, Long dimId, String dimType) {
        Object val = null;
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "=", dimId)});
        // val is reassigned for each matching row, so the last row processed decides the result.
        for (DynamicObject dim : dimArr) {
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                String entityId = dim.getString("entitytype.id");
                if (!HRStringUtils.isEmpty(entityId)) {
                    HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
                    DynamicObjectCollection bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[]{new QFilter("number", "=", code)});
                    List<Object> id = bdCol.stream().map(it -> it.get("id")).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(id)) {
                        val = id.get(0);
                    }
                }
            } else if ( HRStringUtils.equals("enum", datasource)) {
                // Collectors.toMap throws IllegalStateException if two enum entries share a
                // display value.
                Map<String, String> enumVal = dim.getDynamicObjectCollection("entry").stream().collect(Collectors.toMap(it -> it.getString("displayvalue"), it -> it.getString("value")));
                val = enumVal.get(code);
            }
        }

        return val;
    }

    public Set<String> getAllDimValTip(){
        // The listed spellings of all, plus the localized label, mean every value in a cell;
        // matching is exact set membership, so only these forms are recognized.
        Set<String> set = Sets.newHashSet("all","All","ALL","aLL","alL","aLl","AlL");
        String all = ResManager.loadKDString("不限","PermInitImportService_1","hrmp-hrcs-formplugin",
                new Object[0]);
        set.add(all);

        return set;
    }

    /**
     * roles holds role numbers, and roleNumIdMap values are role ids used to filter the hrcs role
     * tables. The result is keyed by role number. A role gets an entry only if it has at least one
     * role-permission entry row, because entries are created inside that loop.
     */
    public Map<String, RoleInfoData> getRoleInitInfo(Set<String> roles, Map<String, String> roleNumIdMap, Map<String, Set<String>> roleEntityMap,
                                                     Map<String, Set<String>> roleBdEntityMap) {
        //角色数据范围
        Map<String, String> roleProMap = Maps.newHashMapWithExpectedSize(roleNumIdMap.size());
        HRBaseServiceHelper hrRole = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection roleIdDys = hrRole.queryOriginalCollection("id,property", new QFilter[]{new QFilter("id", "in", roleNumIdMap.values())});
        for(DynamicObject rid : roleIdDys){
            roleProMap.put(rid.getString("id"), rid.getString("property"));
        }
        //CAF业务单元
        Map<Long, String> buMap = Maps.newHashMapWithExpectedSize(16);
        List<String> buList = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObjectCollection budys = buHelper.queryOriginalCollection("id,name", new QFilter[]{new QFilter("issyspreset", "=", "1")});
        for (DynamicObject dy : budys) {
            String name = dy.getString("name");
            Long id = dy.getLong("id");
            // buList collects every preset unit name, and that same list instance is set on every
            // RoleInfoData.
            buList.add(name);
            buMap.put(id, name);
        }

        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObjectCollection roleDims = roleDimHelper.queryOriginalCollection("role.id,dimension.id,dimension.number,dimension.teamtype,bucafunc.id",
                new QFilter[]{new QFilter("role.id", "in", roleNumIdMap.values())});
        //<角色ID，cafbu, 维度>
        Table<String, String, List<DimValueBean>> roleBuDimTb = HashBasedTable.create();
        for (DynamicObject dy : roleDims) {
            String roleId = dy.getString("role.id");
            // Resolves the unit name only among preset units, since buMap here was built from the
            // issyspreset filter.
            String buName = buMap.get(dy.getLong("bucafunc.id"));
            Long dimId = dy.getLong("dimension.id");
            String dimCode = dy.getString("dimension.number");
            Long dimTypeId = dy.getLong("dimension.teamtype");

            DimValueBean dimValueBean = new DimValueBean();
            dimValueBean.setDimId(dimId);
            dimValueBean.setOtClassifyId(dimTypeId);
            dimValueBean.setDimCode(dimCode);

            // Groups dimension beans into one list per cell, keyed by role id and business unit
            // name.
            if (roleBuDimTb.contains(roleId, buName)) {
                roleBuDimTb.get(roleId, buName).add(dimValueBean);
            } else {
                List<DimValueBean> dimValueBeans = Lists.newArrayListWithExpectedSize(4);
                dimValueBeans.add(dimValueBean);
                roleBuDimTb.put(roleId, buName, dimValueBeans);
            }
        }

        //hrcs_rolebucafunc:hrbucafunc,role 业务单元
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObjectCollection roleBu = roleBuHelper.queryOriginalCollection("hrbucafunc,role", new QFilter[]{new QFilter("role", "in", roleNumIdMap.values())});
        Map<String, List<String>> roleBuMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : roleBu) {
            Long buId = dy.getLong("hrbucafunc");
            String roleId = dy.getString("role");
            // Role id to unit names in query order; a unit that is not preset maps to a null name
            // in the list.
            roleBuMap.computeIfAbsent(roleId, key -> new ArrayList<>(16)).add(buMap.get(buId));
        }

        //角色下选择的业务对象
        HRBaseServiceHelper role = new HRBaseServiceHelper("perm_role");
        DynamicObjectCollection roleDys = role.queryOriginalCollection("id,number", new QFilter[]{new QFilter("number", "in", roles)});
        // These perm_role ids become roleId below and are used as keys into maps built from hrcs
        // role ids, so scope, units and dimensions are found only when the ids coincide.
        List<String> ids = roleDys.stream().map(it -> it.getString("id")).collect(Collectors.toList());
        Map<String, RoleInfoData> roleExcelData = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject[] dyns = roleHelper.query("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid", new QFilter[]
                {new QFilter("roleid", "in", ids)});
        for(DynamicObject dy:dyns){
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("roleperm");
            String roleNum = dy.getString("roleid.number");
            String roleId = dy.getString("roleid.id");
            for (DynamicObject entryDy : entry) {
                String entityNum = entryDy.getString("entity.number");
                String appNum = entryDy.getString("bizapp.number");
                String permName = entryDy.getString("permitem.name");
                String permId = entryDy.getString("permitem.id");
                // The setters below run for every entry row of a role and write the same values
                // each time, so only the app, entity and permission collections actually grow.
                RoleInfoData excelData = roleExcelData.computeIfAbsent(roleNum, key -> new RoleInfoData());
                excelData.setRoleNum(roleNum);
                excelData.setBuType(buList);
                excelData.setDataScope(roleProMap.get(roleId));
                excelData.getAppSet().add(appNum);
                excelData.setRoleBuType(roleBuMap.get(roleId));
                // row returns a live view of this role's row in the table, mapping business unit
                // name to dimension beans.
                excelData.setDimValuesMap(roleBuDimTb.row(roleId));
                excelData.getEntityNumberMap().computeIfAbsent(appNum,key->new HashSet<>(16)).add(entityNum);
                // The same two fixed permission item ids excluded in getEntityItems are kept out
                // of the per-entity permission lists.
                if(!HRStringUtils.equals("4730fc9f000003ae",permId) && !HRStringUtils.equals("47a833dae26edd6b", permId)){
                    ObjStatus objStatus = new ObjStatus();
                    objStatus.setName(permName);
                    objStatus.setPermId(permId);
                    excelData.getEntityNumPermMap().computeIfAbsent(entityNum,key->new ArrayList<>(16)).add(objStatus);
                }
            }
        }

        // The list holds the same RoleInfoData objects as the map, so initEntityInfo enriches the
        // returned map in place.
        List<RoleInfoData> data = new ArrayList<>(roleExcelData.values());
        initEntityInfo(data, roleEntityMap, roleBdEntityMap);

        return roleExcelData;
    }

    /**
     * 填充实体数据规则和字段属性
     *
     * @param data
     */
    private void initEntityInfo(List<RoleInfoData> data, Map<String, Set<String>> roleEntityMap, Map<String, Set<String>> roleBdEntityMap) {
        // Entity and base-data entity sets come from the caller, keyed by role number. Both kinds
        // add rules to the same data rule map, so an entity present in both sets gets its rules
        // appended twice.
        for (RoleInfoData roleInfoData : data) {
            String roleNum = roleInfoData.getRoleNum();

            Set<String> entitySet = roleEntityMap.get(roleNum);
            Set<String> bdEntitySet = roleBdEntityMap.get(roleNum);

            if (CollectionUtils.isNotEmpty(entitySet)) {
                initEntityDr(entitySet,roleInfoData);
                for (String entityNum : entitySet) {
                    initEntityField(entityNum, roleInfoData, "entity");
                }
            }

            if(CollectionUtils.isNotEmpty(bdEntitySet)){
                initEntityDr(bdEntitySet,roleInfoData);
                for (String entityNum : bdEntitySet) {
                    initEntityField(entityNum, roleInfoData, "bd");
                }
            }
        }
    }

    /**
     * Field ids come from the metadata property parser; the bd type adds the flag that includes
     * base-data properties, and the result goes to a separate map. Any exception, such as an
     * unknown entity number, is logged and leaves no entry for that entity.
     */
    private void initEntityField(String entityNum, RoleInfoData roleInfoData, String type) {
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
            Map<String, Object> customs = new HashMap<>(1);
            boolean isBd = HRStringUtils.equals("bd", type);
            if(isBd){
                customs.put("param_ifShowBaseDataProp", "true");
            }
            List<Map<String, String>> propertyMap = customQuery.parseProperty(mainEntityType, null, customs, "1=1");
            Set<String> fields = propertyMap.stream().map(it -> it.get("field_id")).collect(Collectors.toSet());
            if(isBd){
                roleInfoData.getEntityBdFieldProMap().put(entityNum,fields);
            }else{
                roleInfoData.getEntityFieldProMap().put(entityNum,fields);
            }
        } catch (Exception ex) {
            LOGGER.error("initEntityField error:",ex);
        }
    }

    /**
     * One query covers the whole set, and rules are grouped by entity number and appended to any
     * list already present, with no de-duplication.
     */
    private void initEntityDr(Set<String> entitySet, RoleInfoData roleInfoData) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("number,name,status,enable,entitynum.number",
                new QFilter[]{new QFilter("entitynum.number", "in", entitySet)});
        for (DynamicObject obj : dynamicObjects) {
            String entityNum = obj.getString("entitynum.number");
            ObjStatus objStatus = new ObjStatus();
            objStatus.setEnable(obj.getString("enable"));
            objStatus.setStatus(obj.getString("status"));
            objStatus.setNumber(obj.getString("number"));
            objStatus.setName(obj.getString("name"));
            roleInfoData.getEntityDataRuleMap().computeIfAbsent(entityNum, key-> new ArrayList<>(16)).add(objStatus);
        }
    }

    /**
     * A user can have several permission files, one per org row, so results are grouped by user
     * number; users with no file are absent from the map.
     */
    public Map<String, List<ObjStatus>> getUserPermFile(Set<String> userCodeSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        Map<String, List<ObjStatus>> userPermFileMap = Maps.newHashMapWithExpectedSize(userCodeSet.size());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("user.number,org.id,org.number,permfileenable,username",
                new QFilter[]{new QFilter("user.number", "in", userCodeSet)});
        for (DynamicObject obj : dynamicObjects) {
            String userNum = obj.getString("user.number");
            ObjStatus objStatus = new ObjStatus();
            objStatus.setNumber(userNum);
            objStatus.setStatus(obj.getString("permfileenable"));
            objStatus.setOrgNumber(obj.getString("org.number"));
            objStatus.setOrgId(obj.getLong("org.id"));
            userPermFileMap.computeIfAbsent(userNum, key-> new ArrayList<>(16)).add(objStatus);
        }
        return userPermFileMap;
    }

    /**
     * Returns the entity number referenced by the base-data property, or null after logging if
     * parsing throws.
     */
    public String getBdEntity(String entityNum, String bdPro) {
        String targetEntityNumber = null;
        try{
            targetEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNum,bdPro);
        }catch (Exception ex){
            LOGGER.error("getBdEntity error:",ex);
        }
        return targetEntityNumber;
    }

    /**
     * These localized labels both detect and build the localized date pattern used by parseDate
     * and checkDate.
     */
    public String getYear(){
        return ResManager.loadKDString("年", "PermInitImportService_1", "hrmp-hrcs-business", new Object[0]);
    }

    public String getMonth(){
        return ResManager.loadKDString("月", "PermInitImportService_2", "hrmp-hrcs-business", new Object[0]);
    }

    public String getDay(){
        return ResManager.loadKDString("日", "PermInitImportService_3", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * A string containing the year label is parsed with a pattern such as yyyy年MM月dd日, e.g.
     * 2016年08月16日. Other strings go to HRDateTimeUtils.parseDate. A ParseException is logged and
     * returns null. SimpleDateFormat is lenient by default, so month 13 rolls into the next year.
     */
    public Date parseDate(String dateString){
        Date date = null;
        try{
            if(HRStringUtils.isNotEmpty(dateString) && dateString.contains(getYear())){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy"+getYear()+"MM"+getMonth()+"dd"+getDay());
                date = sdf.parse(dateString);
            }else{
                date = HRDateTimeUtils.parseDate(dateString);
            }
        }catch (ParseException ex){
            LOGGER.error("parseDate error",ex);
        }
        return date;
    }

    public String dealSheetName(String sheetName){
        // Excel limits sheet names to 31 characters, so longer names are cut to their first 31.
        if(sheetName.length() > 31){
            return sheetName.substring(0, 31);
        }else{
            return sheetName;
        }
    }

    public boolean containsValue(String sheetName){
        // True when any template name contains sheetName as a substring, not only on exact
        // equality; an empty sheetName matches whenever any template name exists.
        long count = PermTemplateFieldMap.getTemplateNames().values().stream().filter(it -> it.contains(sheetName)).count();
        return count > 0;
    }

    /**
     * Tries four patterns in a fixed order and returns the first that parses, so an earlier
     * pattern wins when several would accept a string. Each failure is logged at debug level. When
     * none fits, it throws ParseException with error offset -1.
     */
    public static java.util.Date parseDateString(String dateStr) throws ParseException {
        try {
            // src format: 08/16/2016
            return HRDateTimeUtils.parseDate(dateStr,"MM/dd/yyyy");
        } catch (ParseException e) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("parseDate info:" + dateStr + ","+"fmt:"+"MM/dd/yyyy");
            }
            try {
                // src format: 2016/08/06 18:00:48
                return HRDateTimeUtils.parseDate(dateStr,"yyyy/MM/dd HH:mm:ss");
            } catch (ParseException e1) {
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("parseDate info:" + dateStr + ","+"fmt:"+"yyyy/MM/dd HH:mm:ss");
                }
                try {
                    return HRDateTimeUtils.parseDate(dateStr,"yyyy/MM/dd");
                } catch (ParseException e2) {
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("parseDate info:" + dateStr + ","+"fmt:"+"yyyy/MM/dd");
                    }
                    try {
                        return HRDateTimeUtils.parseDate(dateStr,"yyyy-MM-dd");
                    } catch (ParseException e3) {
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug("parseDate info:" + dateStr + ","+"fmt:"+"yyyy-MM-dd");
                        }
                        throw new ParseException("can not understand your format", -1);
                    }
                }
            }
        }
    }

    /**
     * Uses the same localized branch as parseDate, but other strings are checked against
     * parseDateString's fixed patterns rather than HRDateTimeUtils.parseDate(String), so checkDate
     * and parseDate need not agree on a string.
     */
    public boolean checkDate(String startTime){
        boolean check;
        try{
            if(HRStringUtils.isNotEmpty(startTime) && startTime.contains(getYear())){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy"+getYear()+"MM"+getMonth()+"dd"+getDay());
                sdf.parse(startTime);
            }else{
                parseDateString(startTime);
            }
            check = true;
        }catch(ParseException ex){
            check = false;
        }
        return check;
    }

    /**
     * Returns nothing: it adds structure project number to id into the caller's map, overwriting
     * any dimension entry with the same number.
     */
    public void getOtDim(Map<String, Long> dimMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] dynamicObjects  = helper.queryOriginalArray("id,number",null);
        if(dynamicObjects != null){
            for (DynamicObject dynamicObject : dynamicObjects) {
                dimMap.put(dynamicObject.getString("number"),dynamicObject.getLong("id"));
            }
        }
    }
}
