// Stand-in for the platform's imported spreadsheet row: the row's values (with its sheet key).
package kd.bos.form.plugin.impt;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData implements Serializable {
    private static final long serialVersionUID = 1L;
    private JSONObject data;

    public ImportBillData() {
        this(new JSONObject());
    }

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
