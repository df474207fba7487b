/*
 * Builds the rows of a field-picker list from entity metadata, each row a map holding a field id,
 * a display name and, for base data fields, the base entity number. The parse methods walk an
 * entity's properties, recurse into entries and into the join entities of a query entity, and
 * collect one row per field. While walking, each visited property sits on a shared deque, so the
 * dotted path and display name are built from the whole chain. The caller's parameter map carries
 * flags (entry, join entity, query entity, base-data-only) down the recursion and is changed on
 * the way. The sub variant also lists base data fields, their base data children and an ID row,
 * and can filter rows with a condition string.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 可自定义选择字段列表页的数据库查询服务类。
 */
public class ChoiceFieldPageCustomQueryService {

    /**
     * Path of properties being visited, outermost first: each loop pushes a property before
     * handling it and pops it after, so nested entry walks add their properties after the entry.
     * This per-instance state is what getPropertyName reads to build names.
     */
    protected final BlockingDeque<IDataEntityProperty> propertyStack = new LinkedBlockingDeque<>();
    /**
     * 字段id
     */
    public static final String KEY_ID = "field_id";
    /**
     * 字段名
     */
    public static final String KEY_NAME = "field_name";
    /**
     * 基础资料属性的实体编码
     */
    public static final String KEY_ENTITYNUM = "field_entityNum";
    /**
     * 是否查询实体类型——QueryEntityType
     */
    public static final String KEY_ISQUERYENTITYTYPE = "isQueryEntityType";

    /**
     * Joins a field id and display name into the key that selectedFields is matched against, for
     * example "qty||Lines.Quantity".
     */
    public static final String SPLIT_FIELD = "||";

    /**
     * Supplies a fresh empty parameter map, so flags set during the walk stay inside this call.
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedFields) {
        return this.parseProperty(entityType, selectedFields, Maps.newHashMap());
    }

    /**
     * Passes null selected fields, which lets every field through.
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
        return this.parseProperty(entityType, null);
    }

    /**
     * 解析数据实体类型属性。
     * 
     * @param entityType
     *            实体类型。
     * @param selectedFields
     *            允许选择的字段（id||name），传空表示都可以选。
     * @param formViewCustomParam
     *            待选字段列表页视图参数。
     * @return 返回解包后的属性列表 {[id, name]...}。
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam) {
        // A null type or a type with no properties yields an immutable empty list.
        if (entityType == null) {
            return Collections.emptyList();
        }

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        if ((propertyCollection == null) || propertyCollection.isEmpty()) {
            return Collections.emptyList();
        }

        // Own properties are listed first; the fields of a query entity's join entities are then
        // appended after them.
        List<Map<String, String>> resultList = this.listResult(entityType, selectedFields, formViewCustomParam,
            propertyCollection);

        if (entityType instanceof QueryEntityType) {
            this.handleQueryEntityType((QueryEntityType)entityType, formViewCustomParam, selectedFields, resultList);
        }

        return resultList;
    }

    /**
     * Like parseProperty, but base data fields are listed with their base entity and children, and
     * property names without a database alias are collected into noDBProps. Nested calls for
     * entries and join entities pass a null filter, so the filter runs once on the outermost
     * call's full list.
     */
    public List<Map<String, String>> parsePropertySub(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam, String filter, List<String> noDBProps) {
        if (entityType == null) {
            return Collections.emptyList();
        }

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        if ((propertyCollection == null) || propertyCollection.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, String>> resultList = this.listResultSub(entityType, selectedFields, formViewCustomParam,
            propertyCollection, noDBProps);

        if (entityType instanceof QueryEntityType) {
            this.handleQueryEntityTypeSub((QueryEntityType)entityType, formViewCustomParam, selectedFields, resultList,
                noDBProps);
        }

        // Drops rows with an empty id and the row whose id is "multilanguagetext".
        resultList =
            resultList.stream().filter(it -> HRStringUtils.isNotEmpty(it.get("field_id"))
                && !it.get("field_id").equals("multilanguagetext")).collect(Collectors.toList());

        // Adds a single "ID" row at the head of the list unless base-data-only mode is on. Because
        // the map is shared, the first call to get here sets "addId" and later calls skip it. For
        // an entity with entries that is the innermost nested call, so the row heads that
        // sub-list.
        if (HRStringUtils.isEmpty((String)formViewCustomParam.get("addId"))
            && !"true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"))) {
            HashMap<String, String> idMap = Maps.newHashMapWithExpectedSize(1);
            idMap.put(KEY_ID, "ID");
            idMap.put(KEY_NAME, "ID");
            resultList.add(0, idMap);
            formViewCustomParam.put("addId", "true");
        }

