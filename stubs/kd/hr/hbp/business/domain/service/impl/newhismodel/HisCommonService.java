// Stand-in for the HR base platform's history-model service: the template an entity is made from
// is the "template" of its row in "host_entitymeta" (see MetadataDao), else its metadata file's
// "tpl", else the common template.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        for (DynamicObject meta : Store.find(MetadataDao.ENTITY, new QFilter[] {new QFilter("number", "=", entityNumber)}, null, 1)) {
            return meta.getString("template");
        }
        String tpl = Metadata.setting(entityNumber, "tpl");
        return tpl == null ? EnumEntityTpl.COMMON_TPL.getNumber() : tpl;
    }
}
