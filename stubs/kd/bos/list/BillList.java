// Stand-in for the platform's list control: the rows selected on a list page.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<Object> selected = new ArrayList<>();

    public SelectedRows getSelectedRows() {
        return new SelectedRows(selected);
    }

    /** The selected rows' primary keys. */
    public static class SelectedRows {
        private final List<Object> keys;

        SelectedRows(List<Object> keys) {
            this.keys = keys;
        }

        public Object[] getPrimaryKeyValues() {
            return keys.toArray();
        }
    }
}
