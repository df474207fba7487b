package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRPermTreeServiceTest {

    /**
     * Each call boots the fixtures again and only then sets the current user. Rows become
     * "app:entity" strings, so the assertions pin the order as well as the content.
     */
    private static List<String> treeOf(long user) {
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/rolescope.json", "perm/rolepage/funcperm.sql");
        RequestContext.get().setCurrUserId(user);
        List<String> rows = new java.util.ArrayList<>();
        for (Row row : new HRPermTreeService().getAllFuncPermTree()) {
            rows.add(row.getString("burf_appid") + ":" + row.getString("entd_num"));
        }
        return rows;
    }

    @Test
    void treeHoldsTheEntitiesWithFunctionPermissionsInTheUsersApps() {
        // top group with apps: its apps and their extensions; blocked entity, blocked app and
        // report models are left out
        List<String> managed = Arrays.asList("APP-CORE:hrpi_employee", "APP-PAY:hsas_salaryfile", "APP-PAYX:hsas_payrollgrp");
        assertEquals(managed, treeOf(8));
        // a top group without apps manages every HR app
        assertEquals(managed, treeOf(9));
        // a lower group only its own apps
        assertEquals(Collections.singletonList("APP-CORE:hrpi_employee"), treeOf(7));
        // no HR admin group: nothing
        assertEquals(Collections.emptyList(), treeOf(5));
    }
}
