// Stand-in for the HR base platform's e-contract file view model (preview and download links).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.Map;

public class ContractView implements Serializable {
    private static final long serialVersionUID = 1L;

    private String viewUrl;
    private String downloadUrl;

    /** The view of a reply map with "viewUrl" and "downloadUrl"; null for null. */
    public static ContractView mapToContractView(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        ContractView view = new ContractView();
        view.setViewUrl(map.get("viewUrl") == null ? null : String.valueOf(map.get("viewUrl")));
        view.setDownloadUrl(map.get("downloadUrl") == null ? null : String.valueOf(map.get("downloadUrl")));
        return view;
    }

    public String getViewUrl() { return viewUrl; }
    public void setViewUrl(String viewUrl) { this.viewUrl = viewUrl; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
}
