// Stand-in for the platform: which plug-in of the opener hears that a shown form closed.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
