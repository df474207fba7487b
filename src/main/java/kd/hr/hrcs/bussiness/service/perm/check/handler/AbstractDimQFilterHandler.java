/*
 * Builds data-permission query filters, one per permission dimension. Each handler turns a list of
 * granted dimension values into an "in" filter on a property of the entity being queried. All
 * handlers share a base class. It treats an empty or "all" value list as no restriction. It also
 * turns a dotted property key into the path a QFilter needs, using entity metadata, so entry
 * fields, multi-basedata fields and join entities are handled. A null filter from a handler means
 * the property is not restricted. The same null is returned when the property resolves to the
 * no-filter marker.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public abstract class AbstractDimQFilterHandler implements IDimQFilterHandler {
    /**
     * Marker that convertSingleProp returns for a multi-basedata field when the call comes from a
     * script; isNotFilterProperty looks for it as a substring, so it is caught even when it ends a
     * dotted path.
     */
    protected static final String NOT_FILTER_PROPERTY = "dataPermTag_noFilterProperty";
    private static final Log LOGGER = LogFactory.getLog(AbstractDimQFilterHandler.class);


    public abstract QFilter buildDimValueQFilter(String entityNum, String propKey, String propType,
                                                 List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);

    /**
     * True for a null or empty list as well as for any value flagged all; every handler then
     * returns a null filter, so an empty grant list leaves the property unrestricted.
     */
    protected boolean isContainAll(List<DimValue> dimValues) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }

        for (DimValue dimValue : dimValues) {
            if (dimValue.isAll()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps values flagged all or with a non-empty dimVal; the set removes duplicates, so
     * ["1","1",""] becomes {"1"}.
     */
    protected Set<String> dimValueToStringList(List<DimValue> dimValues) {
        return dimValues.stream().filter(dimValue -> dimValue.isAll() || !HRStringUtils.isEmpty(dimValue.getDimVal()))
                                                                .map(DimValue::getDimVal).collect(Collectors.toSet());
    }

    /**
     * 将BO Id转换成FId
     */
    protected Set<Long> convertBoIdToFidsLong(String dimEntityNumber, Set<Long> boIds) {
        // Null or empty input is returned as is, with no query. Otherwise the ids of rows in the
        // dimension entity whose boid is in the set come back, so one boid can yield several ids.
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        QFilter boIdQfilter = new QFilter("boid", "in", boIds);
        // Only rows with datastatus 1 or 2 are kept.
        QFilter dataStatusQfilter = new QFilter("datastatus", "in", new String[] {"1", "2"});
        DynamicObjectCollection idColl =
                adminOrgHelper.queryOriginalCollection("id", new QFilter[] {boIdQfilter, dataStatusQfilter});
        return idColl.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 将BO Id转换成FId
     */
    protected Set<String> convertBoIdToFidsString(String dimEntityNumber, Set<String> boIds) {
        // Same as the Long version, returning ids as strings.
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        QFilter boIdQfilter = new QFilter("boid", "in", boIds);
        QFilter dataStatusQfilter = new QFilter("datastatus", "in", new String[] {"1", "2"});

        // The string variant also requires initstatus 2, which the Long variant does not.
        QFilter initStatusQfilter = new QFilter("initstatus", "=", "2");
        DynamicObjectCollection idColl =
                adminOrgHelper.queryOriginalCollection("id", new QFilter[] {boIdQfilter, dataStatusQfilter, initStatusQfilter});
        return idColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());
    }

    /**
     * customParam must be non-null, since it is read without a check. "id" is returned untouched,
     * and a key with three or more dot-separated parts is returned unchanged.
     */
    protected String buildQfilterPropKey(String entityNumber, String propKey, Map<String, Object> customParam) {
        LOGGER.info("HRDataPermService buildQfilterPropKey entry,entityNumber:{},propKey:{},customParam:{}", entityNumber,
                propKey, customParam);
        if (HRStringUtils.equals(propKey, "id")) {
            return propKey;
        }
        String propEntityNumber = entityNumber;
        // When the source is "f7", the metadata lookups run against the entity named by
        // propEntityNumberKey instead of entityNum.
        String permMserviceSource = (String)customParam.get("permMserviceSourceKey");
        if (HRStringUtils.equals(permMserviceSource, "f7")) {
            propEntityNumber = (String)customParam.get("propEntityNumberKey");
        }

        String permMserviceIsFromScript = (String)customParam.get("permMserviceIsFromScript");
        // The part count chooses the conversion. "org" goes to convertSingleProp, "org.name" goes
        // to convertMultiProp, and "a.b.c" is passed through.
        String[] propKeyArr = propKey.split("\\.");
        String qfilterProp = null;
        if (propKeyArr.length == 1) {
            qfilterProp = convertSingleProp(propEntityNumber, propKey, permMserviceIsFromScript);
        } else if (propKeyArr.length == 2) {
            qfilterProp = convertMultiProp(propEntityNumber, propKey, permMserviceIsFromScript);
        } else {
            qfilterProp = propKey;
        }
        LOGGER.info("HRDataPermService buildQfilterPropKey result,qfilterProp:{}", qfilterProp);
        return qfilterProp;
    }

    /**
     * Resolves a two-part key. If the parent is a query entity and the front part names one of its
     * join entities, the back part is resolved against that join entity. Otherwise the front part
     * is resolved on the parent, and the back part gets an entry prefix when it sits in an entry
     * of the basedata entity the front field points to.
     */
    private String convertMultiProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity = mainType instanceof QueryEntityType;

        // The key holds exactly one dot here, because buildQfilterPropKey only sends two-part
        // keys.
        int dotPos = propKey.indexOf('.');
        String frontProp = propKey.substring(0, dotPos);
        String backProp = propKey.substring(dotPos + 1);
        // 是关联实体,如果后面的属性名,是在关联实体里的
        if (isMultiEntity && isJoinEntity((QueryEntityType)mainType, frontProp)) {
            // case1:关联实体级别,应该直接返回关联实体名称.属性名.
            String subEntityNumber = frontProp;
            // Example: "j.name", where j is a join entity, becomes "j." plus the name resolved in
            // j's own metadata.
            String queryProp = convertSingleProp(subEntityNumber , backProp, permMserviceIsFromScript);
            return subEntityNumber+ "." + queryProp;
        }

        // case2:多基础资料字段,应该返回字段.fbasedataid
        // case3:给定属性是分录,需要加上分录属性
        String frontQueryProp = convertSingleProp(parentEntityNumber, frontProp, permMserviceIsFromScript);
        // 后面的属性,不是BD,还可能是分录实体
        String backQueryProp = backProp;
        // 判断backProp是不是分录字段,如果是分录字段,则需要拼上分录标识
        String propEntityNumber = getPropEntityNumber(parentEntityNumber, frontProp);
        // The front part is not a basedata or multi-basedata field, so there is no target entity
        // to inspect and the back part is kept as given.
        if (propEntityNumber == null) {
            return frontQueryProp + "." + backQueryProp;
        }
        MainEntityType propEntityType = EntityMetadataCache.getDataEntityType(propEntityNumber);
        Map<String, IDataEntityProperty> entityMap = propEntityType.getAllFields();
        // Example: front "org" points to entity X and "name" lies in entry E of X; the result is
        // "org.E.name", unless the call comes from a script.
        IDataEntityProperty property = entityMap.get(backProp);
        // qfilter 在关联里,不用拼父单据的分录标识
        if (property != null && (property.getParent() instanceof EntryType) && !HRStringUtils.equals(permMserviceIsFromScript, "true")) {
            backQueryProp = property.getParent().getName() + "." + backProp;
        }
        return frontQueryProp + "." + backQueryProp;
    }

    // 属性名是这个关联实体的名称
    private boolean isJoinEntity(QueryEntityType queryEntityType, String entityNumber) {
        // Matches the given name against each join entity's entity name.
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        return joinEntitys.stream().anyMatch(tmp -> {
            return entityNumber.equals(tmp.getEntityName());
        });
    }

    /**
     * Looks the field up in the entity's metadata. An unknown field is returned as given. A field
     * inside an entry gets "<entry>." in front, except for script calls. A multi-basedata field
     * gets ".fbasedataid" appended.
     */
    private String convertSingleProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        // 不存在的字段, 直接返回原属性名
        IDataEntityProperty property = entityMap.get(propKey);
        // Unknown names fall through unchanged, which also covers keys such as "id".
        if (property == null) {
            return propKey;
        }
        // 判断属性是不是分录字段,如果是分录字段,则需要拼上分录标识
        if ((property.getParent() instanceof EntryType)) {
            // 脚本加上分录属性则报错
            if (!HRStringUtils.equals(permMserviceIsFromScript, "true")) {
                propKey = property.getParent().getName() + "." + propKey;
            }
        }
        // Example: a multi-basedata field "tags" at the header becomes "tags.fbasedataid". If it
        // sits in entry E, it becomes "E.tags.fbasedataid".
        if (property instanceof MulBasedataProp) {
            // 多基础资料,脚本的报错先规避
            if (HRStringUtils.equals(permMserviceIsFromScript, "true")) {
                // For script calls the marker replaces the field, and the handlers then return a
                // null filter.
                return AbstractDimQFilterHandler.NOT_FILTER_PROPERTY;
            }
            return propKey + ".fbasedataid";
        }
        return propKey;
    }

    /**
     * Returns the entity number that a basedata or multi-basedata field refers to, or null for any
     * other field or an unknown name.
     */
    private static String getPropEntityNumber(String entityNumber, String propKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        }

        if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp)property;
            return mulBdProp.getBaseEntityId();
        }
        return null;
    }

    /**
     * An empty key or one containing the marker means the handler must not build a filter.
     */
    protected static boolean isNotFilterProperty(String property) {
        if (HRStringUtils.isEmpty(property) || property.contains(NOT_FILTER_PROPERTY)) {
            return true;
        }
        return false;
    }

}
