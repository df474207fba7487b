/*
 * Brings the subscription flag of each message publisher row in line with its subscribers: a
 * publisher gets '1' when at least one subscriber row pointing at it has status '1', otherwise
 * '0'. The scheduled execute first runs two cheap existence queries, and only if either finds a
 * mismatched row does it run both bulk updates. All reads and writes go to the HRCS database
 * route, reads through the query helper and writes through DB.update.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.common.constants.ProjectNameConstants;

public class MsgCenterInitTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MsgCenterInitTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("1.MsgCenterInitTask execute begin...");
        logger.info("1.1.updateSubStatus execute begin...");
        // Either check finding one row is enough to run both updates; when both return false, no
        // update statement is issued at all.
        if (isNeedUpdateSubStatus() || isNeedUpdateNotSubStatus()){
            updateSubStatus();
        }
        logger.info("1.1.updateSubStatus execute end...");
        logger.info("MsgCenterInitTask execute end...");
    }

    private void updateSubStatus() {
        // The two updates touch disjoint sets of publishers (referenced by an active subscriber or
        // not), so their order does not change the result.
        String updateSqlSub = "update T_HRCS_MSGPUBLISHER set fsubstatus ='1' where  fsubstatus <>'1' and fid in(select fmsgpublisherid from T_HRCS_MSGSUBSCRIBER where fsubstatus ='1')";
        DB.update(ProjectNameConstants.DB_ROUTE_HRCS, updateSqlSub);
        // Under standard SQL, if the subquery yields any null fmsgpublisherid, NOT IN matches no
        // rows and this update changes nothing.
        String updateSqlNotSub = "update T_HRCS_MSGPUBLISHER set fsubstatus ='0' where  fsubstatus <>'0' and fid not in(select fmsgpublisherid from T_HRCS_MSGSUBSCRIBER where fsubstatus ='1')";
        DB.update(ProjectNameConstants.DB_ROUTE_HRCS, updateSqlNotSub);
    }

    private boolean isNeedUpdateSubStatus() {
        String querySql = "select 1 from T_HRCS_MSGPUBLISHER where fsubstatus <>'1' and fid in (select fmsgpublisherid from T_HRCS_MSGSUBSCRIBER where fsubstatus ='1')";
        return  query(querySql,resultSet -> {
            if (resultSet.next()){
              return true;
            }
            return false;
        });
    }

    private boolean isNeedUpdateNotSubStatus() {
        String querySql = "select 1 from T_HRCS_MSGPUBLISHER where fsubstatus <>'0' and fid not in (select fmsgpublisherid from T_HRCS_MSGSUBSCRIBER  where fsubstatus ='1')";
        return  query(querySql,resultSet -> {
            if (resultSet.next()){
                return true;
            }
            return false;
        });
    }

    /**
     * Every lookup here goes through HRDBUtil on the HRCS route; the handler turns the result set
     * into the returned value.
     */
    protected <R> R query(String sql, ResultSetHandler<R> resultSetHandler, Object... params) {
        return HRDBUtil.query(ProjectNameConstants.DB_ROUTE_HRCS, sql, params, resultSetHandler);
    }
}
