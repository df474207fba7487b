// Stand-in for the HR base platform's field definitions of report and label objects: the field
// tree of each entity (from its entity type) and the data sources (entities of the store by app).
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {

    /** One node per entity with its fields below; fields among the selected ones are marked. */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> entities, List<QueryFieldCommonBo> selected,
        boolean isLock) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (JoinEntityCommonBo entity : entities) {
            nodes.add(getEntityFiledBo(entity.getEntityNumber(), entity.getEntityAlias(), "main".equals(entity.getType()), selected));
        }
        return nodes;
    }

    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean isMain,
        List<QueryFieldCommonBo> selected) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldTreeNode entityNode = new FieldTreeNode();
        entityNode.setId(entityAlias);
        entityNode.setEntityNumber(entityNumber);
        entityNode.setFieldAlias(entityAlias);
        entityNode.setFieldName(type.getDisplayName().getLocaleValue());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            FieldTreeNode field = new FieldTreeNode();
            field.setEntityNumber(entityNumber);
            field.setFieldPath(entityNumber + "." + property.getName());
            field.setFieldAlias(entityAlias + "." + property.getName());
            field.setId(field.getFieldAlias());
            field.setFieldName(property.getDisplayName().getLocaleValue());
            field.setControlType(AnalyseObjectUtil.controlType(property));
            if (selected != null) {
                for (QueryFieldCommonBo bo : selected) {
                    if (field.getFieldAlias().equals(bo.getFieldAlias())) {
                        field.setSelected(Boolean.TRUE);
                    }
                }
            }
            entityNode.getChildren().add(field);
        }
        return entityNode;
    }

    /** The entities the store holds, grouped by the app their metadata names ("other" without). */
    public List<DataSourceCloudBo> getDataSourceTree() {
        Map<String, DataSourceCloudBo> clouds = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            String app = EntityMetadataCache.getDataEntityType(entity).getAppId();
            DataSourceCloudBo cloud = clouds.computeIfAbsent(app == null ? "other" : app, k -> {
                DataSourceCloudBo bo = new DataSourceCloudBo();
                bo.setNumber(k);
                bo.setName(k);
                return bo;
            });
            cloud.getEntities().add(entity);
        }
        return new ArrayList<>(clouds.values());
    }

    public List<String> getAllEntities(List<DataSourceCloudBo> clouds) {
        List<String> entities = new ArrayList<>();
        for (DataSourceCloudBo cloud : clouds) {
            entities.addAll(cloud.getEntities());
        }
        return entities;
    }
}
