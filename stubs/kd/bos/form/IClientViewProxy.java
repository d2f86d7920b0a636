// Stand-in for the platform: the view's channel to the client, for calling a method of a control there.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
