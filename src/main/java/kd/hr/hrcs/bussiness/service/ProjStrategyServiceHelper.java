/*
 * Creates, enables, disables and re-derives the inheritance settings of project-team HR
 * strategies, for both the project-personnel and project-organization strategy entities. New teams
 * get a header plus one entry per enabled business-type record; each entry inherits an HR business
 * unit either from its parent team's strategy or from the parent non-project strategy entity. When
 * teams move, batchModifyProjStrategyByOrg reloads the strategies of the moved teams, their
 * parents and all descendants. It then recomputes inherited org, default strategy type and HR
 * business unit top-down through the shared toBeModify map, saves them, and asynchronously writes
 * logs and change messages. The remaining public methods are lookups that read hrbu values out of
 * strategy entries.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyChangeServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.ModifyProjStrategyModel;

import org.springframework.util.LinkedMultiValueMap;

/**
 * 项目管理界面查询工具类
 */
public class ProjStrategyServiceHelper {

    /**
     * One helper per strategy header entity and per entry entity; the emp and org variants are
     * handled in parallel by every method that touches both.
     */
    private static final HRBaseServiceHelper PROJ_EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projempstrategy");
    private static final HRBaseServiceHelper PROJ_ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projorgstrategy");
    private static final HRBaseServiceHelper PROJ_EMP_ENTRYSTRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projempstrentry");
    private static final HRBaseServiceHelper PROJ_ORG_ENTRYSTRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projorgstrentry");
    /**
     * Resolves inherited-org ids back to full org-team objects in updateStrategy, because
     * strategies store inherited orgs as references rather than raw ids.
     */
    private static final HRBaseServiceHelper ORG_TEAM_HELPER = new HRBaseServiceHelper("haos_adminorgteamnoperm");
    private static final Log LOGGER = LogFactory.getLog(ProjStrategyServiceHelper.class);

