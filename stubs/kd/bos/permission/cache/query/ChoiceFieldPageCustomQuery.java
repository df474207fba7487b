// Stand-in for the platform's field picker query: lists an entity's fields (field_id, field_name);
// entry fields are listed by their own names, base data fields only with the custom parameter
// param_ifShowBaseDataProp = "true".
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class ChoiceFieldPageCustomQuery {
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedFields,
        Map<String, Object> customParams, String filter) {
        boolean showBaseData = customParams != null && "true".equals(String.valueOf(customParams.get("param_ifShowBaseDataProp")));
        List<Map<String, String>> result = new ArrayList<>();
        collect(entityType, selectedFields, showBaseData, result);
        return result;
    }

    private static void collect(IDataEntityType type, List<String> selectedFields, boolean showBaseData,
        List<Map<String, String>> result) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                if (type instanceof DynamicObjectType) {
                    collect(((DynamicObjectType) type).itemTypeOf(property.getName()), selectedFields, showBaseData, result);
                }
                continue;
            }
            if (property instanceof BasedataProp && !showBaseData) {
                continue;
            }
            String name = property.getName();
            if ("id".equalsIgnoreCase(name) || (selectedFields != null && !selectedFields.isEmpty() && !selectedFields.contains(name))) {
                continue;
            }
            LocaleString display = property.getDisplayName();
            Map<String, String> field = new LinkedHashMap<>();
            field.put("field_id", name);
            field.put("field_name", display == null || display.getLocaleValue() == null ? name : display.getLocaleValue());
            result.add(field);
        }
    }
}
