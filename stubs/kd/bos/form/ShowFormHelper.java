// Stand-in for the platform's helper that builds show parameters: a selection list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityName, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entityName);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