    /**
     * 启用此项目组织人力策略
     *
     * @param projectTeamIds
     */
    public static void enableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        // Personnel strategies are processed before organization strategies; each call queries,
        // saves and logs on its own, so a failure in the second leaves the first already saved.
        enableStrategyByProjectTeamIds(projectTeamIds, PROJ_EMP_STRATEGY_HELPER);
        enableStrategyByProjectTeamIds(projectTeamIds, PROJ_ORG_STRATEGY_HELPER);
    }


    /**
     * Only strategies currently disabled are touched, so calling this twice for the same teams
     * saves nothing the second time.
     */
    private static void enableStrategyByProjectTeamIds(List<Long> projectTeamIds,
                                                       HRBaseServiceHelper serviceHelper) {
        //查询该项目组织下已禁用的策略，并启用策略及其分录
        QFilter filter = new QFilter("orgteam.id", "in", projectTeamIds);
        // Flags are stored as the strings "0" and "1", not booleans.
        filter.and("enable", "=", "0");
        DynamicObject[] hasSetEmpStrategyList = serviceHelper.query(
                "id,orgteam,enable,modifytime,entryentity,entryenable,entrychangetype,bussinessfield",
                new QFilter[]{filter});
        if (hasSetEmpStrategyList.length > 0) {
            // One timestamp is shared by every header in the batch so they all carry the same
            // modify time.
            Date modifytime = new Date();
            Stream.of(hasSetEmpStrategyList).forEach(dy -> {
                dy.set("enable", "1");
                dy.set("modifytime", modifytime);
                DynamicObjectCollection dynamicObjectCollection = dy
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "1");
                    // Entry change type is reset to "0" together with the enable flag.
                    dynamicObject.set("entrychangetype", "0");
                }
            });
            // The log runs on a background thread after the save, and receives the saved array as
            // both its before and after arguments.
            serviceHelper.save(hasSetEmpStrategyList);

            //增加日志
            ThreadPools.executeOnce(ProjStrategyServiceHelper.class.getName() + ".enableStrategyByProjectTeamIds",
                    () -> StrategyLogServiceHelper.writeLog(hasSetEmpStrategyList, hasSetEmpStrategyList,
                            StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false)
            );
        }
    }

    /**
     * 禁用此项目组织人力策略
     *
     * @param projectTeamIds
     */
    public static void disableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        // Mirror of enableStrategyByProjectTeamIds: personnel strategies first, then organization
        // strategies.
        disableStrategyByProjectTeamIds(projectTeamIds, PROJ_EMP_STRATEGY_HELPER);
        disableStrategyByProjectTeamIds(projectTeamIds, PROJ_ORG_STRATEGY_HELPER);
    }


    /**
     * Only strategies currently enabled are selected, so already disabled ones are neither
     * re-saved nor logged again.
     */
    private static void disableStrategyByProjectTeamIds(List<Long> projectTeamIds,
                                                        HRBaseServiceHelper serviceHelper) {
        //查询该项目组织下已启用的策略，并禁用策略及其分录
        QFilter filter = new QFilter("orgteam.id", "in", projectTeamIds);
        // Selecting enable = "1" makes this the exact inverse of the enable path, which selects
        // "0".
        filter.and("enable", "=", "1");
        DynamicObject[] hasSetStrategyList = serviceHelper.query(
                "id,orgteam,enable,modifytime,entryentity,entryenable,entrychangetype,bussinessfield",
                new QFilter[]{filter});
        if (hasSetStrategyList.length > 0) {
            Date modifytime = new Date();
            Stream.of(hasSetStrategyList).forEach(dy -> {
                dy.set("enable", "0");
                dy.set("modifytime", modifytime);
                DynamicObjectCollection dynamicObjectCollection = dy
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
            });
            // Save first, then log asynchronously with the same array for both snapshots.
            serviceHelper.save(hasSetStrategyList);

            //增加日志
            ThreadPools.executeOnce(ProjStrategyServiceHelper.class.getName() + ".disableStrategyByProjectTeamIds",
                    () -> StrategyLogServiceHelper.writeLog(hasSetStrategyList, hasSetStrategyList,
                            StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false));
        }
    }


    /**
     * 新增项目组件时，生成项目策略
     *
     * @param projectTeamIds  项目团队id
     * @param EntityNumber    项目策略实体编码
     * @param isNew           true表示由新增生成，false表示由转项目生成
     */
    public static void addStrategyByProjectTeam(List<Long> projectTeamIds, String EntityNumber, boolean isNew) {
        LOGGER.info("ProjStrategyServiceHelper-addStrategyByProjectTeam() projectTeamList size:{}, EntityNumber:{},isNew:{}",
                projectTeamIds, EntityNumber, isNew);
        // An empty id list returns before any query, id generation or save.
        if (projectTeamIds.size() == 0) {
            return;
        }
        // Collects one header per team, whether newly built or loaded, for a single batch save at
        // the end.
        ArrayList<DynamicObject> projectTeamStrategyDynList = Lists.newArrayListWithExpectedSize(projectTeamIds.size());
        List<DynamicObject> projectTeamList = InitStrategyServiceHelper.getProjectTeamDynamicObject(projectTeamIds);
        //根据项目组织的层级排序,层级高的排在前面
        projectTeamList = sortedProjectTeam(projectTeamList);

        // 批量生成多个id
        long[] ids = ORM.create().genLongIds(EntityNumber, projectTeamList.size());
        Date date = new Date();
        // index walks the ids array generated for projectTeamList, so ids[i] belongs to the i-th
        // sorted team; in the modify path the index still advances but the id is not used.
        int index = 0;
        //获取项目策略属性
        StrategyProp strategyProp = getStrategyProp(EntityNumber);
        //抬头默认策略
        Map<String, DynamicObject> strategyTypeMap = getHeadStrategyTypeMap(strategyProp.getBusinessObjectId());
        //分录默认策略,存在多个默认kid
        LinkedMultiValueMap<Long, DynamicObject> strategyTypeEntryMap = getEntryStrategyTypeMap(strategyProp.getBusinessObjectId());
        //3.获取所有启用业务类型下实体
        DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(strategyProp.getOrgTypeId(), strategyProp.getBusinessObjectId());
        //业务单元人力策略
        HRBaseServiceHelper serviceHelper = strategyProp.getServiceHelper();

        // Parent ids are deduplicated so that getParentStrategy queries each parent once, even
        // when many teams share a parent.
        List<Long> parentProjectTeamIds = projectTeamList.stream().
                map(obj -> obj.getLong("parentorg.id"))
                .distinct()
                .collect(Collectors.toList());
        // Maps keyed by parent org id, each holding business type id to hrbu; they are read in
        // createStrategyEntryDyn using parentorg.id and bussinesstype.id.
        Map<Long, Map<Long, DynamicObject>> hrBuMaps = InitStrategyServiceHelper.getParentStrategy(parentProjectTeamIds, EntityNumber, "entryhrbu");
        Map<Long, Map<Long, DynamicObject>> parentEntityHrBuMaps = InitStrategyServiceHelper.getParentStrategy(parentProjectTeamIds, strategyProp.getParentStrategyEntity(), "entryhrbu");
        // For a parent id present in both results, the map from the parent non-project strategy
        // entity replaces the one from the project entity.
        hrBuMaps.putAll(parentEntityHrBuMaps);

        // Teams come in level order, so a parent processed earlier can register its hrbu map under
        // its own id before its child project teams look it up.
        for (DynamicObject projTeam : projectTeamList) {
            // isNew builds a fresh header with a pre-generated id; otherwise the team's existing
            // strategy is loaded and only missing entries are added.
            DynamicObject strategyDyn = isNew ? createStrategyHeaderDyn(projTeam, serviceHelper, ids[index], date, strategyTypeMap) :
                    modifyStrategyHeaderDyn(projTeam, serviceHelper, date);
            createStrategyEntryDyn(isNew, allBusinessTypeReals, serviceHelper, strategyDyn, projTeam, hrBuMaps, strategyTypeEntryMap);
            projectTeamStrategyDynList.add(strategyDyn);
            index++;
        }
        LOGGER.info("ProjStrategyServiceHelper-projectTeamStrategyDynList:{}", projectTeamStrategyDynList.size());
        // Saves all headers in one call, and only when the list is non-empty.
        InitStrategyServiceHelper.notEmptyExecute(projectTeamStrategyDynList,
                param -> serviceHelper.save(param.toArray(new DynamicObject[0])));
    }

    /**
     * Builds a new header. By default it inherits from the parent org with strategy type "1". When
     * the parent's otclassify equals ManageStrategyConstants.LONG_ORGTEAM_ADMINORG it switches to
     * type "2", and belongadminorg becomes the inherited org.
     */
    private static DynamicObject createStrategyHeaderDyn(DynamicObject projTeam, HRBaseServiceHelper serviceHelper, long id, Date date, Map<String, DynamicObject> strategyTypeMap) {
        DynamicObject strategyDyn = serviceHelper.generateEmptyDynamicObject();
        //默认继承自隶属组织
        DynamicObject defStrategyType = strategyTypeMap.get("1");
        //继承组织
        DynamicObject parentOrgTeam = projTeam.getDynamicObject("parentorg");
        // A null parentorg keeps type "1" with a null inherited org.
        if (Objects.nonNull(parentOrgTeam) && ManageStrategyConstants.LONG_ORGTEAM_ADMINORG.equals(parentOrgTeam.getLong("otclassify.id"))) {
            //默认继承自项目所属组织
            defStrategyType = strategyTypeMap.get("2");
            parentOrgTeam = projTeam.getDynamicObject("belongadminorg");
        }
        // The id comes from genLongIds so the header id is known before saving.
        strategyDyn.set("id", id);
        strategyDyn.set("orgteam", projTeam);
        //继承策略的组织
        strategyDyn.set("sourceorg", projTeam);
        //继承组织
        strategyDyn.set("inheritedorg", parentOrgTeam);
        //继承方式
        strategyDyn.set("defstrategytype", defStrategyType);
        //生效日期
        strategyDyn.set("effdt", projTeam.get("establishmentdate"));
        // Shared creator and modifier style fields are set by InitStrategyServiceHelper;
        // changetype "0" is written after that call.
        InitStrategyServiceHelper.setCommonField(strategyDyn, date);
        strategyDyn.set("changetype", "0");
        // 抬头增加隶属管理业务令组织
        strategyDyn.set("belongadminorg", projTeam.getDynamicObject("belongadminorg"));
        return strategyDyn;
    }

    /**
     * Adds one entry per enabled business-type record that the header does not yet have. Each
     * entry copies the header's inherited org, effective date and default strategy type. It takes
     * hrbu from the parent team's map, and it mutates hrBuMaps to pass that map on to child teams.
     */
    private static void createStrategyEntryDyn(boolean isNew, DynamicObject[] allBusinessTypeReals, HRBaseServiceHelper serviceHelper, DynamicObject strategyDyn, DynamicObject projTeam, Map<Long, Map<Long, DynamicObject>> hrBuMaps, LinkedMultiValueMap<Long, DynamicObject> strategyTypeEntryMap) {
        LOGGER.info("ProjStrategyServiceHelper-begin to createStrategyEntryDyn,allBusinessTypeReals size:{}", allBusinessTypeReals.length);
        //构建 策略分录
        DynamicObjectCollection entryColl;
        // A loaded header already holds entries, which are kept and extended; a new header gets a
        // fresh empty collection.
        if (!isNew) {
            entryColl = strategyDyn.getDynamicObjectCollection("entryentity");
        } else {
            entryColl = serviceHelper.generateEmptyEntryCollection(strategyDyn, "entryentity");
        }
        for (DynamicObject businessTypeReal : allBusinessTypeReals) {

            // Matching on bussinessfield.id means an existing entry for the same business-type
            // record is left unchanged, so re-running on a converted project adds nothing twice.
            Optional<DynamicObject> bussinessfieldOp = entryColl.stream().filter(entryDyn -> entryDyn.getLong("bussinessfield.id") == businessTypeReal.getLong("id")).findFirst();
            if (!bussinessfieldOp.isPresent()) {
                DynamicObject entry = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
                entry.set("entryorgteam", projTeam);
                entry.set("bussinessfield", businessTypeReal);
                //分录默认继承方式
                String strategyType = strategyDyn.getDynamicObject("defstrategytype").getString("strategytype");
                // Several default strategies can exist per business field; the one whose
                // strategytype equals the header's type is chosen. If a list exists but has no
                // such type, get() throws.
                List<DynamicObject> dynamicObjects = strategyTypeEntryMap.get(businessTypeReal.get("id"));
                if (null != dynamicObjects) {
                    // For example, header type "2" picks the entry-level default of type "2" for
                    // this business field.
                    entry.set("entrydefstrategy", dynamicObjects.stream().filter(dy -> dy.getString("strategytype").equals(strategyType)).findAny().get());
                }
                //继承组织
                entry.set("entryinheritedorg", strategyDyn.get("inheritedorg"));
                //分录人力业务单元
                Map<Long, DynamicObject> tempMap = hrBuMaps.get(projTeam.getLong("parentorg.id"));
                // When the parent has no hrbu map, entryhrbu stays unset and this team is not
                // registered for its own children.
                if (tempMap != null) {
                    entry.set("entryhrbu", tempMap.get(businessTypeReal.getLong("bussinesstype.id")));
                    // Registering the parent's map under this team's id lets a child project team,
                    // processed later in level order, inherit the same hrbu.
                    hrBuMaps.put(projTeam.getLong("id"), tempMap);
                }

                //分录的生效日期
                entry.set("entryeffdt", strategyDyn.get("effdt"));
                entry.set("entryenable", "1");
                // Entries are created enabled, with entry type "0".
                entry.set("strategyentrytype", "0");

                // The entry's source org is the header's inherited org, not the team itself.
                entry.set("entrysourceorg", strategyDyn.get("inheritedorg"));

                entryColl.add(entry);
            }
        }
    }

    /**
     * Loads the team's existing strategy header and stamps modify time and the current user;
     * entries are left for createStrategyEntryDyn to extend.
     */
    private static DynamicObject modifyStrategyHeaderDyn(DynamicObject projTeam, HRBaseServiceHelper serviceHelper, Date date) {
        LOGGER.info("ProjStrategyServiceHelper-modifyStrategyHeaderDyn,projTeam:{}", projTeam.getLong("id"));
        DynamicObject strategyDyn = serviceHelper.loadDynamicObject(new QFilter("orgteam.id", "=", projTeam.getLong("id")));
        strategyDyn.set("modifytime", date);
        strategyDyn.set("modifier", RequestContext.get().getCurrUserId());
        return strategyDyn;
    }


    /**
     * 项目团队根据组织层级排序
     *
     * @param projectTeamList
     * @return
     */
    private static List<DynamicObject> sortedProjectTeam(List<DynamicObject> projectTeamList) {
        // Reads each team's level from the current, enabled org structure rows and orders teams by
        // ascending level.
        HashMap<Long, Integer> levelMap = Maps.newHashMapWithExpectedSize(projectTeamList.size());
        String sql = "select forgteamid,flevel from t_haos_orgteamstruct where  fenable = '1' and fiscurrentversion = '1'" +
                " and forgteamid in (" + StringUtils.join(projectTeamList.stream().map(obj -> obj.getLong("id")).toArray(), ",") + ") ";
        try (DataSet dataSet = HRDBUtil.queryDataSet("ProjStrategyServiceHelper.sortedProjectTeam", new DBRoute("haos"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                levelMap.put(row.getLong(0), row.getInteger(1));
            }
        }
        // Teams with no structure row sort as level 99; for levels 3, 5 and none, the order is 3,
        // 5, then the unmatched team. The sort is stable, so equal levels keep their input order.
        return projectTeamList.stream().sorted(Comparator.comparing(obj -> levelMap.get(obj.getLong("id")) == null ? 99 : levelMap.get(obj.getLong("id")))).collect(Collectors.toList());
    }

    /**
     * 获取抬头默认策略 code map
     *
     * @param businessObjectId
     * @return
     */
    public static Map<String, DynamicObject> getHeadStrategyTypeMap(Long businessObjectId) {
        // Loads the header-level default strategies, those whose business field is an all-fields
        // one, for the given business object, keyed by strategytype code.
        LOGGER.info("ProjStrategyServiceHelper-getHeadStrategyTypeMap,businessObjectId:{}", businessObjectId);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "1");
        DynamicObject[] strategyType = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});
        // Two rows with the same strategytype make toMap throw IllegalStateException.
        return Arrays.stream(strategyType).collect(Collectors.toMap(dy -> dy.getString("strategytype"), Function.identity()));
    }

    /**
     * 获取所有分录默认策略<bussinessfield,List<dy>>
     *
     * @param businessObjectId
     * @return
     */
    public static LinkedMultiValueMap<Long, DynamicObject> getEntryStrategyTypeMap(Long businessObjectId) {
        // Loads entry-level default strategies (business fields with isallfield "0") grouped by
        // business field id; each key may hold several strategy types.
        LOGGER.info("ProjStrategyServiceHelper-getEntryStrategyTypeMap,businessObjectId:{}", businessObjectId);

        LinkedMultiValueMap<Long, DynamicObject> linkedMultiValueMap = new LinkedMultiValueMap<>();

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "0");
        DynamicObject[] strategyTypeDy = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});
        // LinkedMultiValueMap keeps insertion order for keys and values and appends duplicates
        // instead of replacing them.
        Arrays.stream(strategyTypeDy).forEach(dy -> linkedMultiValueMap.add(dy.getLong("bussinessfield.id"), dy));
        return linkedMultiValueMap;
    }

    /**
     * 获取指定策略类型的分录默认策略<bussinessfield,dy>
     *
     * @param businessObjectId
     * @return
     */
    public static Map<Long, DynamicObject> getEntryStrategyTypeMap(Long businessObjectId, String strategyType) {
        // Same query as the grouped overload, narrowed to one strategytype, so each business field
        // should yield one row.
        LOGGER.info("ProjStrategyServiceHelper-getEntryStrategyTypeMap,businessObjectId:{},strategyType:{}", businessObjectId, strategyType);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "0");
        qFilter.and("strategytype", "=", strategyType);
        DynamicObject[] strategyTypeDy = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});
        // A business field with two rows of this type makes toMap throw IllegalStateException.
        return Arrays.stream(strategyTypeDy).collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity()));
    }

    /**
     * Maps a project strategy entity number to its helper, org type, business object id and the
     * non-project strategy entity whose hrbu values are inherited.
     */
    private static StrategyProp getStrategyProp(String EntityNumber) {
        StrategyProp strategyProp = new StrategyProp();
        // Any entity number other than the two cases leaves every property unset.
        switch (EntityNumber) {
            case "hrcs_projempstrategy":
                strategyProp.setServiceHelper(PROJ_EMP_STRATEGY_HELPER);
                strategyProp.setOrgTypeId(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
                strategyProp.setBusinessObjectId(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP);
                strategyProp.setParentStrategyEntity("hrcs_empstrategy");
                break;
            case "hrcs_projorgstrategy":
                strategyProp.setServiceHelper(PROJ_ORG_STRATEGY_HELPER);
                strategyProp.setOrgTypeId(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
                strategyProp.setBusinessObjectId(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_ORG);
                strategyProp.setParentStrategyEntity("hrcs_orgstrategy");
                break;
        }
        return strategyProp;
    }

    /**
     * 获取项目组织实体对应的人力业务单元
     *
     * @param projTeamIds2BusinessType key:项目组织id，value：表示一个项目组织下的业务类型id集
     * @param businessObjectId         类型，项目-人员或项目-单位组织，id
     * @return 每项包含projectTeamId、businessTypeId、hrBuId; 当projTeamIds2BusinessType为空或未查到数据时，返回空
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> projTeamIds2BusinessType, Long businessObjectId) {
        // A null or empty map returns an immutable empty list without querying.
        if (CollectionUtils.isEmpty(projTeamIds2BusinessType)) {
            LOGGER.info("getHrBuByBusinessType() projTeamIds2BusinessType is empty.");
            return Collections.emptyList();
        }

        LOGGER.info("getHrBuByBusinessType()  projTeamIds2BusinessType:{},businessObjectId:{}", projTeamIds2BusinessType, businessObjectId);

        HRBaseServiceHelper strategyEntryHelper;
        // Any businessObjectId other than the personnel one is served from the organization entry
        // entity.
        if (ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP.equals(businessObjectId)) {
            strategyEntryHelper = PROJ_EMP_ENTRYSTRATEGY_HELPER;
        } else {
            strategyEntryHelper = PROJ_ORG_ENTRYSTRATEGY_HELPER;
        }

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dataFilter = null;
        Set<Long> businessTypeIds;
        Long projectTeamId;
        // Builds one OR-ed filter. For {10: [1, 2], 20: [3]} it becomes (orgteam 10 and type in
        // 1,2) or (orgteam 20 and type in 3), combined with enable = "1".
        for (Map.Entry<Long, Set<Long>> entry : projTeamIds2BusinessType.entrySet()) {
            projectTeamId = entry.getKey();
            businessTypeIds = entry.getValue();

            QFilter tempFilter = new QFilter("orgteam.id", "=", projectTeamId);
            tempFilter.and(new QFilter("bussinessfield.bussinesstype.id", "in", businessTypeIds));
            if (null == dataFilter) {
                dataFilter = tempFilter;
            } else {
                dataFilter.or(tempFilter);
            }
        }

        // queryOriginalArray reads the selected columns only, which is enough for the id triples
        // returned.
        DynamicObject[] strategyEntry = strategyEntryHelper.queryOriginalArray(
                "orgteam.id,bussinessfield.bussinesstype.id,hrbu.id",
                new QFilter[]{enableFilter, dataFilter});

        List<Map<String, Long>> result = Lists.newArrayListWithExpectedSize(projTeamIds2BusinessType.size());
        // No matching entries gives an immutable empty list rather than the pre-sized result list.
        if (ObjectUtils.isEmpty(strategyEntry)) {
            LOGGER.info("getHrBuByBusinessType() result is null");
            return Collections.emptyList();
        }

        // One map per matching entry row, so a team with three matching business types yields
        // three maps.
        Arrays.stream(strategyEntry).forEach(entry -> {
            Map<String, Long> tempMap = Maps.newLinkedHashMapWithExpectedSize(4);
            tempMap.put("projectTeamId", entry.getLong("orgteam.id"));
            tempMap.put("businessTypeId", entry.getLong("bussinessfield.bussinesstype.id"));
            tempMap.put("hrBuId", entry.getLong("hrbu.id"));
            result.add(tempMap);
        });

        LOGGER.info("getHrBuByBusinessType() result:{}", result);
        return result;
    }


    /**
     * 批量处理管理策略设置中组织的变更
     *
     * @param params 参数集合
     */
    public static void batchModifyProjStrategyByOrg(List<Map<String, Object>> params) {
        // Wraps each param in a model and collects the moved team ids and their parent ids, which
        // together with all descendants form the scope to reload.
        List<ModifyProjStrategyModel> models = Lists.newArrayListWithExpectedSize(params.size());
        //获取当前组织的id
        Set<Long> currentOrgTeamIds = Sets.newHashSetWithExpectedSize(params.size());
        Set<Long> parentIds = Sets.newHashSetWithExpectedSize(params.size());
        params.forEach(param -> {
            ModifyProjStrategyModel model = new ModifyProjStrategyModel(param);
            models.add(model);
            currentOrgTeamIds.add(model.getId());
            parentIds.add(model.getParentId());
        });
        //获取当前组织和多级子组织
        Map<Long, List<InitStrategyOrgModel>> childOrgModel = getSubOrgIdIncludeGrand(currentOrgTeamIds);

        // The scope covers moved teams, their parents (needed as parent strategies) and
        // descendants; parents are loaded but updated only if they are themselves in the input.
        Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.addAll(currentOrgTeamIds);
        allOrgTeamIds.addAll(parentIds);

        Set<Long> childOrgTeamIds = childOrgModel.values().stream().flatMap(Collection::stream).
                map(InitStrategyOrgModel::getId).collect(Collectors.toSet());
        allOrgTeamIds.addAll(childOrgTeamIds);

        ArrayList<Long> bussinessObjectIds = Lists.newArrayListWithExpectedSize(16);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_ORG);

        // Loads every strategy type for both project business objects once;
        // handleEntryStrategyType searches this array instead of querying per entry.
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "in", bussinessObjectIds);
        DynamicObject[] strategyTypes = new HRBaseServiceHelper("hrcs_strategy").query("strategytype,bussinessfield.id",
                new QFilter[]{qFilter});

        //获取项目人员策略管理
        Map<Long, DynamicObject> empStrategies = getStrategies(allOrgTeamIds, PROJ_EMP_STRATEGY_HELPER);
        Map<Long, DynamicObject> empBeModify = Maps.newHashMapWithExpectedSize(16);
        // hrbu maps come from the parent non-project strategy entity, keyed by each strategy
        // team's belong admin org; getOrgTeam reads them for entries of type "2".
        Map<Long, Map<Long, DynamicObject>> empHrbu = InitStrategyServiceHelper.getParentStrategy(getProjStrategies(empStrategies), "hrcs_empstrategy", "entryhrbu");
        //项目-组织策略管理
        Map<Long, DynamicObject> orgStrategies = getStrategies(allOrgTeamIds, PROJ_ORG_STRATEGY_HELPER);
        Map<Long, DynamicObject> orgBeModify = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<Long, DynamicObject>> orgHrbu = InitStrategyServiceHelper.getParentStrategy(getProjStrategies(orgStrategies), "hrcs_orgstrategy", "entryhrbu");

        // Each model updates its own personnel and organization strategies and those of its
        // descendants; toBeModify collects them keyed by org team id.
        models.forEach(model -> {
            setStrategy(empBeModify, childOrgModel.get(model.getId()), empStrategies, model, empHrbu, strategyTypes);
            setStrategy(orgBeModify, childOrgModel.get(model.getId()), orgStrategies, model, orgHrbu, strategyTypes);
        });

        // 记录日志用
        String selectProperties = "entryentity,bussinessfield,entrydefstrategy,entryhrbu,entryinheritedorg,entryeffdt";
        // These queries read the database before the save below, so they hold the pre-change state
        // used by the modify log and change messages.
        QFilter[] logQFilter = {new QFilter("orgteam", "in", allOrgTeamIds)};
        DynamicObject[] tempEmpStrategies = PROJ_EMP_STRATEGY_HELPER.query(selectProperties, logQFilter);
        DynamicObject[] tempOrgStrategies = PROJ_ORG_STRATEGY_HELPER.query(selectProperties, logQFilter);

        // Save happens before the asynchronous log and publish tasks, which receive the modified
        // map and the pre-change snapshot.
        if (!CollectionUtils.isEmpty(empBeModify.values())) {
            PROJ_EMP_STRATEGY_HELPER.save(empBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.writeModifyLog.emp", () -> {
                StrategyLogServiceHelper.writeModifyLog(empBeModify, tempEmpStrategies); // 记录日志
            });
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.publishMsg.emp", () -> {
                StrategyChangeServiceHelper.publishMsg("emp", empBeModify, tempEmpStrategies);
            });
        }

        if (!CollectionUtils.isEmpty(orgBeModify.values())) {
            PROJ_ORG_STRATEGY_HELPER.save(orgBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.writeModifyLog.org", () -> {
                StrategyLogServiceHelper.writeModifyLog(orgBeModify, tempOrgStrategies); // 记录日志
            });
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.publishMsg.org", () -> {
                StrategyChangeServiceHelper.publishMsg("org", orgBeModify, tempOrgStrategies);
            });
        }
    }

    /**
     * 获取项目策略中 已修正管理业务令组织id
     *
     * @param projStrategies 项目人员|机构策略
     * @return
     */
    private static Set<Long> getProjStrategies(Map<Long, DynamicObject> projStrategies) {
        // Collects the belong admin org id of every loaded project strategy, which
        // getParentStrategy uses as keys for the hrbu maps.
        Set<Long> projSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entry : projStrategies.entrySet()) {
            projSet.add(entry.getValue().getLong("orgteam.belongadminorg.id"));
        }
        return projSet;
    }

    /**
     * 设置策略
     *
     * @param toBeModify           需要更新的策略
     * @param subOrgIdIncludeGrand 当前的项目下的所有数据
     * @param orgTeam2Strategies   项目策略
     * @param param                当前的项目参数
     * @param hrbu                 人力业务单元
     * @param strategyTypes        策略类型
     */
    private static void setStrategy(Map<Long, DynamicObject> toBeModify, List<InitStrategyOrgModel> subOrgIdIncludeGrand
            , Map<Long, DynamicObject> orgTeam2Strategies, ModifyProjStrategyModel param
            , Map<Long, Map<Long, DynamicObject>> hrbu, DynamicObject[] strategyTypes) {

        // The parent strategy prefers the version already updated in this pass over the loaded
        // one, so a chain of moves sees its parent's new values.
        DynamicObject currentStrategy = orgTeam2Strategies.get(param.getId());
        //父级策略
        DynamicObject parentStrategy = toBeModify.getOrDefault(param.getParentId(), orgTeam2Strategies.get(param.getParentId()));
        // A moved team without a strategy of this entity is skipped, and so are its descendants.
        if (null == currentStrategy) {
            LOGGER.info("setStrategy() currentStrategy  is null");
            return;
        }

        // The moved team is updated before any descendant, so that it is in toBeModify when its
        // children look up their parent.
        updateStrategy(toBeModify, currentStrategy, parentStrategy, hrbu, strategyTypes);

        if (null == subOrgIdIncludeGrand) {
            LOGGER.info("setStrategy() subOrgIdIncludeGrand is null");
            return;
        }
        // A descendant's parent strategy is taken only from toBeModify, so it is null unless that
        // parent was updated earlier in this pass; descendants without a strategy are skipped.
        subOrgIdIncludeGrand.stream().filter(sub -> null != orgTeam2Strategies.get(sub.getId())).forEach(sub -> updateStrategy(toBeModify, orgTeam2Strategies.get(sub.getId()),
                toBeModify.get(sub.getParentId()),
                hrbu, strategyTypes));
    }

    /**
     * Re-derives a header and its entries from the team's current structure. It sets modify and
     * effective dates to now, resolves the inherited org by strategy type, and may switch type "1"
     * to a same-project type. It then recomputes entry hrbu and registers the result in
     * toBeModify.
     */
    private static void updateStrategy(Map<Long, DynamicObject> toBeModify, DynamicObject currentStrategy,
                                       DynamicObject parentStrategy, Map<Long, Map<Long, DynamicObject>> hrbu,
                                       DynamicObject[] strategyTypes) {

        // One timestamp serves as modify time, header effective date and every entry effective
        // date.
        Date date = new Date();
        currentStrategy.set("modifytime", date);
        currentStrategy.set("effdt", date);

        String strategyType = currentStrategy.getString("defstrategytype.strategytype");
        // For type "1" this is the team's new parent, for "2" its belong admin org, for "3" the
        // team itself; other types keep the current inherited org.
        currentStrategy.set("inheritedorg", ORG_TEAM_HELPER.queryOne(getInheritedorgByBussinessType(strategyType, currentStrategy, "inheritedorg.id")));
        currentStrategy.set("belongadminorg", currentStrategy.get("orgteam.belongadminorg.id"));

        // Runs after inheritedorg is set, since the check compares the new inherited org with
        // belongadminorg.
        handleHeadStrategyType(currentStrategy, strategyType);

        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        // Entries of type "4" keep inherited org and hrbu; type "3" recomputes inherited org but
        // keeps hrbu; entries with no default strategy only get the new date.
        for (DynamicObject entry : currentEntries) {
            String entryDefstrategyType = entry.getString("entrydefstrategy.strategytype");
            // handleEntryStrategyType may switch the entry from "1" to "2" here; getOrgTeam below
            // reads the entry's type again and so uses the switched value.
            if (null != entryDefstrategyType && !"4".equals(entryDefstrategyType)) {
                entry.set("entryinheritedorg", ORG_TEAM_HELPER.queryOne(getInheritedorgByBussinessType(entryDefstrategyType, currentStrategy, "entryinheritedorg.id")));
                handleEntryStrategyType(strategyTypes, entry, entryDefstrategyType);
            }

            // The condition uses the type read before the switch; both "1" and "2" pass, so the
            // switch does not change whether hrbu is recomputed.
            if (null != entryDefstrategyType && !"3".equals(entryDefstrategyType) && !"4".equals(entryDefstrategyType)) {
                entry.set("entryhrbu", getOrgTeam(entry, currentStrategy, parentStrategy, hrbu));
            }
            entry.set("entryeffdt", date);
        }
        // An empty change type is set to "0"; an existing value is kept.
        if (HRStringUtils.isEmpty(currentStrategy.getString("changetype"))) {
            currentStrategy.set("changetype", "0");
        }
        // Keyed by org team id, so updating the same team twice keeps one object and saves it
        // once.
        toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
    }

    /**
     * With header type "1" and an inherited org equal to the team's belong admin org, the header
     * default changes to the same-project constant. It picks the personnel constant when the
     * business field equals ManageStrategyConstants.ALLAREAL_EMP, otherwise the organization
     * constant.
     */
    private static void handleHeadStrategyType(DynamicObject currentStrategy, String strategyType) {
        if ("1".equals(strategyType) && currentStrategy.getLong("inheritedorg.id") == currentStrategy.getLong("orgteam.belongadminorg.id")) {
            long bussinessTypeReal = currentStrategy.getDynamicObject("defstrategytype").getLong("bussinessfield.id");
            if (ManageStrategyConstants.ALLAREAL_EMP == bussinessTypeReal) {
                currentStrategy.set("defstrategytype", ManageStrategyConstants.ALLAREAL_EMP_SAME_PROJECTTEAM);
            } else {
                currentStrategy.set("defstrategytype", ManageStrategyConstants.ALLAREAL_ORG_SAME_PROJECTTEAM);
            }
        }
    }

    /**
     * Finds the type "2" strategy for the same business field in the preloaded strategyTypes; if
     * none exists, the entry keeps type "1".
     */
    private static void handleEntryStrategyType(DynamicObject[] strategyTypes, DynamicObject currentStrategy, String strategyType) {
        // 继承方式为1且继承组织即为所属组织时，将分录默认继承方式改为同业务类型下的继承方式2
        if ("1".equals(strategyType) && currentStrategy.getLong("entryinheritedorg.id") == currentStrategy.getLong("entryorgteam.belongadminorg.id")) {
            long bussinessTypeReal = currentStrategy.getLong("bussinessfield.id");
            // Matching uses both strategytype "2" and the entry's bussinessfield.id, so each
            // business field keeps its own type "2" record.
            Optional<DynamicObject> strategytype = Arrays.stream(strategyTypes).filter(dy -> "2".equals(dy.getString("strategytype")) && dy.getLong("bussinessfield.id") == bussinessTypeReal)
                    .findFirst();

            strategytype.ifPresent(dynamicObject -> currentStrategy.set("entrydefstrategy", dynamicObject));


        }
    }

    /**
     * The switch needs a non-null key; callers pass header or entry strategy types, and for any
     * unlisted code the stored inherited org id under inheritedorgKey is returned unchanged.
     */
    private static Object getInheritedorgByBussinessType(String key, DynamicObject currentStrategy, String inheritedorgKey) {
        switch (key) {
            case "1":
                return currentStrategy.get("orgteam.parentorg.id");
            case "2":
                return currentStrategy.get("orgteam.belongadminorg.id");
            case "3":
                return currentStrategy.get("orgteam.id");
            default:
                return currentStrategy.get(inheritedorgKey);
        }
    }


    /**
     * Returns the hrbu of the first parent entry that has an hrbu for the given business field id;
     * a null parent or no match gives null.
     */
    private static DynamicObject getBussinessTypeHr(DynamicObject parentStrategy, Long bussinessType) {
        if (null != parentStrategy) {
            DynamicObjectCollection currentEntries = parentStrategy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : currentEntries) {
                if (null != dy.get("entryhrbu") && dy.getLong("bussinessfield.id") == bussinessType) {
                    return dy.getDynamicObject("entryhrbu");
                }
            }
        }
        return null;
    }


    /**
     * Type "1" copies hrbu from the parent strategy's entry with the same business field. Type "2"
     * looks up the belong admin org's map by business type id. Other types and misses return null,
     * which clears entryhrbu.
     */
    public static Object getOrgTeam(DynamicObject entry, DynamicObject currentStrategy, DynamicObject parentStrategy, Map<Long, Map<Long, DynamicObject>> hrbu) {
        String key = entry.getString("entrydefstrategy.strategytype");
        switch (key) {
            case "1":
                return getBussinessTypeHr(parentStrategy, entry.getLong("bussinessfield.id"));
            case "2":
                Map<Long, DynamicObject> hrMap = hrbu.get(currentStrategy.getLong("orgteam.belongadminorg.id"));
                return null == hrMap ? null : hrMap.get(entry.getLong("bussinessfield.bussinesstype.id"));
            default:
                return null;
        }
    }


    /**
     * loadDynamicObjectArray loads full objects with entries, so updateStrategy can edit and save
     * them. They are keyed by orgteam.id, and two strategies for one team make toMap throw.
     */
    public static Map<Long, DynamicObject> getStrategies(Set<Long> allOrgTeamIds, HRBaseServiceHelper hrBaseServiceHelper) {
        Map<Long, DynamicObject> business2Strategies = Maps.newHashMapWithExpectedSize(8);
        QFilter filter = new QFilter("orgteam", "in", allOrgTeamIds);
        DynamicObject[] empStrategies = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        business2Strategies.putAll(Arrays.stream(empStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity())));
        return business2Strategies;
    }

    /**
     * 根据项目组织id获取当前组织和多级子组织
     *
     * @return
     */
    private static Map<Long, List<InitStrategyOrgModel>> getSubOrgIdIncludeGrand(Set<Long> orgIds) {
        // Finds the current structure rows of the given orgs and then all their enabled
        // descendants, limited to the structure projects below.
        QFilter orgIdFilter = new QFilter("orgteam.id", "in", orgIds);
        QFilter currentVersionFilter = InitStrategyServiceHelper.getHisDataFilter();
        // 结构项目属于 项目结构和汇报结构
        currentVersionFilter.and("structproject", "in", Lists.newArrayList(1010L, 1020L));
        // 查询所有现有组织的组织关系
        DynamicObject[] orgStructs = HRBaseDaoFactory.getInstance("haos_adminorgstructure").query("id,orgteam,structlongnumber"
                , new QFilter[]{orgIdFilter, currentVersionFilter});
        // Orgs with no structure row give an empty mutable map, so setStrategy finds no
        // descendants.
        if (ObjectUtils.isEmpty(orgStructs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        // 拼接组织long number 过滤
        QFilter longNumberFilter = null;
        for (DynamicObject orgStruct : orgStructs) {
            String longNumber = orgStruct.getString("structlongnumber");
            // The "!" separator matches only true descendants: for long number "A!B", "A!B!C" and
            // "A!B!C!D" match, while "A!B" itself and "A!BX" do not.
            QFilter tempFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
            // 初始值赋值 否则进行or条件
            if (longNumberFilter == null) {
                longNumberFilter = tempFilter;
            } else {
                longNumberFilter.or(tempFilter);
            }
        }
        // 拼接查询条件
        QFilter enableFilter = new QFilter("orgteam.enable", "in", Arrays.asList("1", "10"));
        // currentVersionFilter already carries the structproject condition added above, so
        // descendants are restricted to the same structure projects.
        QFilter[] filters = {longNumberFilter, enableFilter, currentVersionFilter};
        String select = "orgteam.id,orgteam,parentorgteam,structlongnumber";
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstructure").queryColl(select, filters, null);
        // Callers look up the returned map by the given org ids to get each org's descendant
        // models.
        return StrategyApiServiceHelper.getAdminOrg(orgStructs, dyColl, "orgteam", "parentorgteam");
    }


    /**
     * 根据inheritedorgId和bussinessTypeId查询人力业务单元
     * <p>
     * 先查项目策略明细，未查到时再查对应的人员或组织策略明细
     *
     * @param inheritedorgId      继承方id
     * @param bussinessTypeId     业务类型id,为0时,按照bussinessTypeRealId查询对应的业务类型
     * @param bussinessTypeRealId 实际业务类型
     * @param entryEntityNumber   实体编码
     * @return Long类型的人力业务单元id，未查到时为0
     */
    public static Long getHrBuByInheritedorg(Long inheritedorgId, Long bussinessTypeId, Long bussinessTypeRealId, String entryEntityNumber) {
        // bussinessTypeId must be non-null, since it is compared to 0L by unboxing.
        LOGGER.info("ProjStrategyServiceHelper-getHrBuByInheritedorg,inheritedorgId:{},bussinessTypeId:{},bussinessTypeRealId:{},entryEntityNumber:{}", inheritedorgId, bussinessTypeId, bussinessTypeRealId, entryEntityNumber);
        QFilter qFilter = new QFilter("orgteam.id", "=", inheritedorgId);
        // For 0 the business type is resolved from the hrcs_bussinesstype record; a missing record
        // leaves 0, which then matches no entry.
        if (bussinessTypeId == 0L) {
            // 根据业务类型实际实体id，查询对应的分组实体id
            DynamicObject temp = new HRBaseServiceHelper("hrcs_bussinesstype").queryOriginalOne("bussinesstype.id", bussinessTypeRealId);
            bussinessTypeId = Objects.nonNull(temp) ? temp.getLong("bussinesstype.id") : 0L;
        }
        QFilter bussinessTypeFilter = new QFilter("bussinessfield.bussinesstype.id", "=", bussinessTypeId);
        String selectFields = "hrbu";
        DynamicObject dynamicObject;
        // Any entity number other than the personnel project entry falls into the organization
        // branch; each branch tries the project entry first, then the matching non-project entry.
        if ("hrcs_projempstrentry".equals(entryEntityNumber)) {
            dynamicObject = PROJ_EMP_ENTRYSTRATEGY_HELPER.queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            if (null == dynamicObject) {
                dynamicObject = new HRBaseServiceHelper("hrcs_empstrentry").queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            }
        } else {
            dynamicObject = PROJ_ORG_ENTRYSTRATEGY_HELPER.queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            if (null == dynamicObject) {
                dynamicObject = new HRBaseServiceHelper("hrcs_orgstrentry").queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            }
        }
        // Neither entity has a match, so 0 stands for no hrbu; no enable filter is applied.
        return null == dynamicObject ? 0L : dynamicObject.getLong("hrbu");
    }

    /**
     * 查询子项目团队策略
     *
     * @param bussinessFieldRealId
     * @param bussinessFieldId
     * @param projTeamIds
     * @param hrbuId
     * @param childStrategyEntrysDys
     */
    public static void getChildStrategyEntrysDys(Long bussinessFieldRealId, Long bussinessFieldId, List<Long> projTeamIds, DynamicObject hrbuId, List<DynamicObject> childStrategyEntrysDys, HRBaseServiceHelper hrBaseServiceHelper, String strategyTye, List<StrategyChangeInfo> changeInfoList) {
        // 匹配条件以业务类型或业务类型实际值进行过滤
        QFilter qFilter = new QFilter("inheritedorg.id", "in", projTeamIds);
        // Walks down the inheritance chain one level per call and sets the new hrbu on matching
        // entries, excluding type "3". Changed rows are appended to childStrategyEntrysDys and
        // old/new pairs to changeInfoList; nothing is saved here. A non-zero bussinessFieldId
        // matches by business type, zero by the exact business field record.
        if (bussinessFieldId != 0L) {
            qFilter.and("bussinessfield.bussinesstype.id", "=", bussinessFieldId);
        } else {
            qFilter.and("bussinessfield.id", "=", bussinessFieldRealId);
        }
        // Type "3" entries hold their own hrbu, so they and anything inheriting from them are not
        // reached.
        qFilter.and("strategy.strategytype", "!=", "3");
        DynamicObject[] query = hrBaseServiceHelper.query("parent,strategy,inheritedorg,orgteam,effdt,hrbu,bussinessfield", new QFilter[]{qFilter});
        if (query.length > 0) {
            Date date = new Date();
            Arrays.stream(query).forEach(dy -> {
                // The change info records the old hrbu before it is overwritten on the next line;
                // hrbuId must be non-null.
                changeInfoList.add(new StrategyChangeInfo(strategyTye, dy.getLong("orgteam.id"), dy.getLong("bussinessfield.bussinesstype.id"), dy.getLong("hrbu.id"), hrbuId.getLong("id")));
                dy.set("effdt", date);
                dy.set("hrbu", hrbuId);
            });

            // The next call uses this level's team ids as inherited orgs: team 10 finds entries of
            // teams 11 and 12, then searches entries inheriting from 11 or 12, stopping once a
            // level finds nothing.
            childStrategyEntrysDys.addAll(Arrays.asList(query));
            // 递归查询子项目的项目策略
            getChildStrategyEntrysDys(bussinessFieldRealId, bussinessFieldId, Arrays.stream(query).map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toList()), hrbuId, childStrategyEntrysDys, hrBaseServiceHelper, strategyTye, changeInfoList);
        }
    }

}
