/*
 * Converts label-object fields in two ways. convertToBO walks a selection tree depth-first and
 * copies each selected node that has a field path into a QueryFieldCommonBo. convertType maps a
 * field's control, complex and value types to a rule-engine parameter type, testing checkbox, base
 * data and combo before the value type.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 标签对象字段的转换：字段树到字段BO，字段到规则场景入参类型
 */
public class ConvertFieldService {

    private ConvertFieldService() {
    }

    /**
     * 字段树中已选中的字段转为字段BO（实体节点本身不是字段）
     */
    public static List<QueryFieldCommonBo> convertToBO(List<FieldTreeNode> fieldTreeNodeList) {
        List<QueryFieldCommonBo> boList = new ArrayList<>(10);
        // A null list yields an empty list, never null.
        if (fieldTreeNodeList != null) {
            collect(fieldTreeNodeList, boList);
        }
        return boList;
    }

    private static void collect(List<FieldTreeNode> nodes, List<QueryFieldCommonBo> boList) {
        for (FieldTreeNode node : nodes) {
            // Entity nodes have no field path and are skipped even when selected, yet their
            // children are still visited; output lists a parent before its children and siblings
            // in list order.
            if (Boolean.TRUE.equals(node.getSelected()) && node.getFieldPath() != null) {
                QueryFieldCommonBo bo = new QueryFieldCommonBo();
                bo.setId(node.getId());
                bo.setFieldName(node.getFieldName());
                bo.setEntityNumber(node.getEntityNumber());
                bo.setFieldPath(node.getFieldPath());
                bo.setFieldAlias(node.getFieldAlias());
                bo.setValueType(node.getValueType());
                bo.setComplexType(node.getComplexType());
                bo.setControlType(node.getControlType());
                boList.add(bo);
            }
            if (node.getChildren() != null) {
                collect(node.getChildren(), boList);
            }
        }
    }

    /**
     * 字段在规则场景中的入参类型。对象字段(p)的基础资料与下拉按对象与枚举传入，
     * 标签表达式字段(pl)按取到的值传入
     *
     * @param field   标签对象字段
     * @param isLabel 是否为标签表达式字段
     * @return 入参类型
     */
    public static String convertType(DynamicObject field, boolean isLabel) {
        String controlType = field.getString("controltype");
        // Order matters: a checkbox is BOOLEAN even when it is base data, base data beats combo
        // for object fields, and label expression fields skip the base-data test.
        if (FieldControlType.CHECKBOX.getValue().equals(controlType)) {
            return ParamTypeEnum.BOOLEAN.getValue();
        }
        if (!isLabel && AnalyseObjectUtil.isBaseDataType(field.getString("complextype"))) {
            return ParamTypeEnum.BASEDATA.getValue();
        }
        if (FieldControlType.COMBO.getValue().equals(controlType)) {
            return isLabel ? ParamTypeEnum.STRING.getValue() : ParamTypeEnum.ENUM.getValue();
        }
        String valueType = field.getString("valuetype");
        // Matching ignores case and treats null as empty, so "Long" gives INTEGER while an unknown
        // or missing type falls to STRING.
        valueType = valueType == null ? "" : valueType.toLowerCase(Locale.ROOT);
        switch (valueType) {
            case "date":
                return ParamTypeEnum.DATE.getValue();
            case "int":
            case "integer":
            case "long":
                return ParamTypeEnum.INTEGER.getValue();
            case "decimal":
                return ParamTypeEnum.DECIMAL.getValue();
            case "boolean":
                return ParamTypeEnum.BOOLEAN.getValue();
            default:
                return ParamTypeEnum.STRING.getValue();
        }
    }
}
