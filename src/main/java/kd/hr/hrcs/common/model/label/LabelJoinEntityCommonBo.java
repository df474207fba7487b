/*
 * Extends the shared join entity model with a string id and a main-object flag, both set through
 * setters; mainBo starts false.
 */
package kd.hr.hrcs.common.model.label;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 标签对象的实体：带存储id及是否为主业务对象
 */
public class LabelJoinEntityCommonBo extends JoinEntityCommonBo {

    private String id;

    private boolean mainBo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getMainBo() {
        return mainBo;
    }

    public void setMainBo(boolean mainBo) {
        this.mainBo = mainBo;
    }
}
