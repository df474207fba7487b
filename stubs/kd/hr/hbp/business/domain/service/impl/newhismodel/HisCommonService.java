// Stand-in for the HR base platform's history-model service: the template an entity inherits
// (metadata file key "tpl"; the common template when none is given).
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import host.Metadata;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        String tpl = Metadata.setting(entityNumber, "tpl");
        return tpl == null ? EnumEntityTpl.COMMON_TPL.getNumber() : tpl;
    }
}
