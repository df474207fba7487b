/*
 * Reads which apps a role holds permissions in, which enabled ca control functions are linked to
 * those apps, and which business-unit assignments the role already has. getBusinessFunction chains
 * getAppId into getHRBuCaFuncList and stops when the list is empty. When a non-empty role is
 * loaded from the database, it stores the role's hrcs_rolebu rows in the form's page cache as JSON
 * lists keyed per function. getHRBuCaFuncByAppId is the shared core: it left-joins enabled
 * functions with their app links and gathers each function's app ids into a set.
 * getHRBuCaFuncList, getHRBuCaFuncMapByAppId and getAllHRBuCaFuncMap each reshape that result.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * ca管控助手
 */
public class HrbuCaControlHelper {
    /**
     * Entity holding the app-to-business-type links that getHRBuCaFuncByAppId joins against the
     * function table.
     */
    public static final String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";
    private static final Log LOGGER = LogFactory.getLog(HrbuCaControlHelper.class);

    /**
     * The only lasting effect is the page cache write; businessList only decides whether to go on,
     * and is then logged.
     */
    public static void getBusinessFunction(String roleId, IFormView view, boolean loadFromDb) {
        Set<String> appIds = getAppId(roleId);
        List<Map<String, String>> businessList = getHRBuCaFuncList(appIds);
        // Because the left join keeps every enabled function, this list is empty only when no
        // enabled function exists at all, whatever apps the role has.
        if (CollectionUtils.isEmpty(businessList)) {
            return;
        }

        IPageCache pageCache = view.getPageCache();
        // 角色才有
        if (HRStringUtils.isNotEmpty(roleId) && loadFromDb) {
            Map<String, List<Map<String, Object>>> assignedBuMap = Maps.newHashMapWithExpectedSize(16);

            HRBaseServiceHelper hrRoleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
            // 将查询到的bu直接放入页面缓存，不做权限动作检查
            queryBuAssignedForRole(roleId, hrRoleBuHelper, assignedBuMap);
            Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);

            // Each cache key holds a JSON array of {org, containssub, hrbuca} maps, one per
            // assignment row of that function.
            assignedBuMap.forEach((key, value) -> pageBuCacheMap.put(key, SerializationUtils.toJsonString(value)));

            // A role with no assignment rows leaves the page cache untouched.
            if (!CollectionUtils.isEmpty(pageBuCacheMap)) {
                pageCache.put(pageBuCacheMap);
            }
        }
        LOGGER.info("createBusinessFunction businessList {}", businessList);
    }

    /**
     * 查询给角色已经授权的bu
     *
     * @param buMutiMap map的value是一个列表，同一个业务规则可能对应多条组织分配
     */
    private static void queryBuAssignedForRole(Object roleId, HRBaseServiceHelper hrRoleBuHelper, Map<String, List<Map<String, Object>>> buMutiMap) {
        // Declared outside the try so the finally block can close the data set.
        DataSet hrbus = null;

        QFilter[] filters = {new QFilter("role", "=", roleId)};
        try {
            // Reads every hrcs_rolebu row of the role; there is no filter on function or org.
            hrbus = hrRoleBuHelper.queryDataSet("hr.hbss.createBusinessFunction.rolebu", "id,org,containssub,hrbucafunc", filters);
            while (hrbus.hasNext()) {
                Row row = hrbus.next();
                // The key joins the hrbucafunc value to itself with "@"; for example, function id
                // 123 gives "123@123". The same key is stored under hrbuca, so each entry carries
                // it.
                String buKey = row.getString("hrbucafunc") + "@" + row.getString("hrbucafunc");
                Map<String, Object> buMap = new HashMap<>(3);
                buMap.put("org", row.getString("org"));
                buMap.put("containssub", row.get("containssub"));
                buMap.put("hrbuca", buKey);

                // Rows of the same function append to one shared list, in data set order.
                buMutiMap.computeIfAbsent(buKey, key -> new ArrayList<>(16)).add(buMap);
            }

        } finally {
            PermCommonUtil.closeDataSet(hrbus);
        }
    }

    /**
     * 获取角色权限中所有的ERP模块
     */
    public static Set<String> getAppId(String roleId) {
        // Loads the role's permission record, reading only the bizapp of each roleperm entry.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_roleperm");
        QFilter[] filters = {new QFilter("roleid", "=", roleId)};
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(16);
        // 角色权限分配分录
        DynamicObject rolePerm = helper.queryOne("roleperm.bizapp", filters);
        // A role with no permission record yields an empty set, so callers skip the app filter.
        if (rolePerm == null) {
            return Sets.newHashSet();
        }
        DynamicObjectCollection rolePermDetailColl = rolePerm.getDynamicObjectCollection("roleperm");
        // Entries naming the same app collapse into one set element.
        for (DynamicObject detail : rolePermDetailColl) {
            String appId = detail.getString("bizapp.id");
            appIdSet.add(appId);
        }
        return appIdSet;

    }

    /**
     * Flattens the function map into a list of string maps; the description is dropped.
     */
    public static List<Map<String, String>> getHRBuCaFuncList(Set<String> appIds) {
        Map<String, Map<String, Object>> hrBuCaFunc = getHRBuCaFuncByAppId(appIds);

        List<Map<String, String>> businessList = new ArrayList<>(16);
        // List order follows HashMap iteration, so it is not stable between calls.
        hrBuCaFunc.entrySet().forEach(appBusinessType -> {
            Map<String, Object> value = appBusinessType.getValue();
            Map<String, String> businessMap = Maps.newHashMapWithExpectedSize(3);

            businessMap.put("buCaFuncId", (String) value.get("buCaFuncId"));
            businessMap.put("name", (String) value.get("name"));
            Set<String> appSet = (Set<String>) value.get("appId");

            // 这里只取第一个关联的应用
            if (!CollectionUtils.isEmpty(appSet)) {
                // 这里可能由于数据问题，返回的数据会有空值
                String appId = appSet.stream().findFirst().get();
                if (HRStringUtils.isEmpty(appId)) {
                    // Returning from the lambda skips only this function; it is left out of the
                    // list.
                    return;
                }
                businessMap.put("appId", appId);
            }

            // Functions with no linked app are still added, just without an appId key.
            businessList.add(businessMap);
        });
        return businessList;
    }

    /**
     * 这里返回一个map，key是ca管控id，
     * value里包含buCaFuncId、name、description和appId，appId是关联应用id的集合
     */
    public static Map<String, Map<String, Object>> getHRBuCaFuncByAppId(Set<String> appIds) {
        // The enable, status and optional app filters apply only to the app-link rows, not to the
        // function rows.
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(3);
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        // The app filter is added only when ids are given; otherwise links from all apps are
        // joined.
        if (!CollectionUtils.isEmpty(appIds)) {
            filterList.add(new QFilter("app", "in", appIds));
        }

        HRBaseServiceHelper buFuncHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);

        Map<String, Map<String, Object>> hrBuCaFuncMap = new HashMap<>(16);
        // The left table is filtered only by enable, so each enabled function yields at least one
        // joined row even when none of its links pass the app filters.
        try(DataSet allHrBuFuncs = buFuncHelper.queryDataSet("algoKey_hbss_hrbucafunc", "id hrBuCaFuncId,name,description", new QFilter[]{new QFilter("enable", "=", "1")})) {
            try(DataSet HrBuFuncsWithApp = helper.queryDataSet("algoKey_hbss_appbusinesstype", "app.id appId,businesstype.controlfuntype.id controlfuntypeId", filterList.toArray(new QFilter[0]))) {
                // 最终数据集 左表，hbss_hrbucafunc，右表，关联有效的hbss_appbusinesstype
                DataSet finalDataSet = allHrBuFuncs.leftJoin(HrBuFuncsWithApp).on("hrBuCaFuncId", "controlfuntypeId").select(new String[]{"hrBuCaFuncId", "name","description"}, new String[]{"appId"}).finish();
                Set<String> appSet;
                // There is one row per function-link pair. Example: function F linked to apps A
                // and B gives two rows, merged into one entry with appId {A, B}. A function with
                // no match gives one row with a null appId, and so ends with an empty set.
                while (finalDataSet.hasNext()) {
                    Row row = finalDataSet.next();
                    String buCaFuncId = row.getString("hrBuCaFuncId");
                    // A new set is created for every row but is kept only when the function is
                    // seen for the first time.
                    appSet = Sets.newHashSetWithExpectedSize(16);
                    // 看看这条数据有没有
                    Map<String, Object> businessMap = hrBuCaFuncMap.get(buCaFuncId);
                    // 如果没有，创建一个
                    if (businessMap == null) {
                        businessMap = Maps.newHashMapWithExpectedSize(3);
                        businessMap.put("buCaFuncId", buCaFuncId);
                        businessMap.put("name", row.getString("name"));
                        businessMap.put("description", row.getString("description"));
                        businessMap.put("appId", appSet);
                        // 创建完放到最终map里面
                        hrBuCaFuncMap.put(buCaFuncId, businessMap);
                    }
                    // 有的话直接获取
                    else {
                        appSet = (Set<String>) businessMap.get("appId");
                    }
                    // 给app里面放一个应用
                    String appId = row.getString("appId");
                    // Null or empty app ids from unmatched rows are not added, so the sets hold
                    // only real app ids.
                    if (!HRStringUtils.isEmpty(appId)) {
                        appSet.add(row.getString("appId"));
                    }
                }
            }
        }
        return hrBuCaFuncMap;
    }
    /**
     * 查询ca和模块的关联关系
     */
    public static Map<String, Map<String, Object>> getHRBuCaFuncMapByAppId(Set<String> appIds) {
        return HrbuCaControlHelper.getHRBuCaFuncByAppId(appIds);
    }
    /**
     * 获取所有ca
     */
    public static Map<String, Map<String, Object>> getAllHRBuCaFuncMap() {
        // Passes no app ids, so joined links are not narrowed by app.
        Map<String, Map<String, Object>> hrBuCaFuncMapWithApp = getHRBuCaFuncMapByAppId(null);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_hrbucafunc");

        // Re-reads the enabled functions so that every one of them gets an entry in the result.
        DynamicObject[] buFuncArr = helper.query("id,name,description",
                new QFilter[] { new QFilter("enable", "=", "1") });
        Map<String, Map<String, Object>> allHRBuCaFuncMap = new HashMap<>();
        Map<String, Object> buCaFunc;
        for (DynamicObject buFunc : buFuncArr) {
            String buCaFuncId = buFunc.getString("id");
            buCaFunc = hrBuCaFuncMapWithApp.get(buCaFuncId);
            if (buCaFunc == null) {
                // This fallback entry holds only name and description, with no buCaFuncId or appId
                // keys.
                Map<String, Object> temp = new HashMap<>(1);
                temp.put("name", buFunc.getString("name"));
                temp.put("description", buFunc.getString("description"));
                allHRBuCaFuncMap.put(buCaFuncId, temp);
            } else {
                allHRBuCaFuncMap.put(buCaFuncId, buCaFunc);
            }
        }
        return allHRBuCaFuncMap;
    }
}
