package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hrcs.bussiness.HostTestSupport;

/**
 * Business permission checks for users 11 to 13 on hrpi_empposorgrel, using the world.json and
 * world.sql fixtures.
 */
class HRBizPermServiceHelperTest {

    /**
     * Permission item id, the same value as in the other helper tests.
     */
    static final String VIEW = "47150e89000000ac";

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    @Test
    void f7RangeOfAnAdminOrgProperty() {
        // enabled admin orgs (base data rule of R1) within the org teams R1 reaches
        assertEquals(new TreeSet<>(Arrays.asList(1002L, 1003L, 1004L)), new TreeSet<>(
            HRBizPermServiceHelper.getAuthorizedF7Range(12L, "HRPI", "hrpi_empposorgrel", VIEW, "adminorg")));
        // a property that is no base data has no range
        assertTrue(HRBizPermServiceHelper.getAuthorizedF7Range(12L, "HRPI", "hrpi_empposorgrel", VIEW, "number").isEmpty());
    }

    @Test
    void dimensionValuesAreTheUnionOverTheRelations() {
        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(11L, "HRPI", "hrpi_empposorgrel", VIEW,
            HRBaseOrgServiceHelperTest.ADMIN_ORG_DIM);
        // Not all values are allowed, because at least one relation of user 11 limits the admin
        // org dimension.
        assertFalse(result.isAll());
        // R2's range and the user's own range share no value: that relation adds nothing
        assertEquals(new HashSet<>(Arrays.asList("1002", "1003", "2001")), result.getDimValues());
    }

    @Test
    void dimensionThatARoleDoesNotControlIsNotLimited() {
        // Dimension 2002 is not controlled by these users' roles, so both results come back
        // unlimited.
        assertTrue(HRBizPermServiceHelper.getEntityDimValue(12L, "HRPI", "hrpi_empposorgrel", VIEW, 2002L).isAll());
        assertTrue(HRBizPermServiceHelper.getEntityDimValue(13L, "HRPI", "hrpi_empposorgrel", VIEW, 2002L).isAll());
    }
}
