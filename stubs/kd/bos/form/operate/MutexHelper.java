// Stand-in for the platform's page lock helper: locks an object for an operation of a page (see DataMutex).
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;

public class MutexHelper {
    private MutexHelper() {
    }

    public static boolean require(IFormView view, String entityName, String pkId, String operationKey, boolean isStrict,
        StringBuilder errMsg) {
        boolean locked = DataMutex.lock(entityName + "|" + pkId + "|" + operationKey, view.getPageId());
        if (!locked) {
            errMsg.append("the object ").append(pkId).append(" of ").append(entityName).append(" is locked by another user");
        }
        return locked;
    }

    public static boolean release(IFormView view) {
        return DataMutex.release(view.getPageId());
    }
}
