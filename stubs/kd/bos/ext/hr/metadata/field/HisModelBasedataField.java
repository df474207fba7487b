// Stand-in for the HR extension's history-model base-data field: the entity it references
// (metadata id) and what it selects ("bdversion": a version of the base data, else the base data).
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.EntityItem;

public class HisModelBasedataField extends EntityItem<HisModelBasedataField> {
    private String baseEntityId;
    private String selData;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }
}
