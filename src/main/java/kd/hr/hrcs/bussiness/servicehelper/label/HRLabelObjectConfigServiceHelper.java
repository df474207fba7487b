/*
 * Reads label business-model configuration through HRBaseServiceHelper queries keyed by
 * business-model or org ids. Every method is static and independent, so callers may use them in
 * any order and no state is kept between calls. getConditionFieldIds does more than a plain query:
 * it classifies each model field either by its stored complex type or by the field type found in
 * the entity's runtime metadata. The remaining methods return a single record, a single value or a
 * per-id flag.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRLabelObjectConfigServiceHelper {
	private static final String LABEL_OBJECT_ENTITY_NAME = "hrcs_lblobjconfig";

	/**
	 * 获取显示字段设置状态
	 * 
	 * @param idList 业务模型ID集合
	 */
	public static Map<Long, Boolean> getLabelObjectConfigStatus(List<Long> idList) {
		Map<Long, Boolean> resultMap = new HashMap<>();
		// Null or empty input returns an empty map without querying.
		if (idList == null || idList.size() <= 0) {
			return resultMap;
		}
		HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper(LABEL_OBJECT_ENTITY_NAME);
		QFilter idFilter = new QFilter("id", "in", idList);
		DynamicObjectCollection dataCol = editEntityHelper.queryOriginalCollection("id",
				new QFilter[] { idFilter });
		// Builds a set of the ids that exist in hrcs_lblobjconfig, then flags each requested id;
		// e.g. idList [5, 7] with only 5 stored gives {5=true, 7=false}. Duplicate ids in the
		// input collapse into one map key.
		Set<Long> idSet = dataCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
		for (Long id : idList) {
			resultMap.put(id, idSet.contains(id));
		}
		return resultMap;
	}

	/**
	 * 获取业务模型主实体
	 */
	public static DynamicObject getJoinEntity(Long lblObjId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
		DynamicObject[] objs = serviceHelper.query("index,entitynumber,entityalias,type,labelobject",
				new QFilter[] { new QFilter("labelobject.id", "=", lblObjId),
						new QFilter("type", "=", "main") });
		// Only the first main-type join entity is returned; null when the model has none.
		return objs != null && objs.length > 0 ? objs[0] : null;
	}

	/**
	 * 获取业务模型中特殊配置的ID（基础资料，枚举，单选框等）
	 */
	public static List<Long> getConditionFieldIds(Long lblObjId) {
		List<Long> fieldIds = new ArrayList<>(10);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
		DynamicObject[] fields = serviceHelper.query(
				"id,entitynumber,fieldalias,fieldpath,valuetype,complextype,labelobjectid",
				new QFilter[] { new QFilter("labelobjectid.id", "=", lblObjId) });
		// Fields of the three base-data-like complex types are kept only when their path ends in
		// ".id", compared case-insensitively; all other fields are judged by their type in the
		// runtime metadata.
		for (DynamicObject fieldDynamicObject : fields) {
			if (FieldComplexType.BASE_DATA.getValue().equals(fieldDynamicObject.get("complextype"))
					|| FieldComplexType.HIS_BASE_DATA.getValue().equals(fieldDynamicObject.get("complextype"))
					|| FieldComplexType.ADMIN_ORG.getValue().equals(fieldDynamicObject.get("complextype"))) {
				String fieldPath = fieldDynamicObject.getString("fieldpath");
				if (null != fieldPath && fieldPath.toLowerCase(Locale.ROOT).endsWith(".id")) {
					fieldIds.add(fieldDynamicObject.getLong("id"));
				}
			} else {
				String entityNumber = fieldDynamicObject.getString("entitynumber");
				String fieldPath = fieldDynamicObject.getString("fieldpath");
				// Runtime entity metadata is read once for every field row that reaches this
				// branch.
				EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
						.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);

				// Strips the leading entity number and the one character after it, e.g. entity
				// "abc" with path "abc.sex" leaves the key "sex" for getFieldByKey.
				if (!HRStringUtils.isEmpty(fieldPath) && fieldPath.startsWith(entityNumber)) {
					fieldPath = fieldPath.substring(entityNumber.length() + 1);
				}
				// Enum-like fields (multi-select, combo, checkbox, radio group, radio) count as
				// condition fields; a key not found in the metadata gives null and the row is
				// skipped.
				Field<?> field = entityMetadata.getFieldByKey(fieldPath);
				if (field != null && (field instanceof MulComboField || field instanceof ComboField
						|| field instanceof CheckBoxField || field instanceof RadioGroupField
						|| field instanceof RadioField)) {
					fieldIds.add(fieldDynamicObject.getLong("id"));
				}
			}
		}
		return fieldIds;
	}

	/**
	 * 获取显示字段配置
	 */
	public static DynamicObject getDisplayFields(Long labelObjectId) {
		// Loads the config record whose id equals labelObjectId, together with the default flag
		// and column id of its display entry rows.
		HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper(LABEL_OBJECT_ENTITY_NAME);
		DynamicObject dyn = editEntityHelper.queryOne(
				"id,displayentryentity,displayentryentity.isdefault,displayentryentity.dispcolumnid", labelObjectId);
		return dyn;
	}

	public static String getOrgNumber(Long orgId) {
		HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper("bos_adminorg");
		DynamicObject dyn = editEntityHelper.queryOne(
				"id,number", orgId);
		// Returns null when no admin org has this id.
		if (dyn != null) {
			return dyn.getString("number");
		}
		return null;
	}
}
