// Stand-in for the platform's form metadata cache: a form's configuration, from the rows of
// "bos_formmeta" {number, entityid}; a form without a row has the entity of its own number.
package kd.bos.form;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formNumber) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formNumber);
        for (DynamicObject row : Store.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", formNumber)}, null, 1)) {
            config.setEntityTypeId(row.getString("entityid"));
        }
        return config;
    }
}
