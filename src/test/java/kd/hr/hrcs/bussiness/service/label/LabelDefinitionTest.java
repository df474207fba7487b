/*
 * Tests the label services: value rules that create rule-engine targets and input parameters,
 * deletion of a label's values, creation of scenes, saving of a label object's entities and
 * fields, policy tasks, and reference lookups. No test setup runs automatically; each test boots
 * its own set of resources, so the tests can differ in the data they start from. Results are
 * checked by reading fields of the stored rows in their stored order.
 */
package kd.hr.hrcs.bussiness.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.junit.jupiter.api.Test;

import host.Json;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.servicehelper.label.HRLabelObjectConfigServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.model.label.LabelJoinEntityCommonBo;

class LabelDefinitionTest {

    /**
     * Builds an hrcs_label object from a JSON resource, using the entity type from the metadata
     * cache so that the fields are typed as the services expect.
     */
    private static DynamicObject object(String resource) {
        return Json.toObject(EntityMetadataCache.getDataEntityType("hrcs_label"), JSON.parseObject(HostTestSupport.read(resource)));
    }

    /**
     * Turns each element of the values resource into an hrcs_labelvalueentry object. The cast
     * requires every element of the array to be a JSON object.
     */
    private static DynamicObjectCollection values() {
        DynamicObjectCollection values = new DynamicObjectCollection();
        for (Object value : JSON.parseArray(HostTestSupport.read("label/values.json"))) {
            values.add(Json.toObject(EntityMetadataCache.getDataEntityType("hrcs_labelvalueentry"), (com.alibaba.fastjson.JSONObject) value));
        }
        return values;
    }

    /**
     * The anonymous TypeReference keeps the nested generic type at run time, so fastjson builds
     * Integer keys and inner maps instead of plain JSON objects.
     */
    private static Map<Integer, Map<String, Map<String, Object>>> exprs(String resource) {
        return JSON.parseObject(HostTestSupport.read(resource), new TypeReference<Map<Integer, Map<String, Map<String, Object>>>>() { });
    }

    /**
     * Returns one field from every stored row of the entity in stored order, so the toString
     * comparisons also check the order of insertion.
     */
    private static List<String> column(String entity, String field) {
        return Store.rows(entity).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void labelValueRulesGetTargetsAndInputParams() {
        HostTestSupport.boot("label/object.json");
        new LabelServiceHelper().addLabelValueRule(values(), object("label/label.json"), exprs("label/exprs.json"));

        assertEquals("[Label_8001_501, Label_8001_503, Label_8001_504]", column("brm_target", "number").toString());
        assertEquals("[pl46*12, pl46*13, pl46/2]", column("brm_target", "conditions").toString());
        assertEquals("[501, 503, 504]", column("hrcs_labelvaluerule", "labelvalue").toString());
        DynamicObject param = Store.rows("hrcs_labelparam").get(4);
        assertEquals("504:46:80013", param.getString("labelvalue") + ":" + param.getString("param") + ":" + param.getString("brmiputparam"));
    }

    @Test
    void targetOnAFieldTheSceneLacksStopsTheRules() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        KDBizException e = assertThrows(KDBizException.class, () -> new LabelServiceHelper()
            .addLabelValueRule(values(), object("label/label.json"), exprs("label/exprs-unknown-field.json")));

        assertTrue(e.getMessage().contains("uses pl47"));
        assertEquals(1, Store.rows("hrcs_labelvaluerule").size());
        assertEquals(3, Store.rows("hrcs_labelparam").size());
        // the scene is still used by its policy, so the clean-up cannot delete it
        assertEquals(1, Store.rows("brm_scene").size());
    }

    @Test
    void deletingALabelDeletesItsValuesRulesAndTargets() {
        HostTestSupport.boot("label/object.json");
        new LabelServiceHelper().deleteLabelValueAndRule(Arrays.asList(9001L));

        assertTrue(Store.rows("hrcs_labelvalue").isEmpty());
        assertTrue(Store.rows("hrcs_labelvaluerule").isEmpty());
        assertTrue(Store.rows("brm_target").isEmpty());
    }

    @Test
    void secondSceneOfTheSameLabelAndObjectIsRefused() {
        HostTestSupport.boot("label/object.json");
        List<Map<String, Object>> inputs = JSON.parseObject(HostTestSupport.read("label/scene-params.json"),
            new TypeReference<List<Map<String, Object>>>() { });
        DynamicObject label = object("label/label.json");
        LabelServiceHelper helper = new LabelServiceHelper();

        assertEquals("500", helper.createBrmScene(label, 7001L, "Employees", inputs, inputs.subList(0, 0)).get("resultCode"));
        label.set("id", 9002L);
        assertEquals("200", helper.createBrmScene(label, 7001L, "Employees", inputs, inputs.subList(0, 0)).get("resultCode"));
        assertEquals("[Label_9001_7001, Label_9002_7001]", column("brm_scene", "number").toString());
    }

    @Test
    void savingTheObjectKeepsSentEntitiesAndFieldsAndDropsTheRest() {
        HostTestSupport.boot("label/object.json");
        List<LabelJoinEntityCommonBo> entities = JSON.parseArray(HostTestSupport.read("label/entities.json"), LabelJoinEntityCommonBo.class);
        List<QueryFieldCommonBo> fields = JSON.parseArray(HostTestSupport.read("label/fields.json"), QueryFieldCommonBo.class);
        new LabelService().saveEntityAndField(7001L, entities, fields);

        assertEquals("[hrpi_employee, job, contact]", column("hrcs_lbljoinentity", "entityalias").toString());
        assertEquals("[inner, left]", column("hrcs_lblentityrelation", "jointype").toString());
        assertEquals("[hrpi_employee.age, hrpi_employee.name, job.level, contact.phone]",
            column("hrcs_lblobjectfield", "fieldalias").toString());
        DynamicObject contact = Store.rows("hrcs_lblentityrelation").get(1);
        assertEquals(Store.rows("hrcs_lbljoinentity").get(2).getPkValue(), contact.getDynamicObject("joinentityid").getPkValue());
    }

    @Test
    void newPolicyTaskEndsThePendingOne() {
        HostTestSupport.boot("label/object.json", "label/task.json", "label/policy.json");
        String number = new LabelPolicyServiceHelper().savePolicyTask(9501L, 5);

        assertEquals("4", HostTestSupport.row("hrcs_labelpolicytask", 9601).getString("taskstatus"));
        DynamicObject added = Store.rows("hrcs_labelpolicytask").get(2);
        assertEquals(number + ":0:5", added.getString("number") + ":" + added.getString("taskstatus") + ":" + added.getInt("priority"));
        assertEquals("T0", LabelPolicyServiceHelper.getViewTaskNumber(9501L));
    }

    @Test
    void objectConfigAndSceneReadTheirReferences() {
        HostTestSupport.boot("label/object.json", "label/task.json", "label/policy.json");

        assertEquals("[43]", HRLabelObjectConfigServiceHelper.getConditionFieldIds(7001L).toString());
        assertEquals("{7001=true, 7002=false}", HRLabelObjectConfigServiceHelper.getLabelObjectConfigStatus(Arrays.asList(7001L, 7002L)).toString());
        assertEquals("[Employees, Contractors]",
            LabelSceneServiceHelper.getObjectsNamesRefByStrategy(9901L, Arrays.asList(7001L, 7002L)).toString());
    }
}
