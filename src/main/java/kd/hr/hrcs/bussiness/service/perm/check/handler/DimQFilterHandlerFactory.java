/*
 * Chooses the filter handler for a dimension from its type and show type. The handlers are created
 * once and shared by every caller.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 根据维度类型，返回不同的构建qfilter对象
 */
public class DimQFilterHandlerFactory {
    private static final String DIM_TYPE_HRUB = "hrbu";

    private static final String DIM_TYPE_ORG_TEAM = "orgteam";

    private static final String DIM_SHOW_TYPE_TEAM = "tree";

    private static final IDimQFilterHandler BU_DIM_HANDLER = new BuDimHandler();

    private static final IDimQFilterHandler ORGTEAM_DIM_HANDLER = new OrgTeamDimHandler();

    private static final IDimQFilterHandler TREE_DIM_HANDLER = new CommonTreeDimHandler();

    private static final IDimQFilterHandler DEF_DIM_HANDLER = new DefDimHandler();

    /**
     * The checks run in order, so dimType "orgteam" or "hrbu" wins over a "tree" show type. Any
     * other combination falls back to the plain handler.
     */
    public static IDimQFilterHandler getHandler(String dimNumber, String dimType, String showType) {
        if (HRStringUtils.equals(dimType, DIM_TYPE_ORG_TEAM)) {
            return ORGTEAM_DIM_HANDLER;
        } else if (HRStringUtils.equals(dimType, DIM_TYPE_HRUB)) {
            return BU_DIM_HANDLER;
        } else if (HRStringUtils.equals(showType, DIM_SHOW_TYPE_TEAM)) {
            return TREE_DIM_HANDLER;
        } else {
            return DEF_DIM_HANDLER;
        }
    }
}
