/*
 * Acts as the TCC participant for role initialization on the HR side. Try saves the shared
 * parameter object through the PermRoleInitHrService singleton, cancel passes the same object to
 * deleteData to undo it, and confirm does no extra work.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description <p>角色初始化tcc:
 *              Try阶段保存HR侧数据，cancel阶段删除已保存的数据
 *              </>
 */
public class PermRoleInitHmpTccService extends TCCAdapterService {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitHmpTccService.class);

    @Override
    public void Try(Object paramBO) throws Exception {
        PermRoleInitHrService.getInstance().saveData(paramBO);
    }

    @Override
    public DtxResponse confirm(Object paramBO, Object confirmParam) throws Exception {
        return null;
    }

    @Override
    public void cancel(Object paramBO) throws Exception {
        PermRoleInitHrService.getInstance().deleteData(paramBO);
    }
}
