/*
 * Initializes authorization sets (a header plus one entry per business type) for enabled
 * administrative organizations. initStrategy loads the existing sets and caches the business types
 * and strategy types. It then drops organizations whose sets are complete and passes the rest to
 * subclasses through an InitStrategySaveModel. The second handleStrategy overload builds headers
 * for organizations that need missing entries ("supply") and for organizations that have no set
 * ("news"). assembleSupplyStrategy builds the headers; organizations that are HR business units
 * for every business type come first, then the rest ordered by level, so the subclass generators
 * can find already-built sets in alreadyStrategy. createEntryDynamicObject fills the entries,
 * either inheriting from a parent set or taking the organization's own HR business unit.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @class: InitStrategyServiceImpl
 * @descript: 初始化 授权集主表 entity service impl
 */
public abstract class InitStrategyServiceImpl implements InitStrategyService {

    private static final Log LOGGER = LogFactory.getLog(InitStrategyServiceImpl.class);

    /**
     * 组织分组键：1、该组织在当前业务对象的全部业务类型下均为HR业务单元；2、并非全部
     */
    private static final String HR_BU_ORG = "hrBuOrg";
    private static final String NOT_HR_BU_ORG = "notHrBuOrg";

    /**
     * Business object id to its business type ids, loaded once per instance by setBusinessTypeReal
     * and read by initStrategy and assembleSupplyStrategy.
     */
    protected final Map<Long, Set<Long>> businessTypeTies = new ConcurrentHashMap<>(16);
    /**
     * Strategy types keyed by fetchKey; entries look up their default or special strategy here
     * through the subclass key methods.
     */
    protected final Map<String, DynamicObject> baseStrategys = new ConcurrentHashMap<>(16);
    //本次已组装的授权集：组织id -> 授权集
    protected final Map<Long, DynamicObject> alreadyStrategy = Maps.newHashMapWithExpectedSize(16);

    protected  IPageCache pageCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void initStrategy() {
        //查询启用的行政组织
        List<DynamicObject> enableHROrgDys = InitStrategyServiceHelper.getEnableAdminOrg();
        LOGGER.info("initStrategy() enableAdminOrgs.length is {}", enableHROrgDys.size());

        //现有的授权集数据
        Map<Long, DynamicObject> existStrategys = getExistStrategy();
        //获取业务类型
        setBusinessTypeReal();
        //获取策略类型
        setStrategyType();

        // 组织与现有策略存在差异：left是完整的数据，right是存在差异（授权集分录和对应业务类型个数对应不上的<orgId, modifyIds>）
        Pair<Set<Long>, Map<Long, Set<Long>>> completeAndLacks = InitStrategyServiceHelper
                .compareStrategy(existStrategys, businessTypeTies.get(getBusinessObjectId()));

        //当前启用的组织里已有完善数据的ids
        Set<Long> left = completeAndLacks.getLeft();
        //过滤掉已经完善数据的组织
        Map<Long, DynamicObject> hrOrgId2Dy = enableHROrgDys.stream()
                .filter(enableHROrg -> !left.contains(enableHROrg.getLong("id")))
                .collect(Collectors.toMap(hrOrg -> hrOrg.getLong("id"), Function.identity()));
        //待整理的组织（新增授权集或补充分录）
        Set<Long> hrOrgIds = hrOrgId2Dy.keySet();
        //获取需要初始化的组织模型对象
        List<InitStrategyOrgModel> initOrgModels = InitStrategyServiceHelper.getInitModel(hrOrgIds, hrOrgId2Dy);
        // 行政组织的详情
        Map<Long, DynamicObject> hrOrgEffectiveDate = InitStrategyServiceHelper.getAdminOrgDetails(hrOrgIds);
        //需要新增的组织
        hrOrgIds.removeAll(existStrategys.keySet());
        // hrOrgIds is a key-set view of hrOrgId2Dy, so the removeAll above also dropped those
        // organizations from the map; hrOrgIds now holds only enabled organizations with no
        // existing set, and adminOrgIds adds the organizations that lack entries.
        Set<Long> adminOrgIds = Sets.newHashSet();
        adminOrgIds.addAll(hrOrgIds);
        adminOrgIds.addAll(completeAndLacks.getRight().keySet());
        //获取需新增授权集及缺少分录的组织在当前业务对象下各业务类型的HR业务单元归属
        Map<Long, List<Long>> hrBuByAdminOrg = InitStrategyServiceHelper.getHrBuByAdminOrg(adminOrgIds, getBusinessObjectId());
        // The full mapping is logged only when it is small, which keeps large tenants from
        // flooding the log.
        if (hrBuByAdminOrg.size() < 100) {
            LOGGER.info("initStrategy()_hrBuByAdminOrg：{}", hrBuByAdminOrg);
        }
        // orgTeamIds marks organizations that need a new set, and lacks marks those whose existing
        // set needs entries added; the second handleStrategy overload uses these to split the
        // models.
        InitStrategySaveModel model = new InitStrategySaveModel().setOrgTeamIds(hrOrgIds)
                .setLacks(completeAndLacks.getRight())
                .setBusinessType2HRBu(hrBuByAdminOrg)
                .setInitOrgModels(initOrgModels)
                .setExistStrategys(existStrategys)
                .setAdminOrgDetails(hrOrgEffectiveDate);
        //保存授权集表头和授权集分录数据
        handleStrategy(model);
    }

