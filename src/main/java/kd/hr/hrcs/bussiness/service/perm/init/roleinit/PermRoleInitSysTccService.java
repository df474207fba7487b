/*
 * Plugs PermRoleInitSysService into a TCC distributed transaction: Try creates the roles and their
 * function permissions, confirm does nothing and returns null, and cancel disables and deletes the
 * roles recorded in the parameter's role number map.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 平台角色初始化TCC服务实现类
 */
public class PermRoleInitSysTccService extends TCCAdapterService {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitSysTccService.class);

    @Override
    public void Try(Object bo) throws Exception {
        // A failed role or permission save fails the Try, so the transaction cancels.
        if (!PermRoleInitSysService.getInstance().saveData(bo)) {
            throw new KDBizException("role init to sys failed.");
        }
    }

    @Override
    public DtxResponse confirm(Object bo, Object extraParam) throws Exception {
        return null;
    }

    @Override
    public void cancel(Object bo) throws Exception {
        PermRoleInitSysService.getInstance().deleteSysRoleInit(bo);
    }
}
