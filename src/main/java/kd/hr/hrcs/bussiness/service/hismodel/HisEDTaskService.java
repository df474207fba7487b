/*
 * Checks, for every configured entity dependency chain, that records of a left entity only point
 * at records of the right entity whose data status is effecting. execute loads all dependency rows
 * and turns them into chains. getDependentMap then folds the chains into one map from each left
 * entity number to its outgoing edges, with null marking an entity that has none left. process
 * walks that map leaf first, and for each edge validateStatus uses hasHis to find the left
 * entity's fields that link to the right entity, queries both sides through the repository and
 * collects one message per failing key. Results are keyed by left entity and written to the error
 * log before being returned.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.ext.hr.metadata.field.MulHisModelBasedataField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisEntityDependentServiceHelper;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * 历史实体依赖任务
 */
public class HisEDTaskService implements HisFieldNameConstants {

    private final static Log LOGGER = LogFactory.getLog(HisEDTaskService.class);

    /**
     * Runs the check over every dependency definition: both helper calls get an empty filter
     * array, and the rows are shaped into chains by the same builder that loadData uses for a
     * single definition.
     */
    public static Map<String, HisEntitySyncStatusValidateResultBo> execute() {
        DynamicObject[] entities = HisEntityDependentServiceHelper.getEntities(new QFilter[0]);
        DynamicObject[] entityRel = HisEntityDependentServiceHelper.getEntityRel(new QFilter[0]);
        HisEntityDependentService service = new HisEntityDependentService();
        List<HisEntityDependentVO> hisEntityDependentVOList = service.buildHisEntityDependentVOList(entities, entityRel);
        return executeByDependent(hisEntityDependentVOList);
    }

    /**
     * 依赖关联关系同步校验主方法
     *
     * @param hisEntityDependentVOList 依赖关联关系集合
     */
    private static Map<String, HisEntitySyncStatusValidateResultBo> executeByDependent(List<HisEntityDependentVO> hisEntityDependentVOList) {
        Map<String, Set<HisEDEntityRelVO>> dependentMap = getDependentMap(hisEntityDependentVOList);
        // 存储校验结果，key=实体编码，value=实体校验结果
        Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap = Maps.newHashMapWithExpectedSize(dependentMap.size());
        // process adds an entry only for entities with at least one error, so an entity whose
        // linked rows are all effecting has no key in the returned map.
        process(dependentMap, validateResultBoMap);
        HisSynDataStatusServicerHelper.writeErrorLog(validateResultBoMap);
        return validateResultBoMap;
    }

