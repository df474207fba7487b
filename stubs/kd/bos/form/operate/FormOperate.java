// Stand-in for the platform's page operation: the entity, the page and the operation's name.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate {
    private String entityId;
    private IFormView view;
    private LocaleString operateName;

    public FormOperate() {
    }

    public FormOperate(String entityId, IFormView view, LocaleString operateName) {
        this.entityId = entityId;
        this.view = view;
        this.operateName = operateName;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }

    public LocaleString getOperateName() {
        return operateName;
    }
}
