package kd.hr.hrcs.bussiness.strategy;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.impl.InitEmpStrategyServiceImpl;
import kd.hr.hrcs.bussiness.strategy.impl.InitOrgStrategyServiceImpl;
import kd.hr.hrcs.bussiness.strategy.impl.InitProjEmpStrategyServiceImpl;
import kd.hr.hrcs.bussiness.strategy.impl.InitProjOrgStrategyServiceImpl;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Queries and small steps shared by the initialisation of strategies and by the project strategy
 * services: enabled organisations and project teams, business types and strategy types, the
 * existing strategies, and where an initialisation is started.
 */
public class InitStrategyServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(InitStrategyServiceHelper.class);

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");
    private static final HRBaseServiceHelper ADMIN_ORG_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");
    private static final HRBaseServiceHelper ORG_TEAM_HELPER = new HRBaseServiceHelper("haos_adminorgteam");
    private static final HRBaseServiceHelper BUSINESS_TYPE_HELPER = new HRBaseServiceHelper("hrcs_bussinesstype");
    private static final HRBaseServiceHelper STRATEGY_TYPE_HELPER = new HRBaseServiceHelper("hrcs_strategy");

    private InitStrategyServiceHelper() {
    }

    /**
     * The start of an initialisation from a strategy list page: the service of the page's strategy
     * entity runs with the page's cache and the page shows how it went.
     */
    public static void startInitStrategy(IFormView formView, String entityNumber) {
        StrategyServiceHelper.itemClickInitStrategy(formView, formView.getPageCache(), getInitStrategyService(entityNumber));
    }

    /** The initialisation service of a strategy entity. */
    public static InitStrategyService getInitStrategyService(String entityNumber) {
        // String.valueOf turns a null entity number into "null". That falls to the default and
        // throws KDBizException instead of a NullPointerException from the switch.
        switch (String.valueOf(entityNumber)) {
            case "hrcs_orgstrategy":
                return new InitOrgStrategyServiceImpl();
            case "hrcs_empstrategy":
                return new InitEmpStrategyServiceImpl();
            case "hrcs_projempstrategy":
                return new InitProjEmpStrategyServiceImpl();
            case "hrcs_projorgstrategy":
                return new InitProjOrgStrategyServiceImpl();
            default:
                throw new KDBizException("no strategy initialisation for " + entityNumber);
        }
    }

    /** Current, enabled versions: the condition on organisations and their structures. */
    public static QFilter getHisDataFilter() {
        // A new filter on every call, because callers add further conditions to the returned
        // filter in place with and().
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return filter;
    }

    /** Enabled administrative organisations (current versions). */
    public static List<DynamicObject> getEnableAdminOrg() {
        return new ArrayList<>(Arrays.asList(ADMIN_ORG_HELPER.query("id,name,number,parent,establishmentdate",
                new QFilter[]{getHisDataFilter()})));
    }

    /** Details of administrative organisations by id (current versions). */
    public static Map<Long, DynamicObject> getAdminOrgDetails(Set<Long> adminOrgIds) {
        // Unlike getEnableAdminOrg there is no enable condition, so disabled organisations that
        // are current versions are found too. On a repeated id the first row is kept.
        QFilter filter = new QFilter("id", QCP.in, adminOrgIds);
        filter.and("iscurrentversion", QCP.equals, "1");
        DynamicObject[] orgs = ADMIN_ORG_HELPER.query("id,name,number,parent,establishmentdate", new QFilter[]{filter});
        return Arrays.stream(orgs).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (x1, x2) -> x1));
    }

    /**
     * Organisation models of the given organisations, with their long number in the current
     * administrative structure and their superior.
     */
    public static List<InitStrategyOrgModel> getInitModel(Set<Long> adminOrgIds, Map<Long, DynamicObject> adminOrgId2Dy) {
        Map<Long, String> longNumbers = Maps.newHashMapWithExpectedSize(adminOrgIds.size());
        // An empty id set skips the structure query.
        if (!adminOrgIds.isEmpty()) {
            QFilter filter = new QFilter("adminorg", QCP.in, adminOrgIds);
            filter.and("iscurrentversion", QCP.equals, "1");
            filter.and("structproject", QCP.equals, ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
            for (DynamicObject struct : ADMIN_ORG_STRUCT_HELPER.query("adminorg,structlongnumber", new QFilter[]{filter})) {
                // putIfAbsent keeps the first structure row where an organisation has several in
                // the structure project.
                longNumbers.putIfAbsent(struct.getLong("adminorg.id"), struct.getString("structlongnumber"));
            }
        }
        List<InitStrategyOrgModel> models = new ArrayList<>(adminOrgIds.size());
        // Every given id gets a model. With no structure row its long number is null, and with no
        // entry in adminOrgId2Dy its superior is null.
        for (Long orgId : adminOrgIds) {
            DynamicObject org = adminOrgId2Dy.get(orgId);
            models.add(new InitStrategyOrgModel(orgId, longNumbers.get(orgId), org == null ? null : org.getDynamicObject("parent")));
        }
        return models;
    }

    /** Enabled business types (not the all-field ones) of the business objects of an organisation type. */
    public static DynamicObject[] getAllBusinessTypeReal(Long orgTypeId) {
        return BUSINESS_TYPE_HELPER.query("id,bussinesstype,bussinessobject", new QFilter[]{businessTypeFilter(orgTypeId)});
    }

    /** Enabled business types (not the all-field ones) of one business object of an organisation type. */
    public static DynamicObject[] getAllBusinessTypeReal(Long orgTypeId, Long businessObjectId) {
        QFilter filter = businessTypeFilter(orgTypeId);
        filter.and("bussinessobject.id", QCP.equals, businessObjectId);
        return BUSINESS_TYPE_HELPER.query("id,bussinesstype,bussinessobject", new QFilter[]{filter});
    }

    private static QFilter businessTypeFilter(Long orgTypeId) {
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        // Only rows whose isallfield is "1" are excluded; any other value counts as a real
        // business type.
        filter.and("isallfield", QCP.not_equals, "1");
        filter.and("bussinessobject.orgtype.id", QCP.equals, orgTypeId);
        return filter;
    }

    /** All strategy types. */
    public static DynamicObject[] getAllStrategyType() {
        // A null filter reads every strategy type.
        return STRATEGY_TYPE_HELPER.query("id,strategytype,bussinessfield", null);
    }

    /** The strategies of an entity by their organisation (the first one where an organisation has several). */
    public static Map<Long, DynamicObject> getExistsStrategy(String entityNumber) {
        // A null filter loads every strategy of the entity, enabled or not, together with the
        // entries that compareStrategy reads.
        DynamicObject[] strategies = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(null);
        // Keyed by orgteam id; later strategies of the same organisation are dropped.
        return Arrays.stream(strategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (x1, x2) -> x1));
    }

    /**
     * @return left: organisations whose strategy has an entry for every business type; right:
     * organisation id to the business types its strategy has no entry for
     */
    public static Pair<Set<Long>, Map<Long, Set<Long>>> compareStrategy(Map<Long, DynamicObject> existStrategys, Set<Long> businessTypeIds) {
        // A null type set counts as empty, and then every strategy is complete.
        Set<Long> types = businessTypeIds == null ? Collections.emptySet() : businessTypeIds;
        Set<Long> complete = Sets.newHashSetWithExpectedSize(existStrategys.size());
        Map<Long, Set<Long>> lacks = Maps.newHashMapWithExpectedSize(16);
        existStrategys.forEach((orgId, strategy) -> {
            Set<Long> entryTypes = strategy.getDynamicObjectCollection("entryentity").stream()
                    .map(entry -> entry.getLong("bussinessfield.id")).collect(Collectors.toSet());
            // Example: types {1, 2} and entry types {1} leave {2}, so the organisation goes into
            // the right-hand map. Entry types {1, 2, 3} leave nothing, so it is complete.
            Set<Long> missing = new HashSet<>(types);
            missing.removeAll(entryTypes);
            if (missing.isEmpty()) {
                complete.add(orgId);
            } else {
                lacks.put(orgId, missing);
            }
        });
        LOGGER.info("compareStrategy() complete:{}, lacks:{}", complete.size(), lacks.size());
        return Pair.of(complete, lacks);
    }

    /**
     * @return business type id to those of the given organisations that are its HR business unit
     */
    public static Map<Long, List<Long>> getHrBuByAdminOrg(Set<Long> adminOrgIds, Long businessObjectId) {
        Map<Long, List<Long>> result = Maps.newHashMapWithExpectedSize(16);
        // An empty id set returns an empty map without querying.
        if (adminOrgIds.isEmpty()) {
            return result;
        }
        // The HR business units are kept per business type group; each business type of the
        // business object takes those of its group.
        Map<Long, List<Long>> group2HROrgs = HRBUExtServiceHelper.getHROrgByIds(new ArrayList<>(adminOrgIds));
        // Only business types of administrative organisations, for this business object, are
        // considered.
        for (DynamicObject businessType : getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_ADMINORG, businessObjectId)) {
            List<Long> hrOrgs = group2HROrgs.get(businessType.getLong("bussinesstype.id"));
            // A business type whose group has no HR business unit among the given organisations is
            // left out of the result.
            if (hrOrgs != null) {
                result.put(businessType.getLong("id"), hrOrgs);
            }
        }
        return result;
    }

    /** Ids of the enabled project teams (current versions of organisation teams that are not administrative organisations). */
    public static List<Long> getEnableProjectTeam() {
        // Starts from the enable and current-version conditions and narrows them in place.
        QFilter filter = getHisDataFilter();
        // Teams classified as administrative organisations are excluded, leaving the project
        // teams.
        filter.and("otclassify.id", QCP.not_equals, ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        return Arrays.stream(ORG_TEAM_HELPER.queryOriginalArray("id", new QFilter[]{filter}))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /** The project teams of these ids, with their superior, their administrative organisation and their date of establishment. */
    public static List<DynamicObject> getProjectTeamDynamicObject(List<Long> projectTeamIds) {
        QFilter filter = new QFilter("id", QCP.in, projectTeamIds);
        // Unlike getEnableProjectTeam there is no enable condition, only the current version.
        filter.and("iscurrentversion", QCP.equals, "1");
        return new ArrayList<>(Arrays.asList(ORG_TEAM_HELPER.query("id,parentorg,belongadminorg,establishmentdate,otclassify",
                new QFilter[]{filter})));
    }

    /**
     * The enabled strategies of an entity for these organisations, as organisation id to (business
     * type group id to the value of the entry field).
     */
    public static Map<Long, Map<Long, DynamicObject>> getParentStrategy(Collection<Long> orgTeamIds, String entityNumber, String entryField) {
        Map<Long, Map<Long, DynamicObject>> result = Maps.newHashMapWithExpectedSize(orgTeamIds.size());
        // An empty id collection returns an empty map without querying.
        if (orgTeamIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds);
        filter.and("enable", QCP.equals, "1");
        for (DynamicObject strategy : new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{filter})) {
            Map<Long, DynamicObject> byType = result.computeIfAbsent(strategy.getLong("orgteam.id"), key -> Maps.newHashMapWithExpectedSize(16));
            strategy.getDynamicObjectCollection("entryentity").forEach(entry -> {
                if (entry.get(entryField) != null) {
                    // putIfAbsent keeps the first entry per business type group for each
                    // organisation. Entries whose field is empty never claim a group.
                    byType.putIfAbsent(entry.getLong("bussinessfield.bussinesstype.id"), entry.getDynamicObject(entryField));
                }
            });
        }
        return result;
    }

    /** Runs the step on the list unless it is empty. */
    public static <T> void notEmptyExecute(List<T> list, Consumer<List<T>> consumer) {
        // A null list and an empty list are both skipped, so the step never receives either.
        if (list != null && !list.isEmpty()) {
            consumer.accept(list);
        }
    }

    /** The fields every new strategy starts with; the strategy is its own master record. */
    public static void setCommonField(DynamicObject strategy, Date date) {
        // The current request user becomes both creator and modifier, and the same date is used
        // for both times.
        long userId = RequestContext.get().getCurrUserId();
        // masterid is copied from id, so the id must be set before this is called.
        strategy.set("masterid", strategy.get("id"));
        strategy.set("createtime", date);
        strategy.set("creator", userId);
        strategy.set("modifytime", date);
        strategy.set("modifier", userId);
        strategy.set("enable", "1");
        // Every new strategy starts enabled with status C.
        strategy.set("status", "C");
    }
}
