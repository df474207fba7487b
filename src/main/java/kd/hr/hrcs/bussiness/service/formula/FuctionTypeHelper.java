/*
 * Migrates stored function types so that each one gets either the general scope or a custom scope
 * that lists the apps reached through its business fields. The no-argument dealHistoryData finds
 * the enabled IDs that have no scope type yet. It then loads two lookup maps from FormulaDBHelper,
 * function type to business fields and business field to apps, and passes them to the overload,
 * which writes each function type in its own transaction. All reads and writes go through one
 * helper bound to the hrcs_functiontype entity.
 */
package kd.hr.hrcs.bussiness.service.formula;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.function.DynCollHandler;
import kd.hr.hbp.common.util.HRListUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hrcs.bussiness.formula.FormulaDBHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class FuctionTypeHelper {
    private static final Log logger = LogFactory.getLog(FuctionTypeHelper.class);

    /**
     * Shared by every method here and returned by getDBService, so all work targets the same
     * entity.
     */
    private static final HRBaseServiceHelper hrcsFunctiontypeDBHelper = HRBaseServiceHelper.create("hrcs_functiontype");

    public static void dealHistoryData() {
        // 查询需要处理的函数分类ID列表
        List<Long> needInitFunctionTypeIds = queryNeedInitFunctionTypeIds();
        // No enabled function type lacks a scope type, so there is nothing to migrate.
        if (CollectionUtils.isEmpty(needInitFunctionTypeIds)) {
            logger.warn("需要处理的函数分类为空，退出方法");
            return;
        }
        // 查询函数分类公式表 映射 业务领域
        Map<String, Set<String>> functiontypeMapBusinessfieldMap = FormulaDBHelper.queryFunctiontypeMapBusinessfield();
        // With no business field mappings at all, every pending ID is saved as general in a single
        // batch update.
        if (MapUtils.isEmpty(functiontypeMapBusinessfieldMap)) {
            // 业务领域为空，将所有的函数分类的适用范围类型置为 通用
            SaveServiceHelper.update(needInitFunctionTypeIds.stream().map(item -> {
                        // Each object starts empty and is given only the id and the general scope
                        // type.
                        DynamicObject dynamicObject = hrcsFunctiontypeDBHelper.generateEmptyDynamicObject();
                        dynamicObject.set("id", item);
                        dynamicObject.set("rgfscopetype", ScopeTypeEnum.GENERAL.getValue());
                        return dynamicObject;
                    }).distinct()
                    .toArray(DynamicObject[]::new));
            return;
        }
        // 查询业务领域对应的应用信息
        Map<String, Set<String>> businessFieldMapAppMap = FormulaDBHelper.queryBusinessFieldMapApp();
        // Without the app lookup no custom scope can be built, so nothing is written.
        if (MapUtils.isEmpty(businessFieldMapAppMap)) {
            logger.warn("函数分类查询业务领域对应的应用信息为空，退出方法");
            return;
        }
        // 处理历史数据
        dealHistoryData(functiontypeMapBusinessfieldMap, businessFieldMapAppMap);
    }

    public static void dealHistoryData(Map<String, Set<String>> functiontypeMapBusinessfieldMap, Map<String, Set<String>> businessFieldMapAppMap) {
        // Both maps are needed; when either is null or empty, no record is touched.
        if (MapUtils.isEmpty(functiontypeMapBusinessfieldMap) || MapUtils.isEmpty(businessFieldMapAppMap)) {
            logger.warn("函数分类查询业务领域对应的应用信息为空或者函数分类查询业务领域对应的应用信息为空，退出方法");
            return;
        }
        // Read once before the loop; function types already marked general get no app rows and no
        // custom scope.
        List<Long> hrComFunctionTypeIds = queryHRComFunctionTypeIds();
        // 待处理的函数分类ID列表有效，遍历处理
        functiontypeMapBusinessfieldMap.forEach((pkId, value) -> {
            // Each function type gets a new transaction, so a failure rolls back only that type
            // while the others still commit.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 一个函数类型中可能有多个业务领域数据，需要汇总成集合
                    Set<String> appIds = new HashSet<>(8);
                    // 遍历业务领域ID列表，如果有对应应用就进行处理
                    value.forEach(businessFieldId -> {
                        // 业务领域关联应用，直接拿到对应应用
                        Set<String> subAppIds = businessFieldMapAppMap.get(businessFieldId);
                        // Business fields with no mapped apps add nothing. For example, fields {A,
                        // B} with A → {app1} and B → {app1, app2} give appIds {app1, app2},
                        // because the set drops the duplicate.
                        Optional.ofNullable(subAppIds).ifPresent(apps -> appIds.addAll(subAppIds));
                    });
                    // 处理完成，如果适用范围需要处理的话，直接update，否则记录日志，结束此次循环
                    if (CollectionUtils.isEmpty(appIds)) {
                        logger.warn("函数分类【{}】对应的应用信息为空，中断此次循环，继续处理下个函数分类", pkId);
                        // Returning from the lambda skips only this function type, and the forEach
                        // moves on to the next one.
                        return;
                    }
                    // 更新函数类型信息
                    DynCollHandler<Map<String, List<Map<String, Object>>>> dynCollHandler = () -> {
                        Map<String, List<Map<String, Object>>> params = HRMapUtils.newHashMap(3);
                        // 构造主档字段参数
                        List<Map<String, Object>> mainEntityParams = HRListUtils.newArrayList(1);
                        // For general function types this map stays empty, so no scope type value
                        // is passed for the main record.
                        Map<String, Object> mainEntityObj = Maps.newHashMapWithExpectedSize(1);
                        mainEntityParams.add(mainEntityObj);
                        params.put("MAIN_ENTITY_PARAMS", mainEntityParams);
                        // 非通用函数分类才构造适用范围分录并置为自定义
                        if (!hrComFunctionTypeIds.contains(Long.parseLong(pkId))) {
                            // 构造适用范围分录参数
                            List<Map<String, Object>> appscopeParamList = HRListUtils.newArrayList(appIds.size());
                            // One appscope row per app; the example above yields two rows, app1
                            // and app2.
                            appIds.forEach(appId -> {
                                Map<String, Object> dealObj = Maps.newHashMapWithExpectedSize(1);
                                dealObj.put("fbasedataid_id", appId);
                                appscopeParamList.add(dealObj);
                            });
                            params.put("appscope", appscopeParamList);
                            // 设置主档的适用范围类型为 自定义
                            mainEntityObj.put("rgfscopetype", ScopeTypeEnum.CUSTOMIZE.getValue());
                        }
                        return params;
                    };
                    // Applies the built params to the record keyed by pkId, passing the appscope
                    // and businessfield names along with them.
                    hrcsFunctiontypeDBHelper.updateMultDynObjColl(pkId, dynCollHandler, new String[]{"appscope", "businessfield"});
                    logger.warn("函数分类【{}】处理成功", pkId);
                } catch (Exception e) {
                    // The exception is logged rather than rethrown, so the remaining function
                    // types are still processed.
                    txHandle.markRollback();
                    logger.warn("函数分类【{}】处理失败，errMsg:{}", pkId, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 查询已启用且适用范围类型为通用的函数分类ID列表
     */
    public static List<Long> queryHRComFunctionTypeIds() {
        // The id column is returned as Long, which lets the loop compare it with
        // Long.parseLong(pkId).
        return hrcsFunctiontypeDBHelper.queryTranPropList("id", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("rgfscopetype", "=", ScopeTypeEnum.GENERAL.getValue())
        }, "id", Long.class);
    }

    /**
     * 查询已启用且适用范围类型既非自定义也非通用的函数分类ID列表
     */
    public static List<Long> queryNeedInitFunctionTypeIds() {
        return hrcsFunctiontypeDBHelper.queryTranPropList("id", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("rgfscopetype", "not in", ImmutableSet.of(
                        ScopeTypeEnum.CUSTOMIZE.getValue(),
                        ScopeTypeEnum.GENERAL.getValue()
                ))
        }, "id", Long.class);
    }

    public static HRBaseServiceHelper getDBService() {
        return hrcsFunctiontypeDBHelper;
    }
}
