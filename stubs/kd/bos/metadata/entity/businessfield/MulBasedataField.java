// Stand-in for the platform's multi-select base data field metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {
    private static final long serialVersionUID = 1L;

    public void setOpenFuzzyQuery(boolean open) {
        props.put("openFuzzyQuery", open);
    }

    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }
}
