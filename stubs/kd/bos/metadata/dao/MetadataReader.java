// Stand-in for the platform's metadata reader: metadata ids by number, from the rows of
// bos_formmeta (forms) and bos_entitymeta (entities) {id, number}.
package kd.bos.metadata.dao;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        String entity = category == MetaCategory.Form ? "bos_formmeta" : "bos_entitymeta";
        for (DynamicObject row : Store.find(entity, new QFilter[] {new QFilter("number", "=", number)}, null, 1)) {
            return row.getString("id");
        }
        return null;
    }
}
