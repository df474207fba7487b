package kd.hr.hrcs.common.constants;

import kd.bos.db.DBRoute;

/**
 * Names shared by the HR common-services project.
 */
public class ProjectNameConstants {

    /** Database route of the HR common-services tables. */
    public static final DBRoute DB_ROUTE_HRCS = new DBRoute("hr");

    /**
     * Holds constants only. Every caller shares the one route instance.
     */
    private ProjectNameConstants() {
    }
}
