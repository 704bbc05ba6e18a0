// Stand-in for the host platform's form view: the controls, model, page cache and messages of one open form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);

    void showFieldTips(List<FieldTip> fieldTips);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer time);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showErrMessage(String message, String detail);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);
}
