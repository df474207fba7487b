// Stand-in for the platform's operation service: "delete" removes the objects from the store,
// any other operation (save, submit, audit...) saves each object to its own entity.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            if ("delete".equals(operation)) {
                Store.deleteByIds(object.getDataEntityType().getName(), Collections.singletonList(object.getPkValue()));
            } else {
                Store.save(object);
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
