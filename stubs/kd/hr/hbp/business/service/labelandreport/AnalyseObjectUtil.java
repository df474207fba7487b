// Stand-in for the HR base platform's analysis of report and label object fields: kinds of
// reference fields, control types and referenced entities, read from the entity types.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnalyseObjectUtil {
    private AnalyseObjectUtil() {
    }

    public static boolean isBaseDataType(String complexType) {
        for (FieldComplexType type : FieldComplexType.values()) {
            if (type.getValue().equals(complexType)) {
                return true;
            }
        }
        return false;
    }

    public static String getLocaleString(OrmLocaleValue value) {
        return value == null ? null : value.getLocaleValue();
    }

    /** Fills the control type of each field that has none, from the kind of its property. */
    public static void setFieldControlType(List<QueryFieldCommonBo> fields) {
        for (QueryFieldCommonBo field : fields) {
            if (field.getControlType() == null || field.getControlType().isEmpty()) {
                field.setControlType(controlType(property(EntityMetadataCache.getDataEntityType(field.getEntityNumber()),
                    field.getFieldPath())));
            }
        }
    }

    /** The entity a reference field of the alias ("emp.org.id") refers to, or null. */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        IDataEntityProperty property = property(util.getMainEntityType(entityNumber), fieldAlias);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    public static String controlType(IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            return FieldControlType.COMBO.getValue();
        }
        if (property instanceof BooleanProp) {
            return FieldControlType.CHECKBOX.getValue();
        }
        if (property instanceof BasedataProp) {
            return FieldControlType.BASEDATA.getValue();
        }
        if (property instanceof DateTimeProp) {
            return FieldControlType.DATE.getValue();
        }
        if (property instanceof IntegerProp || property instanceof LongProp) {
            return FieldControlType.INTEGER.getValue();
        }
        return property instanceof DecimalProp ? FieldControlType.DECIMAL.getValue() : FieldControlType.TEXT.getValue();
    }

    /**
     * The property a field path names on an entity: a leading entity number or alias is skipped,
     * and the last reference on the way is the answer for "org.id", "org.number" or "org.name".
     */
    public static IDataEntityProperty property(EntityType type, String path) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("\\.");
        int i = parts.length > 1 && type.getProperty(parts[0]) == null ? 1 : 0;
        IDataEntityProperty property = null;
        EntityType current = type;
        for (; i < parts.length; i++) {
            IDataEntityProperty next = current == null ? null : current.getProperty(parts[i]);
            if (next == null) {
                return property instanceof BasedataProp ? property : null;
            }
            property = next;
            current = next instanceof BasedataProp && ((BasedataProp) next).getBaseEntityId() != null
                ? EntityMetadataCache.getDataEntityType(((BasedataProp) next).getBaseEntityId()) : null;
        }
        return property;
    }
}
