/*
 * Resolves dotted field keys against entity metadata. It splits a key into the owning entity and
 * the field key, finds the base data entity a field points to, and shortens keys to the prefix
 * used as a data rule key. Query entities (QueryEntityType) are handled apart from single entities
 * because their keys may start with the name of a joined entity. Base data targets are resolved by
 * chaining getBaseEntityId, which returns null for a null entity, so a broken link anywhere in the
 * chain ends as null.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class EntityPropParser {

    /**
     * form中所有的字段key都不带实体编码，跟对应page有关；
     * list中的字段key有可能包含实体编码，跟ListField有关系；
     *
     * 关于fullKey：可能存在三种场景
     * 单据头：userKey，直接指定的字段，默认实体；
     * 分录：entryentity.empKey，通过"."指定实体；
     * 多基础资料：empKey，配置的多基础资料字段，无需指定实体；
     */
    public static String[] parseEntityPropFullKey(String parentEntityNumber, String propFullKey) {
        // Both slots stay null when the key has more than three parts.
        String[] result = new String[]{null,null};
        // 获取当前主实体的类型，是单实体还是多实体。单实体通过分录区分；多实体通过基础资料属性和分录区分
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity =  mainType instanceof QueryEntityType;

        String propEntityNumber = null;
        String propKey = null;

        String[] propKeyArr = propFullKey.split("\\.");
        // One or two parts resolve to the parent entity and the first part, so "creator.number"
        // gives [parent, "creator"].
        if (propKeyArr.length <= 2){
            propEntityNumber = parentEntityNumber;
            propKey = propKeyArr[0];
        }else if(propKeyArr.length == 3) {
            // For three parts on a query entity, a first part that names no joined entity is read
            // as a field of the main entity; otherwise the first part is the entity and the second
            // is the field. On a single entity, the first part is taken as a base data field whose
            // target entity owns the second part.
            if (isMultiEntity) {
                if (!isJoinEntity((QueryEntityType) mainType, propKeyArr[0])) {
                    propEntityNumber = ((QueryEntityType) mainType).getEntityName();
                    propKey = propKeyArr[0];
                }else {
                    propEntityNumber = propKeyArr[0];
                    propKey = propKeyArr[1];
                }
            } else {
                propEntityNumber = getBaseEntityId(parentEntityNumber,propKeyArr[0]);
                propKey = propKeyArr[1];
            }
        }else {
            return result;
        }
        result[0] = propEntityNumber;
        result[1] = propKey;

        return result;
    }


    private static boolean isJoinEntity(QueryEntityType queryEntityType, String entityNumber) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // Matches on entity name only, whereas isSubEntityField also accepts an alias.
        return joinEntitys.stream().anyMatch(tmp -> entityNumber.equals(tmp.getEntityName()));
    }

    /**
     * 根据当前实体的字段的fullkey来获取字段所对应的目标实体编码；
     * 字段分2种：非基础资料为null；基础资料字段，则获取基础资料实体编码；
     */
    public static String getPropTargetEntityNumber(String parentEntityNumber, String propFullKey) {
        String[] parseResult = parseEntityPropFullKey(parentEntityNumber, propFullKey);
        // Empty parts, including the all-null result for over-long keys, give null before any
        // metadata lookup.
        if (HRStringUtils.isEmpty(parseResult[0]) || HRStringUtils.isEmpty(parseResult[1])){
            return null;
        }
        String baseEntityId = getBaseEntityId(parseResult[0], parseResult[1]);
        return baseEntityId;
    }

    private static String getBaseEntityId(String entityNumber, String propKey) {
        if (entityNumber == null) {
            return null;
        }
        // Looks the key up among all fields of the entity. Only BasedataProp and MulBasedataProp
        // give a target entity; any other field, or a missing one, gives null.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap =  entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property instanceof BasedataProp){
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        }else if (property instanceof MulBasedataProp){
            MulBasedataProp mulBdProp = (MulBasedataProp)property;
            return mulBdProp.getBaseEntityId();
        }
        return null;
    }

    /**
     * 多基础资料字段的fullkey会包含.fbasedataid，解析实体，获取字段前能自动去掉
     */
    public static String trimMultiBasedata(String propFullKey){
        // Every occurrence is removed, so "emps.fbasedataid.number" becomes "emps.number".
        if (propFullKey.contains(".fbasedataid")){
            propFullKey = propFullKey.replaceAll(".fbasedataid","");
        }
        return propFullKey;
    }

    /**
     * 获取数据规则对应字段key，是关联查询，则特殊处理
     */
    public static String getDataRuleFieldKey(String parentEntityNumber, String propFullKey) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        // For query entities, how many leading parts are kept depends on the key length and on
        // whether the first part names a joined entity by name or alias. Main-entity fields keep
        // two parts when there are at least three, otherwise one. Joined-entity fields keep three
        // parts when there are at least four, otherwise two.
        if (entityType instanceof QueryEntityType) {
            QueryEntityType qet = (QueryEntityType) entityType;
            String[] fieldStr = propFullKey.split("\\.");
            if (fieldStr.length == 1){
                //单表
                return fieldStr[0];
            }
            //关联查询
            List<JoinEntity> entities = qet.getJoinEntitys();
            if (!isSubEntityField(entities, fieldStr[0])) { //主实体字段
                //获取前两部分作为数据规则key，eg: "hrpi_emp_post.positionmaincountry.number"则为hrpi_emp_post.positionmaincountry
                return fieldStr.length >= 3 ? fieldStr[0] + "." + fieldStr[1] : fieldStr[0];
            }
            //子实体字段，特殊，需多取一位，eg: 主实体.子实体.字段.xx
            return fieldStr.length >= 4 ? fieldStr[0] + "." + fieldStr[1] + "." + fieldStr[2] : fieldStr[0] + "." + fieldStr[1];
        }
        // Other entities drop the last segment, so "org.number" gives "org"; a key without a dot
        // is returned unchanged.
        if (HRStringUtils.isNotEmpty(propFullKey) && propFullKey.contains(".")) {
            return propFullKey.substring(0, propFullKey.lastIndexOf("."));
        }
        return propFullKey;
    }

    private static boolean isSubEntityField(List<JoinEntity> entities, String entityNumber) {
        for (JoinEntity entity : entities) {
            if (entityNumber.equals(entity.getEntityName()) || entityNumber.equals(entity.getAlias())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取维度字段对应的过滤顶层
     */
    public static String getPropF7EntityNumber(String parentEntityNumber, String dataRuleKey) {
        String propEntity = null;
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity =  mainType instanceof QueryEntityType;
        // A key without a dot is a field of the parent entity and resolves directly to its base
        // data target.
        if (!dataRuleKey.contains(".")){
            return getBaseEntityId(parentEntityNumber, dataRuleKey);
        }
        String[] propKeyArr = dataRuleKey.split("\\.");
        int length = propKeyArr.length;
        // Single entities handle only two-part keys: for "a.b", the target entity of a is found
        // first, then the target of b within it; any other length gives null. Query entities also
        // accept three parts, resolved with three such hops.
        if (!isMultiEntity) {
            //单表
            if (length == 2){
                String entityNum = getBaseEntityId(parentEntityNumber,propKeyArr[0]);
                propEntity = getBaseEntityId(entityNum,propKeyArr[1]);
            }
            return propEntity;
        }
        if (length == 2){
            String entityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
            propEntity = getBaseEntityId(entityNum, propKeyArr[1]);
        }else if (length == 3){
            String firstEntityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
            String secondEntityNum = getBaseEntityId(firstEntityNum, propKeyArr[1]);
            propEntity = getBaseEntityId(secondEntityNum, propKeyArr[2]);
        }
        return propEntity;
    }

}
