// Stand-in for the platform's multi-language text field property (metadata kind "mltext"): a
// text given for it is kept as the stored localized text of the current language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof OrmLocaleValue || value == null) {
            return value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            text.putAll((ILocaleString) value);
        } else {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