    /**
     * 分批（每批10000条）保存授权集历史
     *
     * @param leftCollection
     */
    protected void processHisInThreshold(DynamicObjectCollection leftCollection) {
        // Flushes to addStrategyHisByList in chunks of 10000. For 25000 rows, rows 0 to 9999 are
        // sent when i reaches 10000, rows 10000 to 19999 when i reaches 20000, and the last 5000
        // after the loop.
        LOGGER.info("start processHisInThreshold, size large than Threshold, leftCollection.size():{}", leftCollection.size());
        long start = System.currentTimeMillis();
        List<DynamicObject> leftList = Lists.newArrayListWithExpectedSize(10000);
        for (int i = 0; i < leftCollection.size(); i++) {
            // The flush happens before row i is added, so each chunk holds exactly the previous
            // 10000 rows; at i = 0 the list is still empty.
            if ((i % 10000) == 0) {
                LOGGER.info("process processHisInThreshold, leftCollection index :{},leftList.size():{},cost timeMillis:{}",
                        i, leftList.size(), (System.currentTimeMillis() - start));
                InitStrategyServiceHelper.notEmptyExecute(leftList, this::addStrategyHisByList);
                leftList.clear();
            }
            leftList.add(leftCollection.get(i));
        }
        LOGGER.info("last time process processHisInThreshold, leftList.size():{},cost timeMillis:{}", leftList.size(), (System.currentTimeMillis() - start));
        // Sends the final partial chunk; with an exact multiple of 10000 rows, this is the last
        // full chunk.
        InitStrategyServiceHelper.notEmptyExecute(leftList, this::addStrategyHisByList);
        LOGGER.info("end processHisInThreshold,cost timeMillis:{}", (System.currentTimeMillis() - start));
    }

    // 现有授权集数据
    protected Map<Long, DynamicObject> getExistStrategy() {
        return InitStrategyServiceHelper.getExistsStrategy(getEntityNumber());
    }


    /**
     * 处理授权集数据
     *
     * @param saveModel
     */
    protected abstract void handleStrategy(InitStrategySaveModel saveModel);

    /**
     * Receives each chunk of at most 10000 sets built by processHisInThreshold.
     */
    protected abstract void addStrategyHisByList(List<DynamicObject> strategyList);

