/*
 * Checks that DynamicControlHelper.createCustomControlPanel builds controls for each dimension
 * according to its show type, and records each control in the page's "controlMap" custom
 * parameter. A single fixture supplies the event source page, the dimension info and the assigned
 * dimension list. The test then inspects both the returned panel and the control map.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormPage;
import host.HostMain;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hrcs.bussiness.HostTestSupport;

class DynamicControlHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    void dimensionControlsAreMadeByShowTypeForTheGivenDimensions() {
        HostTestSupport.boot("perm/rolepage/dims.json");
        // The fixture's event.source section becomes a page, so the LoadCustomControlMetasArgs
        // built from its show parameter is where the helper writes controlMap.
        JSONObject args = JSON.parseObject(HostTestSupport.read("perm/rolepage/dimcontrols.json"));
        FormPage page = HostMain.page(args.getJSONObject("event").getJSONObject("source").toJSONString());
        // The cast goes through Map<?, ?> because JSONObject is a Map<String, Object> and cannot
        // be cast straight to the nested generic type.
        Map<String, Map<String, Object>> dimInfo = (Map<String, Map<String, Object>>) (Map<?, ?>) args.getJSONObject("dimInfo");

        FlexPanelAp panel = DynamicControlHelper.createCustomControlPanel(dimInfo, args.getJSONArray("assigned").toJavaList(String.class),
            new LoadCustomControlMetasArgs(page.getFormShowParameter()), Collections.singleton("hrpi_employee"),
            new HashMap<>(), new HashMap<>());

        // Control keys join the control name, function id, group and dimension id with '#'; for
        // example, cbx5021#1010#group1#502 is the checkbox for the first value of dimension 502.
        Map<String, Map<String, String>> controls = (Map<String, Map<String, String>>) page.getFormShowParameter().getCustomParam("controlMap");
        // tree: a selector; checkbox: one box per value; list: a base data field; each but the
        // admin organisation with an "unlimited" box; dimensions without info are left out
        assertEquals(new TreeSet<>(Arrays.asList("customvector#1010#group1#501", "cbx5021#1010#group1#502", "cbx5022#1010#group1#502",
            "cbxnotlimit#1010#group1#502", "dynbasedata#1010#group1#503", "cbxnotlimit#1010#group1#503")), new TreeSet<>(controls.keySet()));
        assertEquals("basedataEdit", controls.get("dynbasedata#1010#group1#503").get("controlType"));
        assertEquals("Part time", controls.get("cbx5022#1010#group1#502").get("displayvalue"));
        // The panel's first item holds one row for each dimension that has info: 501, 502 and 503,
        // hence three.
        List<?> rows = ((FlexPanelAp) panel.getItems().get(0)).getItems();
        assertEquals(3, rows.size());
    }
}
