// Host stand-in part: other applications' services, called by app, service and method name.
// Each call is recorded in the entity "host_servicecall". It is answered by a static method
// host.apps.<app>.<Service>.<method> when the stand-in has one (those work on the data store),
// else by a consumer row of the entity "host_consumer" ({app, service, method, returncode,
// message, handlestatus, consumemsg, error}, or {app, service, method, returnvalue} for a plain
// return value, given back as it is); with neither, the service does not exist.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class Services {
    private Services() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        record(app, service, method, args);
        Method handler = handler(app, service, method, args == null ? 0 : args.length);
        if (handler != null) {
            try {
                return handler.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        DynamicObject consumer = consumer(app, service, method);
        if (consumer == null) {
            throw new KDBizException("service not found: " + app + "/" + service + "/" + method);
        }
        if (!Values.isEmpty(consumer.get("error"))) {
            throw new KDBizException(consumer.getString("error"));
        }
        if (consumer.get("returnvalue") != null) {
            return consumer.get("returnvalue");
        }
        HRMServiceResult result = new HRMServiceResult();
        String code = Values.isEmpty(consumer.get("returncode")) ? "success" : consumer.getString("returncode");
        result.setReturnCode(code);
        result.setSuccess("success".equalsIgnoreCase(code));
        result.setMessage(consumer.getString("message"));
        if (!Values.isEmpty(consumer.get("handlestatus")) || !Values.isEmpty(consumer.get("consumemsg"))) {
            MsgCenterResult answer = new MsgCenterResult();
            answer.setHandleStatus(consumer.getString("handlestatus"));
            answer.setConsumeMsg(consumer.getString("consumemsg"));
            result.setReturnData(answer);
        }
        return result;
    }

    private static Method handler(String app, String service, String method, int argCount) {
        try {
            Class<?> type = Class.forName("host.apps." + app.toLowerCase(Locale.ROOT) + "." + service);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == argCount) {
                    return candidate;
                }
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return null;
    }

    private static DynamicObject consumer(String app, String service, String method) {
        for (DynamicObject row : Store.find("host_consumer", new QFilter[] {new QFilter("app", "=", app),
            new QFilter("service", "=", service), new QFilter("method", "=", method)}, null, 1)) {
            return row;
        }
        return null;
    }

    private static void record(String app, String service, String method, Object[] args) {
        DynamicObject call = new DynamicObject(EntityMetadataCache.getDataEntityType("host_servicecall"));
        call.set("app", app);
        call.set("service", service);
        call.set("method", method);
        call.set("args", JSON.toJSONString(Json.toPlain(args), SerializerFeature.DisableCircularReferenceDetect));
        Store.save(call);
    }
}
