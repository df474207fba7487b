/*
 * Builds or updates the authorization sets for enabled project teams, comparing them against the
 * sets that already exist for the business types of the project organization type. initStrategy
 * loads the enabled teams. If there are more than 10000, the work moves to a one-off pool thread
 * with its own transaction, and a "doing" flag sits in the page cache while that thread runs.
 * beginInitStrategy splits the teams into three groups: teams with differences, whose sets are
 * modified; teams with no set yet, which get new ones; and complete teams, which are left alone.
 * Subclasses supply the entity number and the business object id.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @class: InitProjStrategyServiceImpl
 * @descript: 项目管理授权集 处理类
 */
public abstract class InitProjStrategyServiceImpl implements InitStrategyService {

    private static final Log LOG = LogFactory.getLog(InitProjStrategyServiceImpl.class);

     /**
      * Shared with the page that triggers the run; while a background run is active it holds
      * "doing" under the entity number, so the cache must be set before initStrategy is called.
      */
     protected IPageCache pageCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public void initStrategy() {
        //查询启用项目团队行政组织
        List<Long> enableProjectTeam = InitStrategyServiceHelper.getEnableProjectTeam();
        LOG.info("begin to init strategy, enabled projectTeam size :{}", enableProjectTeam.size());
        //大于1万，走新线程处理
        if (enableProjectTeam.size() > 10000) {
            String oldTraceId = RequestContext.get().getTraceId();
            // The task name carries the caller's trace id so the background run can be matched to
            // the request that started it in the logs.
            ThreadPools.executeOnce("handleStrategy_" + oldTraceId, () -> {
                // The pool thread gets its own new transaction. Any exception marks it for
                // rollback, and the finally block closes it and clears the "doing" flag, so a
                // failed run does not leave the page looking busy.
                TXHandle txHandle = TX.requiresNew();
                try {
                    getPageCache().put(getEntityNumber(), "doing");
                    beginInitStrategy(enableProjectTeam);
                } catch (Exception ex) {
                    LOG.error(String.format(Locale.ROOT, "oldTraceId:%s, processStrategyInNewThread Exception: ", oldTraceId), ex);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                    getPageCache().remove(getEntityNumber());
                    LOG.info("remove INIT_EMP_CACHE_KEY_FLAG flag, oldTraceId:{} .", oldTraceId);
                }
            });
            // The caller returns at once and does not wait for the background run to finish.
            return;
        }
        beginInitStrategy(enableProjectTeam);
    }

    private void beginInitStrategy(List<Long> enableProjectTeam) {
        LOG.info("beginInitStrategy, enabled projectTeam size :{}", enableProjectTeam.size());
        Map<Long, DynamicObject> existStrategy = getExistStrategy();
        // 获取所有业务对象为“项目”的业务类型
        DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
        Long businessObjectId = getBusinessObjectId();
        // Keeps only the project-type business types whose business object matches this subclass;
        // for example, types 11 and 12 under object 5 and type 13 under object 6 give {11, 12}
        // when getBusinessObjectId returns 5.
        Set<Long> existTypesReals = Arrays.stream(allBusinessTypeReals)
                .filter(businessType -> businessObjectId == businessType.getLong("bussinessobject.id"))
                .map(businessType -> businessType.getLong("id"))
                .collect(Collectors.toSet());
        // 组织与现有策略存在差异，left是现有策略是完整的数据id，right是存在差异
        Pair<Set<Long>, Map<Long, Set<Long>>> STRPair = InitStrategyServiceHelper.compareStrategy(existStrategy, existTypesReals);
        // Teams whose existing set already covers every business type in existTypesReals; they
        // receive no changes below.
        Set<Long> intactIds = STRPair.getLeft();
        Set<Long> modifyIds = STRPair.getRight().keySet();
        //1.修改存在差异的授权集数据
        ProjStrategyServiceHelper.addStrategyByProjectTeam(enableProjectTeam.stream().filter(modifyIds::contains).collect(Collectors.toList()),
                getEntityNumber(), false);
        //2.既无差异也不完整（未存在授权集）的数据，新增
        ProjStrategyServiceHelper.addStrategyByProjectTeam(enableProjectTeam.stream().filter(id -> !modifyIds.contains(id) &&
                !intactIds.contains(id)).collect(Collectors.toList()), getEntityNumber(), true);
    }

    protected Map<Long, DynamicObject> getExistStrategy() {
        return InitStrategyServiceHelper.getExistsStrategy(getEntityNumber());
    }


}
