/*
 * Builds a map from each field path that reaches an organization field to that field's org
 * function number, read from entity metadata. getPropBuMap loads a main entity and hands it to
 * parseProperty, which has listResult scan the properties and, for a query entity, merges in the
 * maps of all its joined entities. listResult recurses into entry types and, for each single or
 * multi basedata field, records the field itself if it is an org field, plus the org fields of the
 * referenced type and of that type's entries. An org field with no org function maps to
 * Integer.MAX_VALUE. When maps are merged, a later key overwrites an earlier one.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

/**
 * 
 * 方案维度-单据字段关联业务单元
 *
 */
public class EntityOrgFieldBuQueryService {
		
	
	/**
	 * 获取实体关联的业务单元map
	 * @param entityId
	 * @return key 为实体关联业务单元的路径，value为关联的业务单元
	 */
	public Map<String, Integer> getPropBuMap(String entityId) {
		// Passing false keeps the main entity's keys as bare field names with no entity prefix.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		return parseProperty(entityType, false);
	}
	
	/**
	 * 获取属性关联的业务单元map
	 */
    public Map<String,Integer> parseProperty(IDataEntityType entityType, boolean isQueryEntity) {

        // Returns null rather than an empty map when there is no type or it has no properties.
        if (entityType == null) {
            return null;
        }

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        if (propertyCollection == null || propertyCollection.isEmpty()) {
            return null;
        }
        Map<String,Integer> fieldBuInfo = this.listResult(entityType,propertyCollection, isQueryEntity);


        // Joined entities are merged after the main entity's own fields, so on a duplicate key the
        // joined entity's value wins.
        if (entityType instanceof QueryEntityType) {
        	handleQueryEntityTypeSub((QueryEntityType) entityType, fieldBuInfo);
        }
        
        return fieldBuInfo;
    }
    
    /**
     * 合并联查实体属性关联的业务单元
     * @param entityType
     * @param fieldBuInfo
     */
    private void handleQueryEntityTypeSub(QueryEntityType entityType, Map<String, Integer> fieldBuInfo) {
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        for (MainEntityType met : subEntityTypeList){
        	// true makes every key from this joined entity start with its name, e.g. "b.dept.org"
        	// for joined entity "b".
        	Map<String,Integer> joinFieldBuInfo =parseProperty(met, true);
        	fieldBuInfo.putAll(joinFieldBuInfo);
        }
    }
    

    private Map<String,Integer> listResult(IDataEntityType entityType,DataEntityPropertyCollection propertyCollection, boolean isQueryEntity) {

    	Map<String,Integer> propBuMap = new HashMap(16);
        for (IDataEntityProperty property : propertyCollection) {

            // Entry fields are scanned recursively with false, so their keys carry neither the
            // entry name nor a joined entity prefix.
            if (property instanceof EntryProp) {
            	EntryProp entryProp = (EntryProp) property;
            	EntryType entryType = (EntryType) entryProp.getItemType();
            	Map<String,Integer> fieldBuInfo = parseProperty(entryType, false);
            	propBuMap.putAll(fieldBuInfo);
                continue;
            }

            // Only single and multi basedata fields can reference a type holding org fields; all
            // other fields add nothing.
            if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
               continue;
            }

            String propNumber = isQueryEntity ? (entityType.getName() + "." + property.getName()) : property.getName();
            DataEntityPropertyCollection props;
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
              	// An org field is itself basedata, so it is recorded under its own key and its
              	// referenced type is still searched below.
              	if (property instanceof OrgProp) {
	            	String orgFunc = ((OrgProp)property).getOrgFunc();
            		if(orgFunc != null) {
            			propBuMap.put(propNumber,Integer.valueOf(orgFunc));
            		}else {
            			// Integer.MAX_VALUE marks an org field whose org function is not set.
            			propBuMap.put(propNumber, Integer.MAX_VALUE);
            		}
	            }
                props = basedataProp.getDynamicComplexPropertyType().getProperties();
            } else {
                MulBasedataProp basedataProp = (MulBasedataProp) property;
                props = basedataProp.getComplexType().getProperties();
            }
            List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);
            // Org fields inside the referenced type's entries are keyed as propNumber + "." +
            // name, without the entry name, so one can share a key with a direct org field of the
            // same name.
            List<IDataEntityProperty> entryProperties = props.stream().filter(it ->it instanceof EntryProp).collect(Collectors.toList());
            for (IDataEntityProperty entryProperty : entryProperties) {
            	EntryProp entryProp = (EntryProp) entryProperty;
            	EntryType entryType = (EntryType) entryProp.getItemType();
                List<IDataEntityProperty> entrySubProperties = entryType.getProperties().stream()
                        .filter(it -> it instanceof OrgProp).collect(Collectors.toList());
                properties.addAll(entrySubProperties);
			}
            List<IDataEntityProperty> orgProperties = props.stream().filter(it -> it instanceof OrgProp)
                    .collect(Collectors.toList());
            properties.addAll(orgProperties);

            for (IDataEntityProperty iDataEntityProperty : properties) {
                String subProp = iDataEntityProperty.getName();
                // Example: basedata field "dept" whose type has org field "org" with orgFunc "01"
                // gives key "dept.org" and value 1; non-numeric orgFunc text makes Integer.valueOf
                // throw NumberFormatException.
                String keyId = propNumber + "." + subProp;
                String orgFunc = ((OrgProp)iDataEntityProperty).getOrgFunc();
        		if(orgFunc != null) {
        			propBuMap.put(keyId,Integer.valueOf(orgFunc));
        		}else {
        			propBuMap.put(keyId, Integer.MAX_VALUE);
        		}
            }

        }
        return propBuMap;
    }
	
}
