// Stand-in for the platform: calls a service of another module by name. The replacement of a
// service is the class standin.services.<serviceName>; the method is found by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object[] args = params == null ? new Object[]{null} : params;
        try {
            Class<?> service = Class.forName("standin.services." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName, e);
        }
    }
}
