/*
 * Reads a role's function permissions and works out, for each entity, which business-unit function
 * governs it, keeping the results in a form's page cache. Two paths load a role's data. ORM
 * queries on perm_roleperm give app-to-entity lists and app/entity/perm-item triples. Raw SQL
 * DataSets, joined across the permission and metadata databases, give an app-to-entity map that
 * leaves out related perm items. setAssignedAppEntity runs both paths and stores their results.
 * reloadAssignedBuCaFunc walks an entity/app/cloud node tree, picks a function id per entity
 * (entity-specific setting, else the app's assigned one, else "11") and writes the per-entity ids
 * and the union of the per-cloud sets back to the cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

public class HRRoleFunctionPermHelper {

    /**
     * Column aliases shared by the SQL text and the DataSet join, select and orderBy calls; each
     * value must equal the alias written in the SQL.
     */
    private static final String CLOUDL_NAME = "cloudl_name";
    private static final String APP_INDUSTRY = "app_industry";
    private static final String APP_NUM = "app_num";
    private static final String CLOUD_APP_DS = "cloudAppDS";
    //entd alias
    private static final String ENTD_ID = "entd_id";
    private static final String PERMITEML_NAME = "permiteml_name";
    private static final String FUNCPERM_ID = "funcperm_id";
    private static final String PERMITEM_NUM = "permitem_num";
    private static final String BURF_APPID = "burf_appid";
    private static final String FUNCPERM_ENTID = "funcperm_entid";
    private static final String PARENTID = "parentid";
    private static final String EXPAND = "_expand_";
    private static final String ADD_NODES = "_addNodes_";
    //entityDS alias
    private static final String ENTD_NUM = "entd_num";
    private static final String APP_ID = "app_id";
    private static final String PERMITEML_ID = "permiteml_id";
    private static final String CLOUDL_ID = "cloudl_id";
    private static final String ROLEPD_ENTNUM = "rolepd_entnum";
    private static final String ROLEPD_PERMITEMID = "rolepd_permitemid";

    private static final String ROLEPD_APPID = "rolepd_appid";
    //permItemDS  dataSet alias
    private static final String PERM_ITEM_DS = "permItemDS";
    private static final String ENTITY_DS = "entityDS";
    /**
     * Key under which each parentMap entry stores the key of its parent node;
     * reloadAssignedBuCaFunc climbs from entity to app to cloud through it.
     */
    private static final String PARENT_ID = "parentId";

    private static final Log LOGGER =
            LogFactory.getLog(HRRoleFunctionPermHelper.class);

    /**
     * Groups the entity numbers of a role's perm entries by biz app id, skipping entries with an
     * empty app id. An entity is appended once per entry, so it can repeat in an app's list.
     * Returns an empty map when the role has no perm record.
     */
    public static Map<String, List<String>> getRoleAppEntityRelate(String roleId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject[] rolePerms = helper.query("roleperm.entity,roleperm.permitem,roleperm.bizapp", new QFilter[]{new QFilter("roleid", "=",roleId)});
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(16);
        if(rolePerms == null || rolePerms.length == 0) {
            return appEntityMap;
        }
        // Only the first matching record's entry collection is read; any further records returned
        // for the same role are ignored.
        DynamicObjectCollection rolePermColl = rolePerms[0].getDynamicObjectCollection("roleperm");
        for(DynamicObject rolePerm : rolePermColl) {
            String appId =  rolePerm.getString("bizapp.id");
            if(HRStringUtils.isEmpty(appId)){
                continue;
            }
            List<String> entitySet = appEntityMap.get(appId) ;
            if(CollectionUtils.isEmpty(entitySet)) {
                entitySet = Lists.newArrayListWithCapacity(16);
                appEntityMap.put(appId, entitySet);
            }
            entitySet.add(rolePerm.getString("entity.number"));
    }
        LOGGER.info("GotRoleAppEntityRelate result: {}", appEntityMap);
        return appEntityMap;
    }

    /**
     * Flattens a role's perm entries into maps with the keys appId, entityNumber and permItemId.
     * Entries lacking an entity number or a perm item id are dropped, while the app id is stored
     * unchecked. Returns an empty list when the role has no perm record.
     */
    public static List<Map<String,String>> getRoleAppPermItems(String roleId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject[] rolePerms = helper.query("roleperm.entity,roleperm.permitem,roleperm.bizapp", new QFilter[]{new QFilter("roleid", "=",roleId)});
        List<Map<String, String>> appEntityMap = Lists.newArrayListWithCapacity(16);
        if(rolePerms == null || rolePerms.length == 0) {
            return appEntityMap;
        }
        DynamicObjectCollection rolePermColl = rolePerms[0].getDynamicObjectCollection("roleperm");
        rolePermColl.forEach(rolePerm -> {
            String entityNumber = rolePerm.getString("entity.number");
            String permItemId = rolePerm.getString("permitem.id");
            if(HRStringUtils.isNotEmpty(entityNumber) && HRStringUtils.isNotEmpty(permItemId)) {
                Map<String, String> itemMap =Maps.newHashMapWithExpectedSize(16);;
                itemMap.put("appId", rolePerm.getString("bizapp.id"));
                itemMap.put("entityNumber", entityNumber);
                itemMap.put("permItemId", permItemId);
                appEntityMap.add(itemMap);
            }

        });
        LOGGER.info("GotRoleAppPermItems result: {}", appEntityMap);
        return appEntityMap;
    }

    /**
     * Recomputes business-unit functions for every entity node of the tree. It reads the assigned
     * app-to-function map and the map of all known functions from the page cache, then fills
     * cloudBuCaFunc (cloud id → function ids) and entityBuCaFuncMap (entity number → app id →
     * function id). Both maps start empty on each call, so the cached results are replaced rather
     * than merged.
     */
    public static Map<String, Set<String>> reloadAssignedBuCaFunc(Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap, PermPageCacheUtil permPageCacheUtil){
        Map<String, Map<String, String>> assignedAppHrBuCaMap = permPageCacheUtil.getAssignedAppHrBuCaMap();
        Map<String, Set<String>> cloudBuCaFunc = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        Map<String, Map<String, String>> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
        LOGGER.info("loadAssignedBuCaFuncByFuncData assignedAppHrBuCaMap = {}",assignedAppHrBuCaMap);
        LOGGER.info("loadAssignedBuCaFuncByFuncData parentMap = {}",parentMap);
        loadAssignedBuCaFuncByFuncData(assignedAppHrBuCaMap,allHrBuCaMap, nodeMap, parentMap, cloudBuCaFunc, entityBuCaFuncMap);
        // Union over all clouds; for example, {c1:[a,b], c2:[b]} gives {a,b}.
        Set<String> assignedBuCaFuncIds = Sets.newHashSetWithExpectedSize(16);
        if(!CollectionUtils.isEmpty(cloudBuCaFunc)) {
            cloudBuCaFunc.forEach((cloudId, buCaFuncIds)->assignedBuCaFuncIds.addAll(buCaFuncIds));
        }
        permPageCacheUtil.setAssignedHrBuCaSet(assignedBuCaFuncIds);
        permPageCacheUtil.setEntityBuCaFuncMap(entityBuCaFuncMap);
        return cloudBuCaFunc;
    }

    /**
     * load page assigned BuCaFunc
     */
    private static void loadAssignedBuCaFuncByFuncData(Map<String, Map<String, String>> assignedAppHrBuCaMap,
                                                       Map<String, Map<String, Object>> allHrBuCaMap,
                                                       Map<String, Map<String, String>> nodeMap,
                                                       Map<String, Map<String, String>> parentMap,
                                                       Map<String, Set<String>> cloudBuCaFunc,
                                                       Map<String, Map<String, String>> entityBuCaFuncMap) {
        // get entity-specific business unit functions
        Map<String, Long> entitySpecFuncMap = getAllEntitySpecFunc();
        // Only keys ending in "#entity" are processed; app and cloud nodes are reached through
        // parentMap.
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            final String nodeKey = entry.getKey();
            if(!nodeKey.endsWith("#entity")) {
                continue;
            }
            // Climbs two levels: the entity's parent is its app node, and the app's parent is its
            // cloud node. A missing entry at either level throws NullPointerException, so
            // parentMap must contain both.
            final Map<String, String> entityMap =  parentMap.get(nodeKey);
            final String appKey = entityMap.get(PARENT_ID);
            final Map<String, String> appInfo = parentMap.get(appKey);
            final String cloudKey = appInfo.get(PARENT_ID);
            // The entity number is the text between the first "|" and the first "@"; for example,
            // the key "k|ent_a@x#entity" yields "ent_a". Both characters must be present, with "|"
            // before "@", or substring throws.
            final String entityNumber = nodeKey.substring(nodeKey.indexOf("|") + 1, nodeKey.indexOf("@"));

            // The cloud id is the part of the cloud key before the first "#"; for example,
            // "c1#cloud" gives "c1". Entities of the same cloud add to one shared set.
            final String[] cloudKeyArr = cloudKey.split("#");
            Set<String> buCaFuncSet = cloudBuCaFunc.computeIfAbsent(cloudKeyArr[0], it -> new HashSet<>());
            getBuCaFuncByDb(entitySpecFuncMap, assignedAppHrBuCaMap, allHrBuCaMap,
                    appKey, entityNumber, buCaFuncSet, entityBuCaFuncMap);
            cloudBuCaFunc.put(cloudKeyArr[0],buCaFuncSet);
        }
    }

    /**
     * Obtain the business unit function of an entity from its main organization property,
     * falling back to the function assigned to the app.
     */
    private static void getBuCaFunc(Map<String, Map<String, String>> assignedAppHrBuCaMap,
                                    Map<String, Map<String, Object>> allHrBuCaMap,
                                    String appKey,
                                    String entityNumber,
                                    Set<String> buCaFuncSet,
                                    Map<String, Map<String, String>> entityBuCaFuncMap) {
        // A metadata lookup failure is logged and then treated like an entity without metadata, so
        // the app fallback is used instead of the whole load failing.
        MainEntityType dataEntityType = null;
        try {
            // get by entity number
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            LOGGER.info("get dataEntityType error： {} ", entityNumber);
        }
        String mainOrg = "";
        String finalBuCaFuncId = "";
        if(Objects.isNull(dataEntityType)) {
           finalBuCaFuncId = getHrBuCaFuncIdByApp(assignedAppHrBuCaMap, appKey, finalBuCaFuncId);
        } else {
            //getMainOrgProp
            mainOrg = dataEntityType.getMainOrg();
            // Only an OrgProp main-org field carries an org function. Any other property type, or
            // a null property, leaves the id empty and leads to the app fallback.
            final DynamicProperty typeProperty = dataEntityType.getProperty(mainOrg);
            if(typeProperty instanceof OrgProp) {
                finalBuCaFuncId = ((OrgProp) typeProperty).getOrgFunc();
            }
            //If the main organization field does not contain the identification
            if(HRStringUtils.isEmpty(finalBuCaFuncId)) {
                finalBuCaFuncId = getHrBuCaFuncIdByApp(assignedAppHrBuCaMap, appKey, finalBuCaFuncId);
            }
        }
        // The id joins the set only when allHrBuCaMap has non-empty info for it, but it is
        // recorded per entity either way. So entityBuCaFuncMap can hold ids the set lacks, for
        // example "11" when allHrBuCaMap has no entry for it.
        final Map<String, Object> buCaInfo = allHrBuCaMap.get(finalBuCaFuncId);
        if(!CollectionUtils.isEmpty(buCaInfo)) {
            buCaFuncSet.add(finalBuCaFuncId);
        }

        // record the function id per entity and app
        Map<String, String> appBuCaFuncMap = entityBuCaFuncMap.getOrDefault(entityNumber, new HashMap<>());
        // The inner key is the app key with "#app" removed, for example "a1#app" → "a1". Another
        // app for the same entity adds a key; the same app overwrites its earlier id.
        appBuCaFuncMap.put(appKey.replace("#app", ""), finalBuCaFuncId);
        entityBuCaFuncMap.put(entityNumber, appBuCaFuncMap);
    }

    /**
     * Corresponding organizational functions, "11" when the app has none assigned
     */
    private static String getHrBuCaFuncIdByApp(Map<String, Map<String, String>> assignedAppHrBuCaMap,
                                               String appKey,
                                               String finalBuCaFuncId) {
        // Takes the text before the first "#" as the app id. The finalBuCaFuncId argument never
        // reaches the result: it is replaced by the app's non-empty "buCaFuncId", or else by "11"
        // when the app has no entry or an empty id.
        final String[] appArray = appKey.split("#");
        final String appId = appArray[0];
        final Map<String, String> buCaFuncMap = assignedAppHrBuCaMap.get(appId);
        boolean find = false;
        if(!CollectionUtils.isEmpty(buCaFuncMap)) {
            final String hrBuCaId = buCaFuncMap.get("buCaFuncId");
            if(HRStringUtils.isNotEmpty(hrBuCaId)) {
                finalBuCaFuncId = hrBuCaId;
                find = true;
            }
        }
        if(!find) {
            finalBuCaFuncId = "11";
        }
        return finalBuCaFuncId;
    }

    /**
     *  Get customized entity business unit
     */
    public static Map<String,Long> getAllEntitySpecFunc() {
        // Reads every hrcs_entityspecfunc row, with no filter, into entity → function id. If two
        // rows name the same entity, the later row wins.
        HRBaseServiceHelper specFuncHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        DynamicObject[] dynoArr = specFuncHelper.queryOriginalArray("entity,bucafunc", null);
        final HashMap<String, Long> entitySpecFuncMap = Maps.newHashMapWithExpectedSize(dynoArr.length);
        for(DynamicObject dyno : dynoArr) {
            entitySpecFuncMap.put(dyno.getString("entity"), dyno.getLong("bucafunc"));
        }
        return  entitySpecFuncMap;
    }

    /**
     * Chooses one entity's function id: its entity-specific id if entitySpecFuncMap has one, else
     * the app's assigned id, else "11". For example, an entity with spec id 5 gets "5" whatever
     * its app is assigned.
     */
    private static void getBuCaFuncByDb(Map<String, Long> entitySpecFuncMap,
                                        Map<String, Map<String, String>> assignedAppHrBuCaMap,
                                        Map<String, Map<String, Object>> allHrBuCaMap,
                                        String appKey,
                                        String entityNumber,
                                        Set<String> buCaFuncSet,
                                        Map<String, Map<String, String>> entityBuCaFuncMap) {

        // 1.Entities with customized entity business units;
        // 2.default business unit descriptor applicationAppId

        Long entitySpecFuncId = entitySpecFuncMap.get(entityNumber);
        String finalBuCaFuncId = "";
        if (Objects.isNull(entitySpecFuncId)) {
            //Organizational functions for non-customized entities
            finalBuCaFuncId  = getHrBuCaFuncIdByApp(assignedAppHrBuCaMap, appKey, finalBuCaFuncId);
        } else {
            //Organizational function of customized entity
            finalBuCaFuncId = entitySpecFuncId.toString();
        }

        // A spec id or app id unknown to allHrBuCaMap stays out of the cloud's set but is still
        // recorded per entity below.
        final Map<String, Object> buCaInfo = allHrBuCaMap.get(finalBuCaFuncId);

        if(!CollectionUtils.isEmpty(buCaInfo)) {
            buCaFuncSet.add(finalBuCaFuncId);
        }

        // getOrDefault followed by put creates the inner map on first use. One entity listed under
        // two apps keeps a separate id per app, keyed without "#app".
        Map<String, String> appBuCaFuncMap = entityBuCaFuncMap.getOrDefault(entityNumber, new HashMap<>());
        appBuCaFuncMap.put(appKey.replace("#app", ""), finalBuCaFuncId);
        entityBuCaFuncMap.put(entityNumber, appBuCaFuncMap);
    }


    /**
     * load role app entity perm data
     *
     * @param formView
     * @param roleId
     */
    public static void setAssignedAppEntity(IFormView formView, String roleId) {
        // The app-to-entity map comes from the SQL path, which leaves out related perm items,
        // while the perm-item list comes from the ORM query; both must be built for the same
        // roleId.
        Map<String, List<String>> roleAppEntityRelate = loadRolePermFromDB(roleId, formView);

        List<Map<String, String>> roleAppPermItems = getRoleAppPermItems(roleId);

        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());

        // The same list is stored both as the current data and as the original snapshot, so the
        // two start equal.
        permPageCacheUtil.updateFuncPermDataList(roleAppPermItems);
        permPageCacheUtil.setOriginalFuncPermDataList(roleAppPermItems);
        permPageCacheUtil.setAssignedAppEntity(roleAppEntityRelate);
    }


    /**
     * Returns app id → entity numbers for the role, built from SQL joins instead of the ORM. An
     * empty roleId returns an empty map without querying the database.
     */
    public static Map<String,List<String>> loadRolePermFromDB(String roleId, IFormView view) {
        if(HRStringUtils.isEmpty(roleId)) {
            return new HashMap<>();
        }

        // The current request language is bound as the locale filter of the name tables, so each
        // id matches one localized row.
        final String langStr = RequestContext.get().getLang().name();

        // Prefix of the DataSet keys; each query appends its own suffix so that the keys differ.
        final String algoKeyPrefix = "HRRoleFunctionPermHelper.loadRolePermFromDB.loadRolePermFromDB.";

        DataSet permItemDS = null;
        DataSet finalDS = null;
        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;
        DataSet rolePermAppDS = null;
        DataSet rolePermEntityDS = null;
        try {
            rolePermDS = getRolePermDS(roleId, algoKeyPrefix);

            cloudAppDS = getCloudAppDS(langStr, algoKeyPrefix);

            entityDS = getEntityDS(algoKeyPrefix);

            permItemDS = getPermItemDS(langStr, algoKeyPrefix);

            // The first join attaches cloud and app columns to each role perm detail, matching on
            // app id against the deployed apps from getCloudAppDS.
            rolePermAppDS = rolePermDS.join(cloudAppDS).on(HRRoleFunctionPermHelper.ROLEPD_APPID, HRRoleFunctionPermHelper.APP_ID)
                    .select(new String[]{HRRoleFunctionPermHelper.ROLEPD_ENTNUM, HRRoleFunctionPermHelper.ROLEPD_PERMITEMID},
                            new String[]{HRRoleFunctionPermHelper.CLOUDL_ID, HRRoleFunctionPermHelper.CLOUDL_NAME,
                                    HRRoleFunctionPermHelper.APP_ID, HRRoleFunctionPermHelper.APP_NUM,
                                    HRRoleFunctionPermHelper.APP_INDUSTRY}).finish();

            // The second join adds the entity id, number and name, matching the detail's entity
            // type against non-template entity numbers.
            rolePermEntityDS = rolePermAppDS.join(entityDS).on(HRRoleFunctionPermHelper.ROLEPD_ENTNUM, HRRoleFunctionPermHelper.ENTD_NUM)
                    .select(new String[]{HRRoleFunctionPermHelper.CLOUDL_ID, HRRoleFunctionPermHelper.CLOUDL_NAME,
                                    HRRoleFunctionPermHelper.APP_ID, HRRoleFunctionPermHelper.APP_NUM,
                                    HRRoleFunctionPermHelper.APP_INDUSTRY,
                                    HRRoleFunctionPermHelper.ROLEPD_PERMITEMID},
                            new String[]{HRRoleFunctionPermHelper.ENTD_NUM, HRRoleFunctionPermHelper.ENTD_ID, "entd_name"}).finish();

            finalDS = getFinalDS(permItemDS, rolePermEntityDS);

            // queryDataBySQL reads finalDS row by row, so it must finish before the finally block
            // closes the DataSets.
            return queryDataBySQL(finalDS, view);
        } finally {
            // Every DataSet is closed, including when a query or join throws partway through.
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, permItemDS,
                    cloudAppDS,
                    finalDS,
                    rolePermAppDS,
                    rolePermEntityDS);
        }

    }

    /**
     * Perm items with their name in the given locale, read from the permission database.
     */
    public static DataSet getPermItemDS(String langStr, String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission, "  SELECT"
                + " permiteml.fid permiteml_id, permiteml.FNAME permiteml_name,"
                + " permitem.fnumber permitem_num "
                + " FROM t_perm_permitem permitem "
                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{langStr});
    }
    //entd
    public static DataSet getEntityDS(String algoKeyPrefix) {
        // Runs on the metadata database and binds the current request language rather than a
        // passed-in one.
        return DB.queryDataSet(algoKeyPrefix + ENTITY_DS, DBRoute.meta, buildEntitySql().toString(), new Object[]{RequestContext.get().getLang().name()});
    }

    private static StringBuilder buildEntitySql() {
        // Only entity designs with FISTEMPLATE = '0' and a name row in the bound locale are
        // returned.
        return new StringBuilder().append("select entd.FID entd_id, entdl.fname entd_name, entd.fnumber entd_num ")
                .append("  from t_meta_entitydesign entd ")
                .append(" INNER JOIN t_meta_entitydesign_l entdl on (entd.fid = entdl.fid and entdl.FLOCALEID = ?) ")
                .append(" where entd.FISTEMPLATE = '0'");
    }

    public static DataSet getCloudAppDS(String langStr, String algoKeyPrefix) {
        // Apps with FDEPLOYSTATUS '2', joined to their cloud's name in the given locale; no app
        // name column is selected.
        return DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
                    " SELECT "
                        + " cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
                        + " app.fid app_id, app.fnumber app_num, "
                        + " app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});
    }

    public static DataSet getRolePermDS(String roleId,  String algoKeyPrefix) {
        // One row per detail of the role's perm records, giving the entity type, biz app and perm
        // item, read from the permission database.
        return DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
                " SELECT "
                    + " rolepd.fentitytypeid rolepd_entnum, "
                    + " rolepd.FBIZAPPID rolepd_appid, "
                    + " rolepd.FPERMITEMID rolepd_permitemid "
                    + " FROM t_perm_roleperm rolep "
                    + " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) "
                    + " WHERE rolep.FROLEID = ?", new Object[]{roleId});
    }

    public static DataSet getFinalDS(DataSet permItemDS, DataSet rolePermEntityDS) {
        // The third join adds the perm item id, number and name. Ordering by cloud, app, entity
        // number and perm item id fixes the order in which queryDataBySQL appends entities to each
        // app's list.
        return rolePermEntityDS
                .join(permItemDS).on(HRRoleFunctionPermHelper.ROLEPD_PERMITEMID, HRRoleFunctionPermHelper.PERMITEML_ID)
                .select(new String[]{HRRoleFunctionPermHelper.CLOUDL_ID, HRRoleFunctionPermHelper.CLOUDL_NAME,
                        HRRoleFunctionPermHelper.APP_ID, HRRoleFunctionPermHelper.APP_NUM,
                        HRRoleFunctionPermHelper.APP_INDUSTRY,
                        HRRoleFunctionPermHelper.ENTD_NUM, HRRoleFunctionPermHelper.ENTD_ID, "entd_name"},
                        new String[]{HRRoleFunctionPermHelper.PERMITEML_ID,
                        HRRoleFunctionPermHelper.PERMITEM_NUM, HRRoleFunctionPermHelper.PERMITEML_NAME}
                ).finish()
                .orderBy(new String[]{ HRRoleFunctionPermHelper.CLOUDL_ID + "   asc",
                        HRRoleFunctionPermHelper.APP_ID + "   asc",
                        HRRoleFunctionPermHelper.ENTD_NUM + " asc",
                        HRRoleFunctionPermHelper.PERMITEML_ID + "  asc"});
    }

    private static Map<String, List<String>> queryDataBySQL(DataSet ds, IFormView view) {
        // Maps each app id to another app id. A row whose app has no entry yields null and is
        // skipped below.
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();
        Map<String, Map<String, ArrayList<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(16);
        // Related perms are cached as JSON under "AllRelatedPerms" and built at most once per
        // page. After building, the value is read back from the cache, so both paths deserialize
        // the same JSON.
        String allRelatedPermStr = view.getPageCache().get("AllRelatedPerms");
        if(HRStringUtils.isEmpty(allRelatedPermStr)) {
            Map<String, Map<String, java.util.Set<String>>> entityPermMapCach = PermRelateServiceHelper.buildAllRelatedPerm();
            if(!CollectionUtils.isEmpty(entityPermMapCach)) {
                view.getPageCache().put("AllRelatedPerms", SerializationUtils.toJsonString(entityPermMapCach));
                allRelatedPermStr = view.getPageCache().get("AllRelatedPerms");
            }
        }

        boolean hasPermItems = false;

        if (HRStringUtils.isNotEmpty(allRelatedPermStr)) {
            // The JSON comes back as a plain Map: app id → entity number → list of perm item
            // numbers that count as related perms.
            entityPermMap = (Map<String, Map<String, ArrayList<String>>>) SerializationUtils.fromJsonString(allRelatedPermStr, Map.class);
            hasPermItems = true;
        }

        while(ds.hasNext()) {
            final Row row = ds.next();
            String   newAppId         = row.getString("app_id");
            // The row's app id is replaced by its mapped id, and the result map is keyed by that
            // mapped id.
            newAppId = extAppAndOrgnlAppRel.get(newAppId);
            String newEntityNumber = row.getString("entd_num");

            // An entity is added when the row's perm item is not a related perm of that app and
            // entity. With {"A0":{"ent1":["view"]}}, a row for A0, ent1 and view is skipped, while
            // ent1 with edit adds ent1 under A0. With no related perms cached, hasPermItems stays
            // false and the result is empty.
            if (hasPermItems && !HRStringUtils.isEmpty(newAppId) && (entityPermMap.get(newAppId) == null || (entityPermMap
                    .get(newAppId).get(newEntityNumber) == null || (!entityPermMap.get(newAppId).get(newEntityNumber)
                    .contains(row.getString("permitem_num")))))) {
                // Entities are appended once per qualifying row, so an entity with several
                // unrelated perm items appears several times.
                List<String> entitySet = appEntityMap.get(newAppId);
                if(CollectionUtils.isEmpty(entitySet)) {
                    entitySet = Lists.newArrayListWithCapacity(16);
                    appEntityMap.put(newAppId, entitySet);
                }
                entitySet.add(newEntityNumber);
            }

        }
        return appEntityMap;
    }

    /**
     * 获取所有实体权限项关联关系
     */
    public static Map<String, Set<String>> buildAllRelatedPerm() {
        // 获取全部的权限关联关系明细数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // The empty filter array reads every hrcs_permrelat record.
        DynamicObject[] permRelates = serviceHelper.query("entryentity.entitytypeid,entryentity.permitemid",
                new QFilter[]{});
        Map<String, Set<String>> entityPermMap = new HashMap<>(16);
        if (permRelates.length > 0) {
            for (DynamicObject permRelate : permRelates) {
                DynamicObjectCollection entry = permRelate.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : entry) {
                    // 实体标识
                    String entityTypeId = dy.getString("entitytypeid.id");
                    if(null == entityTypeId) {
                        continue;
                    }
                    // 权限项集合
                    Set<String> permItems = entityPermMap.get(entityTypeId);
                    if (null == permItems) {
                        permItems = new HashSet<>(16);
                        entityPermMap.put(entityTypeId, permItems);
                    }
                    // 权限项Id集合
                    Set<String> idSet = Arrays.stream(dy.getString("permitemid").split(","))
                            .collect(Collectors.toSet());
                    // permitemid holds comma-separated ids; for example, "101,102" adds "101" and
                    // "102". Merging into a set keeps an id named by several entries only once.
                    permItems.addAll(idSet);
                }
            }
        }
        // Keyed by entity type id alone, unlike the app → entity → items map that queryDataBySQL
        // reads.
        return entityPermMap;
    }
}
