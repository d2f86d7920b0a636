// Stand-in for the platform: a view (an open page) as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    IFormView getView(String pageId);

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();

    void showLoading(LocaleString text);

    void hideLoading();

    void addClientCallBack(String name, int milliseconds);
}
