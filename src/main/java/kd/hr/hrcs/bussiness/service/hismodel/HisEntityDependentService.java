/*
 * Turns stored dependency rows into ordered chains. Entity rows are grouped by dependency id and
 * row number and sorted by index. Each row then becomes a HisEDEntityVO carrying the relation,
 * with its conditions, whose join entity is that row. The resulting list is sorted by row number
 * and feeds both a single-definition load and the task service's full run.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisEntityDependentServiceHelper;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * 实体依赖关系数据构建Service
 */
public class HisEntityDependentService implements HisEntityDependentConstants {

    /**
     * A null or zero id yields an immutable empty list without any query; otherwise only the rows
     * of that dependency definition are loaded.
     */
    public List<HisEntityDependentVO> loadData(Long id) {
        List<HisEntityDependentVO> hisEntityDependentVOList;
        if (id == null || id == 0) {
            hisEntityDependentVOList = Collections.emptyList();
        } else {
            DynamicObject[] entities = HisEntityDependentServiceHelper.getEntities(id.longValue());
            DynamicObject[] entityRel = HisEntityDependentServiceHelper.getEntityRel(id.longValue());
            hisEntityDependentVOList = buildHisEntityDependentVOList(entities, entityRel);
        }
        return hisEntityDependentVOList;
    }

    public List<HisEntityDependentVO> buildHisEntityDependentVOList(DynamicObject[] entities, DynamicObject[] entityRel) {
        List<HisEntityDependentVO> hisEntityDependentVOList = Lists.newArrayListWithExpectedSize(16);

        // The key is ed.id#row, e.g. 1001#2, so the same row number in two definitions forms two
        // groups. Because ed.id is numeric, the first '#' separates the parts.
        Map<String, List<DynamicObject>> groupEntityMap = Maps.newHashMapWithExpectedSize(entities.length);
        for (DynamicObject entity : entities) {
            String key = entity.getLong("ed.id") + "#" + entity.getString("row");
            List<DynamicObject> entityList = groupEntityMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(entities.length));
            entityList.add(entity);
            groupEntityMap.put(key, entityList);
        }

        // Relations are indexed by the id of their right (join) entity row; if two relations share
        // one, the later one replaces the earlier.
        Map<Long, DynamicObject> relMapWithRight = Maps.newHashMapWithExpectedSize(entityRel.length);
        for (DynamicObject rel : entityRel) {
            relMapWithRight.put(rel.getLong("edjoinentity.id"), rel);
        }

        groupEntityMap.forEach((key, value) -> {
            HisEntityDependentVO hisEntityDependentVO = new HisEntityDependentVO();
            hisEntityDependentVO.setRow(key.substring(key.indexOf("#") + 1));

            List<HisEDEntityVO> hisEDEntityVOList = Lists.newArrayListWithExpectedSize(value.size());
            // Sorting by index fixes the chain order that getDependentMap relies on when it links
            // an entity without a relation to its predecessor.
            value.sort(Comparator.comparingInt(x -> x.getInt("index")));
            addHisEDEntityVO(hisEDEntityVOList, relMapWithRight, value);
            hisEntityDependentVO.setEdEntityList(hisEDEntityVOList);

            // Every group holds at least one row, so the first one supplies the definition's id
            // and name.
            DynamicObject ed = value.get(0).getDynamicObject("ed");
            hisEntityDependentVO.setEdId(ed.getLong("id")+"");
            hisEntityDependentVO.setEdName(ed.getString("name"));
            hisEntityDependentVOList.add(hisEntityDependentVO);
        });

        // row must parse as an int, or parseInt throws NumberFormatException. Groups with equal
        // rows keep the map's iteration order.
        hisEntityDependentVOList.sort(Comparator.comparingInt(x -> Integer.parseInt(x.getRow())));
        return hisEntityDependentVOList;
    }

    private void addHisEDEntityVO(List<HisEDEntityVO> hisEDEntityVOList, Map<Long, DynamicObject> relMap, List<DynamicObject> edEntityList) {
        // Left entities are looked up only among this group's rows.
        Map<Long, DynamicObject> entityMap = Maps.newHashMapWithExpectedSize(edEntityList.size());
        for (DynamicObject entity : edEntityList) {
            entityMap.put(entity.getLong("id"), entity);
        }
        for (DynamicObject rightEntity : edEntityList) {
            long rightEntityId = rightEntity.getLong("id");
            HisEDEntityVO hisEDEntityVO = new HisEDEntityVO();
            String edId = String.valueOf(rightEntity.getLong("ed.id"));
            hisEDEntityVO.setEdId(edId);
            String rightEntityIdStr = String.valueOf(rightEntityId);
            hisEDEntityVO.setEdEntityId(rightEntityIdStr);
            // Both entity and entityNum take entity.id.
            hisEDEntityVO.setEntity(rightEntity.getString("entity.id"));
            hisEDEntityVO.setEntityNum(rightEntity.getString("entity.id"));
            hisEDEntityVO.setEntityName(rightEntity.getString("entity.name"));
            hisEDEntityVO.setRow(rightEntity.getString("row"));

            // A row with no relation gets no edEntityRel. The VO is added before the relation is
            // attached, so the list holds the same object either way.
            DynamicObject rel = relMap.get(rightEntityId);
            hisEDEntityVOList.add(hisEDEntityVO);
            if (rel != null) {
                long leftEntityId = rel.getLong("edentity.id");
                DynamicObject leftEntity = entityMap.get(leftEntityId);

                HisEDEntityRelVO hisEDEntityRelVO = new HisEDEntityRelVO();
                hisEDEntityRelVO.setEdEntityId(String.valueOf(leftEntity.getLong("id")));
                hisEDEntityRelVO.setLeftEntityNum(leftEntity.getString("entity.id"));
                hisEDEntityRelVO.setLeftEntityName(leftEntity.getString("entity.name"));
                hisEDEntityRelVO.setEdJoinEntityId(rightEntityIdStr);

                hisEDEntityRelVO.setRightEntityNum(rightEntity.getString("entity.id"));
                hisEDEntityRelVO.setRightEntityName(rightEntity.getString("entity.name"));
                hisEDEntityRelVO.setRelId(String.valueOf(rel.getLong("id")));
                hisEDEntityRelVO.setRow(hisEDEntityVO.getRow());

                hisEDEntityRelVO.setEdId(edId);

                // Each entry row becomes one condition. Its compare type is copied, but
                // buildConditionMap in the task service reads only the left and right properties.
                DynamicObjectCollection conditions = rel.getDynamicObjectCollection("entryentity");
                List<HisEDEntityConditionVO> hisEDEntityConditionVOList = Lists.newArrayListWithExpectedSize(conditions.size());
                conditions.forEach(condition -> {
                    HisEDEntityConditionVO hisEDEntityConditionVO = new HisEDEntityConditionVO();
                    hisEDEntityConditionVO.setConditionId(String.valueOf(condition.getLong("id")));
                    hisEDEntityConditionVO.setLeftProp(condition.getString("leftprop"));
                    hisEDEntityConditionVO.setCompareType(condition.getString("comparetype"));
                    hisEDEntityConditionVO.setRightProp(condition.getString("rightprop"));
                    hisEDEntityConditionVOList.add(hisEDEntityConditionVO);
                });
                hisEDEntityRelVO.setConditionList(hisEDEntityConditionVOList);
                hisEDEntityVO.setEdEntityRel(hisEDEntityRelVO);
            }
        }
    }
}
