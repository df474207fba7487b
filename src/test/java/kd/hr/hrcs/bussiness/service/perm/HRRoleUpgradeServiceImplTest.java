/*
 * Tests the HR role upgrade step against the roles seeded by perm/role/upgrade.sql. It reads
 * t_perm_role back on the sys route as "fid:fusescope:fcreateadmingrp" strings in id order, and
 * PermRoleUpgradeServiceImplTest reuses the same roles() reader.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRRoleUpgradeServiceImplTest {

    static List<String> roles() {
        List<String> rows = new ArrayList<>();
        DataSet set = DB.queryDataSet("test", new DBRoute("sys"), "select fid, fusescope, fcreateadmingrp from t_perm_role order by fid");
        for (Row row : set) {
            rows.add(row.getString("fid") + ":" + row.getString("fusescope") + ":" + row.getLong("fcreateadmingrp"));
        }
        return rows;
    }

    @Test
    void hrRolesThatAreNotSystemRolesApplyToAllOrgs() {
        HostTestSupport.boot("perm/role/upgrade.sql");
        // Compared with the unchanged rows in the next test, role 2001 goes from use scope 1 to 0
        // and role 2003 from 2 to 0, while 2002 and 3001 keep scope 1.
        UpgradeResult result = new HRRoleUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "hmp", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals("[2001:0:0, 2002:1:0, 2003:0:7000, 3001:1:0]", roles().toString());
    }

    @Test
    void withoutHrRolesNothingChanges() {
        HostTestSupport.boot("perm/role/upgrade.sql");
        // Emptying t_hbss_permrole on the hmp route leaves no HR roles, so every role keeps its
        // seeded scope.
        DB.execute(new DBRoute("hmp"), "delete from t_hbss_permrole");
        assertTrue(new HRRoleUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "hmp", "x.sql").isSuccess());
        assertEquals("[2001:1:0, 2002:1:0, 2003:2:7000, 3001:1:0]", roles().toString());
    }
}
