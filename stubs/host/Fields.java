// Host stand-in part: the field property class for each kind a metadata file or a value names.
package host;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;

public final class Fields {
    private Fields() {
    }

    public static FieldProp create(String kind, String name) {
        switch (kind) {
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "bool":
                return new BooleanProp(name);
            case "date":
                return new DateTimeProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "combo":
                return new ComboProp(name);
            case "mulcombo":
                return new MulComboProp(name);
            case "billstatus":
                return new BillStatusProp(name);
            case "mltext":
                return new MuliLangTextProp(name);
            default:
                return new kd.bos.entity.property.TextProp(name);
        }
    }

    public static String kindOf(Object value) {
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Boolean) {
            return "bool";
        }
        if (value instanceof Date) {
            return "date";
        }
        if (value instanceof BigDecimal) {
            return "decimal";
        }
        return "text";
    }

    public static Class<?> javaType(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "bool":
                return Boolean.class;
            case "date":
                return Date.class;
            case "decimal":
                return BigDecimal.class;
            default:
                return String.class;
        }
    }
}
