/*
 * Runs RetainedDuePersonTask for a data role number over privacy/retained.json, which already
 * holds one retained row. It then checks the hrcs_retaineddueperson rows, which retainedKeys
 * reduces to bizappid_datasubjectid@rolesortid and sorts. An unknown role or a missing role
 * parameter throws KDBizException. A closed privacy switch leaves only the booted row.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.HostTestSupport;

class RetainedDuePersonTaskTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("privacy/retained.json");
    }

    private static void run(String dataRoleNumber) {
        // Passes the role number as the task's only parameter, under dataRoleNumber.
        new RetainedDuePersonTask().execute(RequestContext.get(), Collections.singletonMap("dataRoleNumber", dataRoleNumber));
    }

    private static List<String> retainedKeys() {
        // Sorting makes the comparison independent of write order, so the booted row and new rows
        // compare as one list.
        return Store.rows("hrcs_retaineddueperson").stream()
            .map(row -> row.getString("bizappid") + "_" + row.getString("datasubjectid") + "@" + row.getString("rolesortid"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void subjectsPastTheirRetentionPeriodAreMovedToRetainedDue() {
        run("PO-EMP");
        // 5001 is already retained for hrpi; 5002 is due for hspm only; 5003 matches the sort without condition;
        // 5004 has no start date and 5005 is not the current version.
        assertEquals(java.util.Arrays.asList("hrpi_5001@111", "hrpi_5003@112", "hspm_5001@111", "hspm_5002@111"), retainedKeys());
        Date start = HostTestSupport.row("hrpi_employee", 2).getDate("leavedate");
        Date planned = Store.rows("hrcs_retaineddueperson").stream().filter(row -> "5002".equals(row.getString("datasubjectid")))
            .findFirst().get().getDate("planexecdate");
        // The planned execution date of 5002 is the leave date of hrpi_employee row 2 moved
        // forward by 12 months.
        assertEquals(HRDateTimeUtils.addMonth(start, 12), planned);
    }

    @Test
    void unknownRoleIsReportedAndNothingIsWritten() {
        KDBizException e = assertThrows(KDBizException.class, () -> run("PO-NONE"));
        assertEquals("没有找到PO-NONE对应的隐私对象角色", e.getMessage());
        // Only the booted row remains, so the role is looked up before anything is written.
        assertEquals(1, Store.rows("hrcs_retaineddueperson").size());
    }

    @Test
    void missingRoleParameterFailsTheRun() {
        Map<String, Object> noParams = Collections.emptyMap();
        // An empty map has no dataRoleNumber at all, unlike an unknown value.
        assertThrows(KDBizException.class, () -> new RetainedDuePersonTask().execute(RequestContext.get(), noParams));
    }

    @Test
    void closedPrivacySwitchStopsTheTask() {
        // Setting the first host_appparam row's value to false closes the switch before the run.
        Store.rows("host_appparam").get(0).set("value", false);
        run("PO-EMP");
        assertEquals(1, Store.rows("hrcs_retaineddueperson").size());
    }

    @Test
    void candidatesAreKeptByTheirOwnIdAndType() {
        run("PO-CAND");
        assertEquals(java.util.Arrays.asList("hcf_31@121", "hrpi_5001@111"), retainedKeys());
        // Row 1 in stored order, written after the booted one, carries subject type candidateid
        // instead of a person type.
        assertEquals("candidateid", Store.rows("hrcs_retaineddueperson").get(1).getString("datasubjecttype"));
    }
}