        // "1=1" is treated as no filter, which avoids building a data set for nothing.
        if (null != filter && !"1=1".equals(filter)) {
            filterProp(resultList, filter);
        }

        return resultList;
    }

    /**
     * 过滤Prop
     */
    private void filterProp(List<Map<String, String>> result, String filter) {

        // Rows are loaded into an in-memory data set so the filter string can be evaluated as a
        // condition over its columns. The list capacity of 2 is only an initial size; three fields
        // are added.
        Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        List<Field> permFields = new ArrayList(2);
        permFields.add(new Field("fieldid", DataType.StringType));
        permFields.add(new Field("fieldnumber", DataType.StringType));
        permFields.add(new Field("fieldentitynum", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        Iterator iterator = result.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = (Map)iterator.next();
            // Column order must match the RowMeta above: id, name, then base entity number, which
            // is null for plain fields.
            builder.append(new Object[] {map.get("field_id"), map.get("field_name"), map.get(KEY_ENTITYNUM)});
        }

        DataSet ds = builder.build();
        // The filter is evaluated against an in-memory data set whose columns are "fieldid" (the
        // field id), "fieldnumber" (the field name) and "fieldentitynum" (the base data entity
        // number). "ftlike" is rewritten to the plain "like"
        // operator the data set filter accepts.
        filter = filter.replace("ftlike", "like");
        ds = ds.filter(filter);

        // The list is rebuilt from the filtered rows. Id, name and any field_entityNum value are
        // kept.
        result.clear();

        Iterator filtedProps = ds.iterator();
        while (filtedProps.hasNext()) {
            Row row = (Row)filtedProps.next();
            String fieldId = row.getString("fieldid");
            String fieldNum = row.getString("fieldnumber");
            // A null base entity number is left out, so plain fields come back as two-key maps
            // like the ones listResult builds.
            Map<String, String> map = new HashMap(2);
            map.put("field_id", fieldId);
            map.put("field_name", fieldNum);
            String entityNum = row.getString("fieldentitynum");
            if (entityNum != null) {
                map.put(KEY_ENTITYNUM, entityNum);
            }
            result.add(map);
        }

    }

    /**
     * Looks up the form metadata id stored under the given number.
     */
    private String getIdByNumber(String number) {
        MetadataReader reader = new MetadataReader();
        return reader.loadIdByNumber(number, MetaCategory.Form);
    }

    /**
     * 获取子字段
     */
    protected List<Map<String, String>> listResult(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam, DataEntityPropertyCollection propertyCollection) {
        // Walks the direct properties of one type; entries recurse through parseProperty so their
        // fields come back flattened into this list.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());

        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();

            // Pushed before the skip check and popped at the end of each iteration, skipped or
            // not, so the deque always mirrors the current path.
            propertyStack.offerLast(property);
            if (!this.shouldSkip(property, formViewCustomParam)) {
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    EntryType entryType = (EntryType)entryProp.getItemType();

                    // "isEntry" and "mainEntity" tell the nested call which entry owns its fields;
                    // they are removed right after so sibling properties are not prefixed with the
                    // entry name.
                    formViewCustomParam.put("isEntry", "true");
                    formViewCustomParam.put("mainEntity", entryType.getName());
                    List<Map<String, String>> subResult =
                        this.parseProperty(entryType, selectedFields, formViewCustomParam);

                    formViewCustomParam.remove("mainEntity");
                    formViewCustomParam.remove("isEntry");
                    resultList.addAll(subResult);

                } else {
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                    // Id is only the last path segment, while the display name keeps the whole
                    // path: with the deque holding entry "entryentity" (shown as "Lines") and
                    // field "qty" (shown as "Quantity"), name is "qty" and displayName
                    // "Lines.Quantity".
                    String name = this.getPropertyName(false, true);
                    String displayName = this.getPropertyName(true, true);

                    // Fields without a display name are left out; with a non-empty selection only
                    // matching id||name keys are kept.
                    if (!StringUtils.isEmpty(displayName)
                        && ((selectedFields == null) || selectedFields.isEmpty()
                            || selectedFields.contains(name + SPLIT_FIELD + displayName))) {

                        // 解析实体类型属性时，如果有自定义入参且entityType存在QueryEntityType
                        if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
                            // Join-entity fields get their entity number as prefix, or the owning
                            // entry's name inside an entry, for example "bos_user.name".
                            String entNum = entityType.getName();
                            if (formViewCustomParam.get("isEntry") != null) {
                                entNum = (String)formViewCustomParam.get("mainEntity");
                            }
                            name = entNum + "." + name;
                        }
                        propertieMap.put(KEY_ID, name);
                        propertieMap.put(KEY_NAME, displayName);
                        // In base-data-only mode shouldSkip lets only base data, multi base data
                        // and entry properties reach here, and entries take the branch above, so
                        // this records the base entity.
                        if (this.ifShowBaseDataProp(formViewCustomParam)) {
                            propertieMap.put(KEY_ENTITYNUM, ((BasedataProp)property).getBaseEntityId());
                        }
                        resultList.add(propertieMap);
                    }
                }
            }
            propertyStack.pollLast();
        }

        return resultList;
    }

    /**
     * 获取所有字段
     */
    protected List<Map<String, String>> listResultSub(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam, DataEntityPropertyCollection propertyCollection,
            List<String> noDBProps) {
        // Same walk as listResult with a third branch for base data. Alias-less names are recorded
        // before the skip check, so skipped properties are collected too.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());

        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();

            if (HRStringUtils.isEmpty(property.getAlias())) {
                noDBProps.add(property.getName());
            }

            propertyStack.offerLast(property);
            if (!this.shouldSkip(property, formViewCustomParam)) {
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    EntryType entryType = (EntryType)entryProp.getItemType();

                    // The shared parameter map is passed as is here, so entry fields are not
                    // prefixed with the entry name as in listResult.
                    List<Map<String, String>> subResult =
                        this.parsePropertySub(entryType, selectedFields, formViewCustomParam, null, noDBProps);

                    resultList.addAll(subResult);
                } else if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                    String name = this.getPropertyName(false, true);
                    String displayName = this.getPropertyName(true, true);

                    if (!StringUtils.isEmpty(displayName)
                        && ((selectedFields == null) || selectedFields.isEmpty()
                            || selectedFields.contains(name + SPLIT_FIELD + displayName))) {

                        // 解析实体类型属性时，如果有自定义入参且entityType存在QueryEntityType
                        if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
                            String localeValue = entityType.getDisplayName().getLocaleValue();
                            displayName = localeValue + "." + displayName;
                            String entNum = entityType.getName();
                            name = entNum + "." + name;
                        }
                        propertieMap.put(KEY_ID, name);
                        propertieMap.put(KEY_NAME, displayName);
                        resultList.add(propertieMap);
                    }
                } else {
                    // Base data and multi base data fields each yield one row with their base
                    // entity number, then optionally rows for their base data children.
                    Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null
                        : formViewCustomParam.get("isJoinEntity");

                    DataEntityPropertyCollection props;
                    String baseEntityId;
                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp)property;
                        baseEntityId = basedataProp.getBaseEntityId();
                        props = basedataProp.getDynamicComplexPropertyType().getProperties();
                    } else {
                        MulBasedataProp basedataProp = (MulBasedataProp)property;
                        baseEntityId = basedataProp.getBaseEntityId();
                        props = basedataProp.getComplexType().getProperties();
                    }

                    String propNumber;
                    String propName;
                    // Inside a join entity the id is entity number plus field, and the name falls
                    // back to that id when the field has no display name.
                    if (isJoinEntity != null) {
                        propNumber = entityType.getName() + "." + property.getName();
                        if (property.getDisplayName() == null
                            || HRStringUtils.isEmpty(property.getDisplayName().getLocaleValue())) {
                            propName = propNumber;
                        } else {
                            propName = entityType.getDisplayName().getLocaleValue() + "."
                                + property.getDisplayName().getLocaleValue();
                        }
                    } else {
                        propNumber = property.getName();
                        // A join property takes its name from the display name of its complex
                        // type.
                        if (property instanceof JoinProperty) {
                            propName = ((JoinProperty)property).getDynamicComplexPropertyType().getDisplayName()
                                .getLocaleValue();
                        } else {
                            if (property.getDisplayName() == null
                                || HRStringUtils.isEmpty(property.getDisplayName().getLocaleValue())) {
                                propName = propNumber;
                            } else {
                                propName = property.getDisplayName().getLocaleValue();
                            }
                        }
                    }
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                    propertieMap.put(KEY_ID, propNumber);
                    propertieMap.put(KEY_NAME, propName);
                    propertieMap.put(KEY_ENTITYNUM, baseEntityId);
                    resultList.add(propertieMap);

                    // 基础资料属性的下级属性
                    if (!this.ifShowBaseDataProp(formViewCustomParam) || this.ifShowAllBaseDataProp(formViewCustomParam)) {
                        List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);
                        List<IDataEntityProperty> entryProperties =
                            props.stream().filter(it -> it instanceof EntryProp).collect(Collectors.toList());

                        // Base data fields found inside entries of the base data's own type are
                        // gathered first, then its direct base data fields; only this one level is
                        // read.
                        for (IDataEntityProperty entryProperty : entryProperties) {

                            EntryProp entryProp = (EntryProp)entryProperty;
                            EntryType entryType = (EntryType)entryProp.getItemType();

                            List<IDataEntityProperty> entrySubProperties = entryType.getProperties().stream()
                                .filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                            properties.addAll(entrySubProperties);

                        }
                        // 基础资料属性下及基础资料的基础资料属性
                        List<IDataEntityProperty> bdProperties =
                            props.stream().filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                        properties.addAll(bdProperties);

                        if (!CollectionUtils.isEmpty(properties)) {
                            List<Map<String, String>> subResult = new ArrayList<>(properties.size());
                            for (IDataEntityProperty iDataEntityProperty : properties) {
                                String subProp = iDataEntityProperty.getName();
                                String subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();
                                propertieMap = Maps.newHashMapWithExpectedSize(2);
                                // Each child is addressed from the parent field, for example
                                // parent "org" shown as "Organization" and child "parent" shown as
                                // "Parent" give "org.parent" and "Organization.Parent". Entry
                                // children get no entry segment.
                                String keyId = propNumber + "." + subProp;
                                propertieMap.put(KEY_ID, keyId);
                                propertieMap.put(KEY_NAME, propName + "." + subPropName);
                                propertieMap.put(KEY_ENTITYNUM, ((BasedataProp)iDataEntityProperty).getBaseEntityId());
                                subResult.add(propertieMap);
                            }
                            resultList.addAll(subResult);
                        }
                    }
                }
            }
            // Pops the property pushed at the top of this iteration, restoring the path for the
            // next sibling.
            propertyStack.pollLast();
        }

        return resultList;
    }

    /**
     * 查询实体类型QueryEntityType，处理QueryEntityType内嵌子实体
     */
    private void handleQueryEntityType(QueryEntityType entityType, Map<String, Object> formViewCustomParam,
            List<String> selectedFields, List<Map<String, String>> resultList) {
        // Setting the flag before the loop makes every join entity's fields carry the entity
        // number prefix; the flag stays in the map after this method returns.
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
        for (MainEntityType met : subEntityTypeList) {
            List<Map<String, String>> itemList = this.parseProperty(met, selectedFields, formViewCustomParam);
            resultList.addAll(itemList);
        }
    }

    /**
     * Sets both flags for the duration of the join-entity walk and removes them afterwards, so the
     * caller's map is left without them.
     */
    private void handleQueryEntityTypeSub(QueryEntityType entityType, Map<String, Object> formViewCustomParam,
            List<String> selectedFields, List<Map<String, String>> resultList, List<String> noDBProps) {
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
        formViewCustomParam.put("isJoinEntity", "true");
        for (MainEntityType met : subEntityTypeList) {
            List<Map<String, String>> itemList =
                this.parsePropertySub(met, selectedFields, formViewCustomParam, null, noDBProps);
            resultList.addAll(itemList);
        }
        formViewCustomParam.remove("isJoinEntity");
        formViewCustomParam.remove(KEY_ISQUERYENTITYTYPE);
    }

    /**
     * 通过黑名单过滤字段数据
     */
    private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfoList) {
        // Removes rows whose field id appears in the standard blacklist for the entity; removing
        // through the iterator allows deletion while walking the list.
        List<String> fieldKeysFromStdBlackList = PermFormCommonUtil.getFieldKeysFromStdBlackList(entityNum);
        Iterator<Map<String, String>> iter = fieldInfoList.iterator();
        while (iter.hasNext()) {
            Map<String, String> fieldInfo = iter.next();
            String fieldKey = fieldInfo.get(KEY_ID);
            if (fieldKeysFromStdBlackList.contains(fieldKey)) {
                iter.remove();
            }
        }
    }

    /**
     * A null map counts as the mode being off.
     */
    protected boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"));
    }

    protected boolean ifShowAllBaseDataProp(Map<String, Object> formViewCustomParam) {
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowAllBaseDataProp"));
    }

    /**
     * 过滤不需要处理的属性，如系统字段等。
     */
    protected boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
        // Properties that are not DynamicProperty, primary keys, "seq" and "treeentryentity" are
        // always skipped.
        boolean result = !(property instanceof DynamicProperty) || property instanceof PKFieldProp
            || "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());
        if (result) {
            return true;
        }
        // In base-data-only mode, everything except base data, multi base data and entries is
        // skipped as well.
        if (this.ifShowBaseDataProp(formViewCustomParam)) {
            // 如果只查找基础资料属性，则除基础资料、多选基础资料和分录以外的属性都跳过处理。
            result = !(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)
                && !(property instanceof EntryProp);
        }
        return result;
    }

    /**
     * Joins the names (or display names) on the property deque from outermost to innermost with
     * '.'. When asking for the id with getSimpleId, only the text after the last '.' is returned.
     * A missing display name adds an empty segment, so the result still contains its dot.
     */
    protected String getPropertyName(boolean displayName, boolean getSimpleId) {
        Iterator<IDataEntityProperty> propertyIterator = propertyStack.iterator();
        StringBuilder propertyNameBuffer = new StringBuilder();
        while (propertyIterator.hasNext()) {
            // Every property on the deque passed shouldSkip, which only lets DynamicProperty
            // through, so this cast holds for the entries this class pushes.
            DynamicProperty property = (DynamicProperty)propertyIterator.next();

            String propertyName;
            if (displayName) {
                LocaleString propertyLocaleDisplayName = property.getDisplayName();
                propertyName = propertyLocaleDisplayName == null ? "" : propertyLocaleDisplayName.toString();
            } else {
                propertyName = property.getName();
            }

            propertyNameBuffer.append(propertyName);

            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');
            }
        }

        String strPropertyName = propertyNameBuffer.toString();
        if (!displayName && getSimpleId) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if (lastIndex != -1) {
                strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
            }
        }

        return strPropertyName;
    }

}
