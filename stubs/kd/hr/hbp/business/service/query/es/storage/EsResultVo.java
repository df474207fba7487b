// Stand-in for the HR base platform's index query answer: the page of documents and the total.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.List;
import java.util.Map;

public class EsResultVo {
    private final List<Map<String, Object>> resultData;
    private final int total;

    public EsResultVo(List<Map<String, Object>> resultData, int total) {
        this.resultData = resultData;
        this.total = total;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public int getTotal() {
        return total;
    }
}