    /**
     * 构造实体依赖哈希表
     *
     * @param hisEntityDependentVOList 依赖关联关系集合
     */
    private static Map<String, Set<HisEDEntityRelVO>> getDependentMap(List<HisEntityDependentVO> hisEntityDependentVOList) {
        Map<String, Set<HisEDEntityRelVO>> dependentMap = Maps.newHashMapWithExpectedSize(hisEntityDependentVOList.size());
        for (HisEntityDependentVO hisEntityDependentVO : hisEntityDependentVOList) {
            List<HisEDEntityVO> edEntityList = hisEntityDependentVO.getEdEntityList();
            for (int i = 1; i < edEntityList.size(); i++) {
                // 假设依赖关系有3条，实体有a,b,c，那么对应的父子实体依赖关系是a->b->c
                // 根据依赖排序规则生成,a-b-c
                // a-b,b-c
                HisEDEntityVO hisEDEntityVO = edEntityList.get(i);
                HisEDEntityRelVO edEntityRel = hisEDEntityVO.getEdEntityRel();
                // A stored relation keeps its own left entity, which need not be the previous
                // entity in the list. Only when the entity has no relation is an edge built from
                // its predecessor, with no conditions set, so buildConditionMap later falls back
                // to the id match.
                String leftEntityNum;
                if (edEntityRel != null) {
                    leftEntityNum = edEntityRel.getLeftEntityNum();
                } else {
                    edEntityRel = new HisEDEntityRelVO();
                    leftEntityNum = edEntityList.get(i - 1).getEntity();
                    edEntityRel.setLeftEntityNum(leftEntityNum);
                    edEntityRel.setRightEntityNum(hisEDEntityVO.getEntity());
                }
                // Edges from the same left entity in different chains gather in one set; the fresh
                // set is kept only when the key was absent.
                Set<HisEDEntityRelVO> relList = dependentMap.getOrDefault(leftEntityNum, Sets.newHashSetWithExpectedSize(edEntityList.size()));
                relList.add(edEntityRel);
                dependentMap.put(leftEntityNum, relList);
            }
            // The chain's last entity has no outgoing edge here, so it is added with an empty set
            // to become a leaf. computeIfAbsent keeps any edges it already has as a left entity in
            // another chain. The list is never empty, because every group built by the service
            // holds at least one row.
            HisEDEntityVO hisEDEntityVO = edEntityList.get(edEntityList.size() - 1);
            String laseEntity = hisEDEntityVO.getEntity();
            dependentMap.computeIfAbsent(laseEntity, k -> Sets.newHashSetWithExpectedSize(edEntityList.size()));
        }
        // Empty sets are turned into null, the leaf mark that process looks for. A put on an
        // existing key is not a structural change, so iterating the entry set meanwhile is
        // allowed.
        for (Map.Entry<String, Set<HisEDEntityRelVO>> entry : dependentMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                dependentMap.put(entry.getKey(), null);
            }
        }
        return dependentMap;
    }

    /**
     * Peels the dependency graph from the leaves upward. Each round removes the entities that have
     * no remaining edges. It validates every edge that points at a removed leaf. Then it prunes
     * edges to removed entities and recurses.
     * Example: for a->b->c, round 1 removes c and validates b->c. Round 2 removes b and validates
     * a->b. Round 3 removes a, and the next call returns on an empty map. A cycle never produces a
     * null value, so the recursion would not end.
     */
    private static void process(Map<String, Set<HisEDEntityRelVO>> dependentMap, Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap) {
        if (dependentMap.isEmpty()) {
            return;
        }
        // Leaves are collected first and removed afterwards, so the map is not changed while
        // forEach runs and the loop below never meets a null set.
        Set<String> dependentEmptySet = Sets.newHashSetWithExpectedSize(dependentMap.size());
        dependentMap.forEach((key, value) -> {
            if (value == null) {
                dependentEmptySet.add(key);
            }
        });
        dependentEmptySet.forEach(dependentMap::remove);
        for (Map.Entry<String, Set<HisEDEntityRelVO>> next : dependentMap.entrySet()) {
            Set<HisEDEntityRelVO> value = next.getValue();
            for (HisEDEntityRelVO hisEDEntityRelVO : value) {
                // Every remaining edge that points at a leaf removed in this round is validated.
                if (dependentEmptySet.contains(hisEDEntityRelVO.getRightEntityNum())) {
                    Map<String, Set<String>> conditionMap = buildConditionMap(hisEDEntityRelVO);
                    // 校验状态
                    HisEntitySyncStatusValidateResultBo validateResultBo = validate(hisEDEntityRelVO.getLeftEntityNum(), hisEDEntityRelVO.getRightEntityNum(), conditionMap);
                    if (!validateResultBo.getHisEntityValidateErrorMsgBoList().isEmpty()) {
                        // Results are keyed by left entity. The errors of a later edge from the
                        // same entity are added to the earlier ones.
                        validateResultBoMap.merge(next.getKey(), validateResultBo, (known, later) -> {
                            known.getHisEntityValidateErrorMsgBoList().addAll(later.getHisEntityValidateErrorMsgBoList());
                            return known;
                        });
                    }
                }
            }
            // Pruning happens after the inner loop. Removing during that iteration would break the
            // iterator.
            value.removeIf(v -> dependentEmptySet.contains(v.getRightEntityNum()));
            // An entity whose last edge was just pruned becomes a leaf for the next round, which
            // validates the edges that point at it.
            if (value.isEmpty()) {
                next.setValue(null);
            }
        }
        process(dependentMap, validateResultBoMap);
    }

    /**
     * Groups the relation's conditions by left property into sets of right properties, e.g.
     * conditions (org, number) and (org, code) give {org=[number, code]}; the compare type is not
     * used. With no conditions the result is {id=[id]}. validateStatus only builds queries when an
     * id key is present, and this default always supplies one.
     */
    private static Map<String, Set<String>> buildConditionMap(HisEDEntityRelVO hisEDEntityRelVO) {
        List<HisEDEntityConditionVO> conditionList = hisEDEntityRelVO.getConditionList();
        Map<String, Set<String>> conditionMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(conditionList)) {
            Set<String> rightProp = Sets.newHashSet("id");
            conditionMap.put("id", rightProp);
        } else {
            for (HisEDEntityConditionVO hisEDEntityConditionVO : conditionList) {
                String leftProp = hisEDEntityConditionVO.getLeftProp();
                Set<String> rightPropSet = conditionMap.getOrDefault(leftProp, Sets.newHashSetWithExpectedSize(conditionList.size()));
                rightPropSet.add(hisEDEntityConditionVO.getRightProp());
                conditionMap.put(leftProp, rightPropSet);
            }
        }
        return conditionMap;
    }

    /**
     * 单个实体同步校验
     *
     * @param leftEntityNum 左侧实体
     * @param rightEntityNum 关联实体
     */
    private static HisEntitySyncStatusValidateResultBo validate(String leftEntityNum, String rightEntityNum, Map<String, Set<String>> conditionMap) {
        LOGGER.info("HisEDTask_validate,leftEntityNum:{},rightEntityNum:{},conditionMap:{}", leftEntityNum, rightEntityNum, conditionMap);
        return validateStatus(leftEntityNum, rightEntityNum, conditionMap);
    }

    private static HisEntitySyncStatusValidateResultBo validateStatus(String entityId, String joinEntityId, Map<String, Set<String>> originConditionMap) {
        // The result is created up front and returned with an empty error list when no field links
        // to the join entity or the join entity uses the common template.
        HisEntitySyncStatusValidateResultBo bo = buildHisEntitySyncStatusValidateResultBo(entityId);
        String[] data = hasHis(entityId, joinEntityId);
        // data[0] stays null unless hasHis found a linking field, so the comparison is false in
        // that case.
        if (HRStringUtils.equals(Boolean.TRUE.toString(), data[0])) {
            boolean isVersion = Boolean.parseBoolean(data[1]);
            String[] split = data[2].split("#");
            List<Map<String, Set<String>>> conditionList = Lists.newArrayListWithExpectedSize(split.length);
            // The id key is taken out and each field path takes its place with the same
            // right-property set, giving one condition map per path. For example, {id=[id]} with
            // paths org.id#entry.pos.fbasedataid.id gives {org.id=[id]} and
            // {entry.pos.fbasedataid.id=[id]}. Without an id key the list stays empty and no query
            // runs.
            if (originConditionMap.containsKey("id")) {
                Set<String> idSet = originConditionMap.remove("id");
                for (String key : split) {
                    // deepCopy makes a new map but shares the value sets with originConditionMap.
                    Map<String, Set<String>> destMap = deepCopy(originConditionMap);
                    destMap.put(key, idSet);
                    conditionList.add(destMap);
                }
            }
            // Holds messages per key returned by getJoinEntityStatus, gathered over all field
            // paths. They are turned into error objects only after the loop.
            Map<Long, StringBuilder> errMsgMap = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Set<String>> conditionMap : conditionList) {
                HRBaseServiceHelper joinServiceHelper = new HRBaseServiceHelper(joinEntityId);
                HisSyncDataStatusRepository repository = HisSyncDataStatusRepository.getInstance();
                Map<Long, List<Map<String, Object>>> statusMap;
                try {
                    // The join side selects id, datastatus, hisversion for versioned links, and
                    // the right properties. The left side selects boid and the field paths. Both
                    // go to getJoinEntityStatus together with the condition map.
                    DataSet joinDataSet = repository.getJoinDataSet(joinServiceHelper, getJoinSelectFields(isVersion, conditionMap));
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
                    DataSet dataSet = repository.getDataSet(serviceHelper, null, getSelectFields(conditionMap));
                    statusMap = repository.getJoinEntityStatus(dataSet, joinDataSet, conditionMap, isVersion);
                    LOGGER.info("HisEDTask_validateStatus,statusMap:{}", statusMap);
                } catch (Exception e) {
                    LOGGER.error("HisEDTask_validateStatus_error:{}", e.getMessage());
                    return bo;
                }
                for (Map.Entry<Long, List<Map<String, Object>>> entry : statusMap.entrySet()) {
                    List<Map<String, Object>> value = entry.getValue();
                    for (Map<String, Object> map : value) {
                        String bdStatus = (String) map.get("datastatus");
                        String bdVersionNum = (String) map.get("hisversion");
                        Long id = (Long) map.get("id");
                        boolean isFail = false;
                        String errMsg = null;
                        // A row fails when its datastatus differs from the effecting status; the
                        // message names the version when hisversion is not empty.
                        if (!HRStringUtils.equals(bdStatus, EnumHisDataVersionStatus.EFFECTING.getStatus())) {
                            if (!HRStringUtils.isEmpty(bdVersionNum)) {
                                errMsg = String.format(ResManager.loadKDString("所关联%1$s的%2$s版本未生效。", "HisEDTaskService_1", "hrmp-hrcs-business", new Object[0]), id, bdVersionNum);
                            } else {
                                errMsg = ResManager.loadKDString("所关联%s未生效。", "HisEDTaskService_0", "hrmp-hrcs-business", id);
                            }
                            isFail = true;
                        }
                        if (isFail) {
                            StringBuilder stringBuilder = errMsgMap.getOrDefault(entry.getKey(), new StringBuilder());
                            // indexOf keeps one copy of each message text per key, so the same
                            // text reached through several paths or rows is appended once.
                            if (stringBuilder.indexOf(errMsg) == -1) {
                                stringBuilder.append(errMsg);
                            }
                            errMsgMap.put(entry.getKey(), stringBuilder);
                        }
                    }
                }
            }
            // 设置错误信息及实体业务数据ID
            errMsgMap.forEach((key, value) -> bo.getHisEntityValidateErrorMsgBoList().add(buildHisEntityValidateErrorMsgBo(key, null, value.toString())));
        }
        return bo;
    }

    /**
     * Returns three strings: whether any field links to the join entity, whether any such field
     * selects bdversion, and the '#'-joined query paths of those fields. All three stay null when
     * nothing matches or when entityInhRelation gives the common template for the join entity.
     */
    private static String[] hasHis(String entityNum, String joinEntityNum) {
        String[] data = new String[3];
        String type = HisCommonService.getInstance().entityInhRelation(joinEntityNum);
        if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(type)) {
            // Field base entities are held as metadata ids, so both numbers are resolved to ids
            // before comparing.
            String entityId = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
            String joinEntityId = MetadataDao.getIdByNumber(joinEntityNum, MetaCategory.Entity);
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            List<EntityItem<?>> entityItems = metadata.getItems();
            // Entry containers are indexed by id so that a field inside an entry can be prefixed
            // with the entry key.
            Map<String, String> entryMap = Maps.newHashMapWithExpectedSize(entityItems.size());
            for (EntityItem<?> entityItem : entityItems) {
                if (entityItem instanceof EntryEntity) {
                    entryMap.put(entityItem.getId(), entityItem.getKey());
                }
            }
            for (EntityItem<?> entityItem : entityItems) {
                if (!(entityItem instanceof HisModelBasedataField) && !(entityItem instanceof MulHisModelBasedataField)) {
                    continue;
                }
                String selData;
                String baseEntityId;
                String itemName;
                // Single-value fields are queried through key.id, and multi-value fields through
                // their fbasedataid.id sub-path.
                if (entityItem instanceof HisModelBasedataField) {
                    HisModelBasedataField field = (HisModelBasedataField) entityItem;
                    selData = field.getSelData();
                    baseEntityId = field.getBaseEntityId();
                    itemName = field.getKey() + '.' + "id";
                } else {
                    MulHisModelBasedataField field = (MulHisModelBasedataField) entityItem;
                    selData = field.getSelData();
                    baseEntityId = field.getBaseEntityId();
                    itemName = field.getKey() + '.' + "fbasedataid.id";
                }
                if (HRStringUtils.equals(joinEntityId, baseEntityId)) {
                    data[0] = Boolean.TRUE.toString();
                    // Once one linking field is versioned, data[1] stays true; later non-versioned
                    // fields do not reset it.
                    if (!Boolean.TRUE.toString().equals(data[1])) {
                        data[1] = Boolean.toString("bdversion".equals(selData));
                    }
                    // A multi-value field pos inside entry entry becomes entry.pos.fbasedataid.id.
                    String entryKey = entryMap.get(entityItem.getParentId());
                    if (!HRStringUtils.isEmpty(entryKey)) {
                        itemName = entryKey + '.' + itemName;
                    }
                    if (!HRStringUtils.isEmpty(data[2])) {
                        data[2] = data[2] + "#" + itemName;
                    } else {
                        data[2] = itemName;
                    }
                }
            }
        }
        return data;
    }

    /**
     * 构建单个实体校验结果
     *
     * @param entityNum 实体标识
     */
    private static HisEntitySyncStatusValidateResultBo buildHisEntitySyncStatusValidateResultBo(String entityNum) {
        HisEntitySyncStatusValidateResultBo hisEntitySyncStatusValidateResultBo = new HisEntitySyncStatusValidateResultBo();
        hisEntitySyncStatusValidateResultBo.setEntityNumber(entityNum);
        // The list must stay mutable, because process merges the errors of later edges into it
        // with addAll.
        List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList = Lists.newArrayListWithExpectedSize(128);
        hisEntitySyncStatusValidateResultBo.setHisEntityValidateErrorMsgBoList(hisEntityValidateErrorMsgBoList);
        return hisEntitySyncStatusValidateResultBo;
    }

    /**
     * 构建单个错误信息对象
     *
     * @param boId          实体boId
     * @param errorNumber   错误码
     * @param errorMsg      错误信息
     */
    private static HisEntityValidateErrorMsgBo buildHisEntityValidateErrorMsgBo(Long boId, String errorNumber, String errorMsg) {
        // The only call passes null as the error number and the key from errMsgMap as boId.
        HisEntityValidateErrorMsgBo hisEntityValidateErrorMsgBo = new HisEntityValidateErrorMsgBo();
        hisEntityValidateErrorMsgBo.setBoId(boId);
        hisEntityValidateErrorMsgBo.setErrorNumber(errorNumber);
        hisEntityValidateErrorMsgBo.setErrorMsg(errorMsg);
        return hisEntityValidateErrorMsgBo;
    }

    /**
     * Example: versioned with {org.id=[id, number]} gives id,datastatus,hisversion,number; id is
     * skipped because it is already first.
     */
    private static String getJoinSelectFields(boolean isVersion, Map<String, Set<String>> conditionMap) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id").append(',').append("datastatus");
        if (isVersion) {
            stringBuilder.append(',').append("hisversion");
        }
        conditionMap.forEach((key, value) -> {
            for (String rightProp : value) {
                if (!"id".equals(rightProp)) {
                    stringBuilder.append(',').append(rightProp);
                }
            }
        });
        return stringBuilder.toString();
    }

    /**
     * Example: {org.id=[id]} gives boid,org.id.
     */
    private static String getSelectFields(Map<String, Set<String>> conditionMap) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("boid");
        conditionMap.forEach((key, value) -> stringBuilder.append(',').append(key));
        return stringBuilder.toString();
    }

    /**
     * Only the map is new; each value set is the same object as in originMap, so changing a set
     * through one map changes it in the other.
     */
    private static Map<String, Set<String>> deepCopy(Map<String, Set<String>> originMap) {
        Map<String, Set<String>> destMap = Maps.newHashMapWithExpectedSize(originMap.size());
        for (Map.Entry<String, Set<String>> entry : originMap.entrySet()) {
            destMap.put(entry.getKey(), entry.getValue());
        }
        return destMap;
    }

}
