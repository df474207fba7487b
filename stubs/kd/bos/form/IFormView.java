// Stand-in for the platform's form page (see host.FormPage).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    /** Another open page, by its page id (null when no such page is open). */
    IFormView getView(String pageId);

    void showFieldTip(FieldTip fieldTip);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showLoading(kd.bos.dataentity.entity.LocaleString message);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void showSuccessNotification(String message, Integer duration);

    void sendFormAction(IFormView view);
}
