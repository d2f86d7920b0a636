// Stand-in for the platform: what a form is opened with.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.SessionManager;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();

    /** A show parameter from a map of its settings: the form (formId). */
    public static FormShowParameter createFormShowParameter(Map<String, Object> settings) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) settings.get("formId"));
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The page id of the form to open, given out on first use. */
    public String getPageId() {
        if (pageId == null) {
            pageId = SessionManager.newPageId();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFormName() {
        return caption;
    }

    /**
     * The stub ignores the flag, while the platform keeps it so that the opened form skips its
     * permission check.
     */
    public void setHasRight(boolean hasRight) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
