/*
 * Runs role initialization for one hrcs_perminitrecord row as a single TCC transaction. initRole
 * loads the record, requires at least one base entry, and assigns a new perm_role id to each role
 * number. It then tries two participants with the same parameter object. If either throws, the
 * session is rolled back and the call returns false. Otherwise it commits and returns true.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 * @description <p>角色基本信息初始化<p/>
 *
 */
public class PermRoleInitService {
    /*日志*/
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitService.class);
    private static final HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");
    /**
     * This field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile PermRoleInitService service = null;

    public static PermRoleInitService getInstance() {
        if (service == null) {
            synchronized (PermRoleInitService.class) {
                if (service == null) {
                    service = new PermRoleInitService();
                }
            }
        }
        return service;
    }

    /**
     * @description <p>按初始化记录中的角色明细执行角色初始化<p/>
     *
     * @param recordId 初始化记录id
     * @return 初始化是否成功
     */
    public boolean initRole(Long recordId) {
        DynamicObject dynamicObject = PERM_INIT_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
        if(dynamicObject == null)
            return false;
        RoleInitTccParamBO roleInitTccParamBO = new RoleInitTccParamBO();
        roleInitTccParamBO.setDynamicObject(dynamicObject);
        // With no base entries there are no roles to create, so the call fails before any ids are
        // generated or a transaction is opened.
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection == null || collection.size() == 0) {
            return false;
        }
        // 1.按角色编码生成对应的角色id
        this.initRoleIds(roleInitTccParamBO, collection);
        // 2.分布式事务处理，保证有一个失败整体回滚
        TCCSession session = DtxFactory.createTCC("hrcs_permroleinit");
        try {
            session.Try("hrmp","hrcs", "PermRoleInitSysTccService", roleInitTccParamBO, "initToSys");
            session.Try("hrmp","hrcs", "PermRoleInitHmpTccService", roleInitTccParamBO, "initToHmp");
        } catch (Exception ex) {
            // Any exception from either Try rolls the whole session back, so a failure in the
            // second participant also undoes the first.
            session.rollback();
            LOGGER.error("role init error.", ex);
            return false;
        }
        session.commit();
        LOGGER.info("role init end,recordId:{}",recordId);
        return true;
    }

    /**
     * Generates one perm_role string id per base entry and pairs them by position. For example,
     * entries R1 and R2 get ids[0] and ids[1]. If a role number appears twice, the later entry's
     * id overwrites the earlier one in the map.
     */
    private void initRoleIds(RoleInitTccParamBO roleInitTccParamBO, DynamicObjectCollection collection) {
        int size = collection.size();
        String[] entryIds = ORM.create().genStringIds("perm_role", size);
        Map<String,String> roleIdMap = Maps.newHashMapWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = (DynamicObject)collection.get(i);
            roleIdMap.put(dynamicObject.getString("rbase_number"), entryIds[i]);
        }
        roleInitTccParamBO.setRoleNumberKeyMap(roleIdMap);
    }

}
