package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The HR business unit functions (hbss_hrbucafunc) that apps and entities are controlled by. An
 * entity set in hrcs_entityspecfunc is controlled by its own function; any other entity by its
 * app's, and an app without one by function 11.
 */
public class HRBuCaServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBuCaServiceHelper.class);

    /** The function of an app that has none assigned. */
    private static final Long DEFAULT_FUNC_ID = 11L;

    private HRBuCaServiceHelper() {
    }

    /**
     * The function assigned to an app through its enabled, audited business types.
     */
    public static Long getAppFuncId(String appId) {
        DynamicObject[] appTypes = new HRBaseServiceHelper(HrbuCaControlHelper.HBSS_APPBUSINESSTYPE).queryOriginalArray(
            "businesstype.controlfuntype.id", new QFilter[] {new QFilter("app", "=", appId),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        // Takes the first nonzero function among the app's business types. The query sets no
        // order, so which one is taken when several differ is not fixed. When there is none, the
        // app gets 11.
        return Arrays.stream(appTypes).map(it -> it.getLong("businesstype.controlfuntype.id"))
            .filter(id -> id != null && id != 0L).findFirst().orElse(DEFAULT_FUNC_ID);
    }

    /**
     * The function of an entity of an app: the entity's own, else the app's.
     */
    public static String getBuCaFuncFromSpec(String entityNumber, String appId) {
        Long specFunc = HRRoleFunctionPermHelper.getAllEntitySpecFunc().get(entityNumber);
        // Returned as a string, so an app with no function and an entity with no spec give "11".
        return String.valueOf(specFunc != null ? specFunc : getAppFuncId(appId));
    }

    /**
     * The function rows (id, number, name) of each entity, by app id and entity number; the entity
     * numbers are given by app id. An entity whose function is not found is left out.
     */
    public static Map<String, Map<String, DynamicObject>> getBuCaFuncFromSpec(Map<String, List<String>> appEntities) {
        Map<String, Long> specFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        Map<String, Map<String, Long>> funcIdMap = Maps.newHashMapWithExpectedSize(appEntities.size());
        Set<Long> funcIds = Sets.newHashSetWithExpectedSize(16);
        appEntities.forEach((appId, entityNums) -> {
            // The app's function is looked up at most once per app, and only when some entity of
            // it has no function of its own.
            Long appFuncId = null;
            Map<String, Long> entityFuncIds = funcIdMap.computeIfAbsent(appId, key -> Maps.newHashMapWithExpectedSize(16));
            for (String entityNum : entityNums) {
                Long funcId = specFuncMap.get(entityNum);
                if (funcId == null) {
                    appFuncId = appFuncId == null ? getAppFuncId(appId) : appFuncId;
                    funcId = appFuncId;
                }
                entityFuncIds.put(entityNum, funcId);
                // Every function id is collected across all apps so the function rows come from
                // one query below.
                funcIds.add(funcId);
            }
        });
        // A collected id with no hbss_hrbucafunc row is left out of funcById. Every entity mapped
        // to it is then left out of the result.
        DynamicObject[] funcs = new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalArray("id,number,name",
            new QFilter[] {new QFilter("id", "in", funcIds)});
        Map<Long, DynamicObject> funcById = Maps.newHashMapWithExpectedSize(funcs.length);
        Arrays.stream(funcs).forEach(func -> funcById.put(func.getLong("id"), func));
        Map<String, Map<String, DynamicObject>> result = Maps.newHashMapWithExpectedSize(funcIdMap.size());
        funcIdMap.forEach((appId, entityFuncIds) -> {
            Map<String, DynamicObject> entityFuncs = result.computeIfAbsent(appId, key -> Maps.newHashMapWithExpectedSize(16));
            entityFuncIds.forEach((entityNum, funcId) -> {
                DynamicObject func = funcById.get(funcId);
                if (func != null) {
                    entityFuncs.put(entityNum, func);
                }
            });
        });
        return result;
    }

    /**
     * The function of an entity taken from its main organisation property, else its app's.
     */
    public static String getBuCaFunc(String entityNumber, String appId) {
        String funcId = null;
        try {
            // Unlike getBuCaFuncFromSpec, this takes the entity's function from its main
            // organisation property and does not read hrcs_entityspecfunc.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty mainOrgProp = entityType.getProperty(entityType.getMainOrg());
            if (mainOrgProp instanceof OrgProp) {
                funcId = ((OrgProp) mainOrgProp).getOrgFunc();
            }
        } catch (Exception e) {
            LOGGER.info("HRBuCaServiceHelper getBuCaFunc no metadata for entity:{}", entityNumber);
        }
        // An empty org function counts as none, so the app's function, or 11, is used.
        return HRStringUtils.isNotEmpty(funcId) ? funcId : String.valueOf(getAppFuncId(appId));
    }
}