    /**
     * 组装需补充及需新增的授权集
     *
     * @param saveModel
     * @param entityNumber
     */
    protected Pair<DynamicObjectCollection, DynamicObjectCollection> handleStrategy(
            InitStrategySaveModel saveModel, String entityNumber) {
        //缺少分录、需要补充的组织
        List<InitStrategyOrgModel> supplyModels = saveModel.getInitOrgModels()
                .stream()
                .filter(model -> saveModel.getLacks().containsKey(model.getId()))
                .collect(Collectors.toList());


        // Supply sets are assembled first, so they are already in alreadyStrategy when new sets
        // are generated and may look up a parent's set.
        DynamicObjectCollection supplys = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(supplyModels)) {
            LOGGER.info("supplyModels is not empty, assembleSupplyStrategy,supplyModels.size():{}", supplyModels.size());
            supplys = assembleSupplyStrategy(supplyModels, saveModel, entityNumber, "supply");
        }

        List<InitStrategyOrgModel> orgModels = saveModel.getInitOrgModels()
                .stream()
                .filter(model -> saveModel.getOrgTeamIds().contains(model.getId()))
                .collect(Collectors.toList());


        DynamicObjectCollection news = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(orgModels)) {
            LOGGER.info("orgModels is not empty, assembleSupplyStrategy,orgModels.size():{}", orgModels.size());
            news = assembleSupplyStrategy(orgModels, saveModel, entityNumber, "news");
        }
       // Left holds the newly created sets, right holds the existing sets with entries added; each
       // is an empty collection when no organization falls in that group.
       return Pair.of(news, supplys);
    }

    /**
     * 组装授权集表头
     *
     * @param orgModels    组织模型类
     * @param saveModel    需要保存的授权集模型
     * @param entityNumber 授权集实体标识
     */
    protected DynamicObjectCollection assembleSupplyStrategy(List<InitStrategyOrgModel> orgModels, InitStrategySaveModel saveModel, String entityNumber, String flag) {
        //当前业务对象的业务类型ids
        Set<Long> businessTypeTiesIds = businessTypeTies.get(getBusinessObjectId());
        //业务类型 -> HR业务单元组织ids
        Map<Long, List<Long>> businessType2HRBu = saveModel.getBusinessType2HRBu();
        //按组织是否在全部业务类型下都是HR业务单元分组
        Map<String, List<InitStrategyOrgModel>> orgGroups = orgModels.stream().collect(Collectors.groupingBy(
                model -> {
                    // allMatch is true for an empty type set, so with no business types every
                    // organization counts as an HR business unit. Example: types {1, 2} with
                    // organization 9 listed under type 1 only gives NOT_HR_BU_ORG.
                    if (businessTypeTiesIds.stream().allMatch(
                        id -> businessType2HRBu.get(id) != null && businessType2HRBu.get(id).contains(model.getId())
                    )) {
                        return HR_BU_ORG;
                    }
                    return NOT_HR_BU_ORG;
                }
        ));

        DynamicObjectCollection saveColl = new DynamicObjectCollection();
        List<InitStrategyOrgModel> hrBuOrgs = orgGroups.get(HR_BU_ORG);
        List<InitStrategyOrgModel> notHrBuOrgs = orgGroups.get(NOT_HR_BU_ORG);
        // Only new sets need fresh primary keys, one per model; supply sets keep their existing
        // ids and the generators receive 0.
        long[] ids = null;
        if ("news".equals(flag)){
            ids = ORM.create().genLongIds(entityNumber, orgModels.size());
        }
        // The same index runs across both loops. HR business unit organizations take the first ids
        // and the rest take the ids after them, so together they use up to orgModels.size() ids.
        int index = 0;
        Date date = new Date();
        //处理全部业务类型下都是HR业务单元的组织

        if (!CollectionUtils.isEmpty(hrBuOrgs)) {
            LOGGER.info("start assembleSupplyStrategy() hrBuOrgs.size():[{}]", hrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
                 for (InitStrategyOrgModel orgModel : hrBuOrgs) {
                    // The id is consumed even when the generator returns null and the organization
                    // is skipped, so skipped models leave gaps in the id array but never shift ids
                    // onto other models.
                    DynamicObject strategyObject = genHrBuStrategyObject(orgModel, saveModel, date,
                            ids != null ? ids[index++] : 0 ,flag);
                    //非空才能添加
                    if(strategyObject == null){
                        continue;
                    }
                    //记录存储在内存中，给非HR业务单元组织使用
                    alreadyStrategy.put(orgModel.getId(), strategyObject);
                    //生成集合添加表头
                    saveColl.add(strategyObject);
                }
            LOGGER.info("end assembleSupplyStrategy() hrBuOrgs.size():[{}],cost:{}", hrBuOrgs.size(), (System.currentTimeMillis() - timeStart));
        }
        //处理并非全部业务类型下都是HR业务单元的组织
        if (!CollectionUtils.isEmpty(notHrBuOrgs)) {
            // 按层级排序，上级先于下级处理，下级依赖上级已生成的授权集，只能串行
            List<InitStrategyOrgModel> sorted = notHrBuOrgs.stream()
                    .sorted(Comparator.comparing(InitStrategyOrgModel::getLevel))
                    .collect(Collectors.toList());
            LOGGER.info("start assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}]", notHrBuOrgs.size());
            long timeStart = System.currentTimeMillis();
            // The sorted list is in ascending getLevel order and the loop runs one organization at
            // a time, so a parent's set is in alreadyStrategy before its children are generated.
            // Equal levels keep their grouping order because the sort is stable.
            for (InitStrategyOrgModel orgModel : sorted) {
                DynamicObject strategyObject = genNotHrBuStrategyObject(orgModel, saveModel, date,
                        ids != null ? ids[index++] : 0 ,flag);
                if(strategyObject == null){
                    continue;
                }
                //记录存储在内存中
                alreadyStrategy.put(orgModel.getId(), strategyObject);
                saveColl.add(strategyObject);
            }
            LOGGER.info("end assembleSupplyStrategy() notHrBuOrgs.size() sorted:[{}],cost:{}", notHrBuOrgs.size(), (System.currentTimeMillis() - timeStart));
        }
        return saveColl;
    }

    /**
     * 生成 HR业务单元组织的 授权集表头
     *
     * @param orgModel
     * @param saveModel
     * @param objId
     * @return
     */
    protected abstract DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel,
                                                           Date date, long objId, String flag);

    /**
     * 生成 非HR业务单元组织的 授权集表头
     *
     * @param orgModel
     * @param saveModel
     * @param objId
     * @return
     */
    protected abstract DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel,
                                                              Date date, long objId, String flag);

    /**
     * 填充授权集分录
     * 有上级授权集时，非本组织为HR业务单元的业务类型沿用上级分录；否则以HR业务单元为来源
     *
     * @param orgStrategy
     * @param typeReals      业务类型id
     * @param strategyHelper
     * @param parentStrategy 上级组织授权集
     */
    protected void createEntryDynamicObject(DynamicObject orgStrategy, Set<Long> typeReals,
                                            HRBaseServiceHelper strategyHelper, DynamicObject parentStrategy,
                                            String flag, Map<Long, List<Long>> businessType2HRBu
                                            ) {
        // Sequence numbers start at 1 for entries built from the organization's own HR business
        // unit. Inherited entries overwrite this with the parent's sequence, but the counter still
        // advances.
        int seq = 1;
        DynamicObjectCollection entryColl;
        // Supply appends new entries to the set's existing entry collection; news starts from an
        // empty collection bound to the new header.
        if ("supply".equals(flag)) {
            entryColl = orgStrategy.getDynamicObjectCollection("entryentity");
        } else {
            entryColl = strategyHelper.generateEmptyEntryCollection(orgStrategy, "entryentity");
        }

        Map<Long, DynamicObject> parentEntryMap = null;
        if (parentStrategy != null) {
            DynamicObjectCollection parentEntry = parentStrategy.getDynamicObjectCollection("entryentity");
            // Parent entries are indexed by business type id; Collectors.toMap throws
            // IllegalStateException if the parent has two entries with the same type.
            parentEntryMap = parentEntry.stream()
                    .collect(Collectors.toMap(
                            entryItem -> HistoryEntityUtils.getDynamicObjectFieldId(entryItem, "bussinessfield"),
                            Function.identity()));
        }
        // Records which entry kinds were produced: "1" for inherited from the parent, "2" for own
        // HR business unit; both present means the header is mixed.
        Set<String> isAllMatch = new HashSet<>(2);
        // Types are handled in ascending id order, so {30, 10, 20} produces entries for 10, 20, 30
        // with counter values 1, 2, 3.
        List<Long> storedTypeReals = typeReals.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (Long type : storedTypeReals) {
            DynamicObject entry = strategyHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("bussinessfield", type);
            entry.set("seq", seq++);
            // A parent set with no entries is treated like having no parent, and every entry takes
            // the organization's own HR business unit.
            if (parentEntryMap != null && !parentEntryMap.isEmpty()) {
                DynamicObject parentTypeEntry = parentEntryMap.get(type);
                // When the parent lacks this type, the entry is still added with only the type,
                // sequence and common fields set below, and it adds no kind to isAllMatch.
                if (parentTypeEntry == null) {
                    LOGGER.error("createEntryDynamicObject() parentTypeEntry is null. orgTeamId:{},parentOrgTeamId:{}",
                            orgStrategy.get("orgteam"), parentStrategy.get("orgteam"));
                }  else {
                    // The organization is itself an HR business unit for this type, so the entry
                    // is rooted at the organization and uses the default strategy rather than the
                    // parent's values.
                    if (businessType2HRBu.get(type) != null &&
                        businessType2HRBu.get(type)
                                .contains(orgStrategy.getLong("orgteam"))){
                            //本组织即为该业务类型的HR业务单元，重新生成来源组织和来源策略
                        Object hrBuDy = orgStrategy.get("orgteam");
                        entry.set("entryhrbu", hrBuDy);
                        entry.set("entrydefstrategy", baseStrategys.get(fetchDefEntryStrategyKey(type)));
                        entry.set("entrysourceorg", hrBuDy);
                        entry.set("entryinheritedorg",orgStrategy.getLong("orgteam"));
                        isAllMatch.add("2");
                    }else {
                        // Inherits the parent's HR business unit and source organization and takes
                        // the inherited organization from this header, with the special strategy
                        // for the type.
                        entry.set("entryhrbu", parentTypeEntry.get("entryhrbu"));
                        entry.set("entrysourceorg", parentTypeEntry.get("entrysourceorg"));
                        entry.set("entryinheritedorg", orgStrategy.get("inheritedorg"));

                        //序号重新赋值
                        entry.set("seq", parentTypeEntry.get("seq"));
                        entry.set("entrydefstrategy", baseStrategys.get(fetchSpEntryStrategyKey(type)));
                        isAllMatch.add("1");
                    }
                }
            } else {
                //无上级授权集分录，以本组织的HR业务单元为来源组织
                Object hrBuDy = orgStrategy.get("hrbu");
                entry.set("entryhrbu", hrBuDy);
                entry.set("entrydefstrategy", baseStrategys.get(fetchDefEntryStrategyKey(type)));
                entry.set("entrysourceorg", hrBuDy);
                entry.set("entryinheritedorg",orgStrategy.getLong("orgteam"));
                isAllMatch.add("2");
            }
            // Effective date, enable flag and organization are copied from the header, and
            // sourceentry points back to the header id.
            entry.set("entryeffdt", orgStrategy.get("effdt"));
            entry.set("entryenable", orgStrategy.get("enable"));
            entry.set("strategyentrytype", "0");
            entry.set("entryorgteam", orgStrategy.get("orgteam"));
            entry.set("sourceentry",orgStrategy.get("id"));
            entryColl.add(entry);
        }
        // When inherited and own entries are mixed, the header has no single default strategy type
        // or inherited organization, so both are cleared.
        if (isAllMatch.size() > 1) {
            orgStrategy.set("defstrategytype", null);
            orgStrategy.set("inheritedorg", null);
        }
    }

    /**
     * 过滤出非完整组织及其上级组织的id
     * @param initOrgModels
     * @param complete
     * @return
     */
    private Set<Long> filterAdminOrgIdParam(List<InitStrategyOrgModel> initOrgModels, Set<Long> complete) {
        // Collects each organization that is not complete, plus its parent's id when a parent is
        // present; organizations in complete contribute nothing.
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);
        initOrgModels.forEach(model -> {
            if (!complete.contains(model.getId())) {
                result.add(model.getId());
                Optional.ofNullable(model.getParent()).ifPresent(parent -> result.add(parent.getLong("id")));
            }
        });
        LOGGER.info("filterAdminOrgIdParam() result.size():{}",result.size());
        return result;
    }

    /**
     * 查询设置所有业务类型（服务于“行政组织”），按业务对象分组
     */
    private void setBusinessTypeReal() {
        // Loaded only when the cache is empty, so later calls on the same instance reuse the first
        // query's result.
        if (CollectionUtils.isEmpty(businessTypeTies)) {
            // 获取所有业务对象为“行政组织”的业务类型
            DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_ADMINORG);
            // Groups type ids by business object. For example, types 1 and 2 under object 7 and
            // type 3 under object 8 give {7=[1, 2], 8=[3]}.
            businessTypeTies.putAll(Arrays.stream(allBusinessTypeReals).collect(
                    Collectors.groupingBy(businessType -> businessType.getLong("bussinessobject.id"),
                            Collectors.mapping(
                                    businessType -> businessType.getLong("id"),
                                    Collectors.toSet()))
            ));
            LOGGER.info("InitStrategyServiceImpl.setBusinessTypeReal(),businessTypeTies：{}", businessTypeTies);
        }

    }

    /**
     * 查询所有策略类型，用于获取分录的策略
     */
    private void setStrategyType() {
        if (CollectionUtils.isEmpty(baseStrategys)) {
            DynamicObject[] allStrategyTypes = InitStrategyServiceHelper.getAllStrategyType();
            // Strategy types sharing a fetchKey collapse to the first one the query returned.
            baseStrategys.putAll(Arrays.stream(allStrategyTypes).collect(
                    Collectors.groupingBy(this::fetchKey, Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0)))
            ));
        }
    }

    private String fetchKey(DynamicObject strategyType) {
        // The key is the strategy type, the business type id and that type's business object id
        // joined by "#".
        return strategyType.getString("strategytype") + "#" +
                HistoryEntityUtils.getDynamicObjectFieldId(strategyType, "bussinessfield.id") + "#" +
                HistoryEntityUtils.getDynamicObjectFieldId(strategyType, "bussinessfield.bussinessobject");
    }

    protected abstract String fetchDefEntryStrategyKey(Long type);
    protected abstract String fetchSpEntryStrategyKey(Long type);

    /**
     * 获取授权集数据,传入flag修改更新
     */
    protected DynamicObject getStrategyObject(String flag, InitStrategySaveModel saveModel, long orgId
                                              ,Date date, long objId,HRBaseServiceHelper serviceHelper) {
        DynamicObject strategy ;
        // Supply reuses the existing set loaded for this organization and only refreshes its
        // modification fields; otherwise a blank set is created with the pre-generated id and the
        // common creation fields.
        if ("supply".equals(flag)){
            strategy = saveModel.getExistStrategys().get(orgId);
            setSupplyCommonField(strategy, date);
        }else {
            strategy = serviceHelper.generateEmptyDynamicObject();
            strategy.set("id",objId);
            InitStrategyServiceHelper.setCommonField(strategy,date);
        }
         return strategy;
    }

    /**
     * 设置修改时间与修改人
     */
    protected void setSupplyCommonField(DynamicObject dynamicObject,Date date) {
        // Uses the batch's shared date and the current request's user, so every set in a run gets
        // the same modification time.
        dynamicObject.set("modifytime", date);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
    }

}
