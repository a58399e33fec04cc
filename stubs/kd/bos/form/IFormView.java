/* Stand-in for the host platform: an open form (page) as plugins see it. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    /** The open view with the page id (null when none). */
    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    /** Sends the other view's pending client actions (the stand-in has none to send). */
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showErrMessage(String errorCode, String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void openUrl(String url);

    void download(String url);
}
