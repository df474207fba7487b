/*
 * Declares the storage of a label task in two named indexes. One holds object IDs that are read
 * back page by page per split number, and the other holds label results saved in batches, then
 * queried with filters, order and paging, counted, and removed by name.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 标签任务的数据存储：任务的ID索引与结果索引
 */
public interface ILabelTaskStorageService {

    String getLabelIndexName();

    String getLabelIdIndexName();

    boolean saveIdList(List<Map<String, Object>> idList, String isProcess);

    boolean saveIdList(List<Map<String, Object>> idList, String isProcess, int taskSplitCount);

    List<Map<String, Object>> getProcessDataList(Integer splitNo, int pageSize);

    boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList);

    void createLabelIndex(boolean isForceRebuild);

    List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, int start, int pageSize);

    List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, String orderBy, int start,
        int pageSize);

    int getCount(List<QFilter> qFilters);

    void deleteIndex(String indexName);
}
