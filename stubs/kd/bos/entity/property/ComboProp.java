// Stand-in for the platform's drop-down list field property.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    private List<ValueMapItem> comboItems = new ArrayList<>();

    /** The items, from the metadata file's "combo:value=Name,..." kind. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
