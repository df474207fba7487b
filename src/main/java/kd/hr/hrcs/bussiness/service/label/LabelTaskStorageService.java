/*
 * Stores a label task's data in the "hr" search storage under two indexes named from the policy ID
 * and task number. The ID index holds documents with id, isprocess and splitno. The result index
 * holds each computed label result with nested display fields and labels. IDs get a split group
 * derived from their value and are read back per group while unprocessed. Results can be counted
 * and paged with filters and one sort field. execute() creates both indexes through
 * createLabelIndex before saving any data.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class LabelTaskStorageService implements ILabelTaskStorageService{
    private Long policyId;
    private String taskNumber;
    private EsStorage esStorage;

    public LabelTaskStorageService(Long policyId, String taskNumber){
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        this.esStorage = EsStorageFactory.getStorage("hr");
    }

    @Override
    public String getLabelIndexName(){
        return "hrcs_label_" + this.policyId + "_" + this.taskNumber;
    }

    @Override
    public boolean saveIdList(List<Map<String,Object>> idList,String isProcess){
        // This overload derives splitno with a split count of 3.
        return saveIdList(idList,isProcess,3);
    }

    @Override
    public boolean saveIdList(List<Map<String,Object>> idList,String isProcess,int taskSplitCount){
        List<EsBatchValue> batchValue = buildBatchIdValue(idList,isProcess,taskSplitCount);
        // Every document goes to type "t_data" of the ID index, keyed by the row's id.
        this.esStorage.batchSave(getLabelIdIndexName(), "t_data", batchValue.toArray(new EsBatchValue[batchValue.size()]));
        return true;
    }

    private static List<EsBatchValue> buildBatchIdValue(List<Map<String,Object>> idList,String isProcess,int splitCount){
        List<EsBatchValue> batchValues = new ArrayList<>(idList.size());
        for(Map<String,Object> row : idList){
            List<EsPropertyValue> propertyValues = new ArrayList<>(2);
            propertyValues.add(new EsPropertyValue("id",row.get("id")));
            propertyValues.add(new EsPropertyValue("isprocess",isProcess));

            // The group is computed per row from the id value, so the same id always maps to the
            // same splitno for a given split count.
            propertyValues.add(new EsPropertyValue("splitno",getSplitNumber(row.get("id"),splitCount)));
            EsBatchValue esValue = new EsBatchValue(row.get("id"),propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }
        return batchValues;
    }

    /**
     * 根据参数，获取当前ID所属的组标识，范围为0~(splitCount-1)
     */
    private static int getSplitNumber(Object pkid, int splitCount) {
        // Integer ids use their remainder, Long ids use the remainder converted to int through its
        // string form, other types use hashCode, and null maps to 0. Math.abs keeps the result in
        // 0 to splitCount-1, e.g. Long 12345 with 4 gives 1 and Integer -7 with 3 gives -1, then
        // 1.
        if(pkid != null){
            if(pkid instanceof Integer){
                return Math.abs(((Integer) pkid) % splitCount);
            }
            else if(pkid instanceof Long){
                return Math.abs(Integer.parseInt(String.valueOf(((Long) pkid) % splitCount)));
            }
            return Math.abs(pkid.hashCode() % splitCount);
        }
        return 0;
    }

    @Override
    public List<Map<String,Object>> getProcessDataList(Integer splitNo,int pageSize){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("splitno","=",splitNo));
        qFilters.add(new QFilter("isprocess","=","0"));
        String indexName = this.getLabelIdIndexName();

        List<EsFilterField> filters = null;
        filters = new ArrayList<>(qFilters.size());
        for(QFilter qFilter : qFilters){
            // Each QFilter becomes an equality filter; its own compare operator is not used here.
            filters.add(new EsFilterField("",qFilter.getProperty(),"=",new Object[]{qFilter.getValue()}));
        }

        // 组装结果
        EsResultVo result = esStorage.query(indexName,"t_data",new String[]{"id","splitno"},filters,null,true,0,pageSize);
        return result.getResultData();
    }

    @Override
    public boolean batchSaveLabelResult(List<LabelResultInfo> labelResultList){
        List<EsBatchValue> batchValue = buildBatchResultValue(labelResultList);
        // An empty result list makes no storage call.
        if(batchValue.size() > 0){
            this.esStorage.batchSave(getLabelIndexName(), "t_data", batchValue.toArray(new EsBatchValue[batchValue.size()]));
        }
        return true;
    }

    private static List<EsBatchValue> buildBatchResultValue(List<LabelResultInfo> labelResultList){
        List<EsBatchValue> batchValues = new ArrayList<>(labelResultList.size());
        for(LabelResultInfo labelResultInfo : labelResultList){
            List<EsPropertyValue> propertyValues = new ArrayList<>(10);
            propertyValues.add(new EsPropertyValue("id",labelResultInfo.getId()));
            propertyValues.add(new EsPropertyValue("labelObjectId",labelResultInfo.getLabelObjectId()));
            propertyValues.add(new EsPropertyValue("policyId",labelResultInfo.getPolicyId()));
            propertyValues.add(new EsPropertyValue("topBizId",labelResultInfo.getTopBizId()));
            propertyValues.add(new EsPropertyValue("dimensionId",labelResultInfo.getDimensionId()));
            // The creation time is stored as a formatted string.
            propertyValues.add(new EsPropertyValue("createTime", HRDateTimeUtils.format(labelResultInfo.getCreateTime())));

            EsPropertyValue fields = new EsPropertyValue("fields",EsDataType.NESTED,null);
            List<EsPropertyValue> fieldValues = new ArrayList<>(10);
            for(String key : labelResultInfo.getDisplayFields().keySet()){
                Object value = labelResultInfo.getDisplayFields().get(key);
                // Long and Integer display values are stored as strings; other values pass through
                // unchanged.
                if(value instanceof Long || value instanceof Integer){
                    value = String.valueOf(value);
                }
                fieldValues.add(new EsPropertyValue(key,value));
            }
            // The nested "fields" entry gets a row only when there is at least one display field,
            // while "labels" is always added, even with no label entries.
            if(fieldValues.size() > 0){
                fields.nests.add(fieldValues);
            }
            propertyValues.add(fields);

            EsPropertyValue labels = new EsPropertyValue("labels",EsDataType.NESTED,null);
            for(LabelResultEntry label : labelResultInfo.getLabelResult()){
                List<EsPropertyValue> labelValues = new ArrayList<>(10);
                labelValues.add(new EsPropertyValue("labelId",label.getLabelId()));
                labelValues.add(new EsPropertyValue("labelValueId",label.getLabelValueId()));
                labelValues.add(new EsPropertyValue("labelValueName",label.getLabelValueName()));
                labelValues.add(new EsPropertyValue("labelBizValue",label.getLabelBizValue()));
                labels.nests.add(labelValues);
            }
            propertyValues.add(labels);

            EsBatchValue esValue = new EsBatchValue(labelResultInfo.getId(),propertyValues.toArray(new EsPropertyValue[0]));
            batchValues.add(esValue);
        }
        return batchValues;
    }

    @Override
    public void createLabelIndex(boolean isForceRebuild){
        String indexName = getLabelIndexName();
        String indexIdName = getLabelIdIndexName();
        if(isForceRebuild && esStorage.isIndexExist(indexName)){
            esStorage.deleteIndex(indexName);
        }
        // On a forced rebuild any existing index of the same name is dropped first, so a rerun of
        // one task number starts with empty result and ID indexes.
        if(!esStorage.isIndexExist(indexName)){
            esStorage.createIndex("hr", indexName, null);
        }

        // The ID index follows the same rule. Without a forced rebuild, an existing index is kept
        // and only a missing one is created.
        if(isForceRebuild && esStorage.isIndexExist(indexIdName)){
            esStorage.deleteIndex(indexIdName);
        }
        if(!esStorage.isIndexExist(indexIdName)){
            esStorage.createIndex("hr", indexIdName, null);
        }
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, int start, int pageSize) {
        return getResultList(selectFields, qFilters, null, start, pageSize);
    }

    @Override
    public String getLabelIdIndexName() {
        return "hrcs_label_id_" + this.policyId + "_" + this.taskNumber;
    }

    @Override
    public int getCount(List<QFilter> qFilters){
        String indexName = getLabelIndexName();

        List<EsFilterField> filters = null;
        // Unlike getProcessDataList, each filter keeps its QFilter compare operator; null qFilters
        // pass a null filter list.
        if(qFilters != null){
            filters = new ArrayList<>(qFilters.size());
            for(QFilter qFilter : qFilters){
                filters.add(new EsFilterField("",qFilter.getProperty(),qFilter.getCP(),new Object[]{qFilter.getValue()}));
            }
        }

        // 总数据量
        int totalCount = esStorage.getCount(indexName, "t_data",filters);
        return totalCount;
    }

    @Override
    public void deleteIndex(String indexName){
        // Deleting an index that does not exist does nothing.
        if(esStorage.isIndexExist(indexName)){
            esStorage.deleteIndex(indexName);
        }
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, String orderBy,int start, int pageSize){
        String indexName = getLabelIndexName();

        List<EsFilterField> filters = null;
        if(qFilters != null){
            filters = new ArrayList<>(qFilters.size());
            for(QFilter qFilter : qFilters){
                filters.add(new EsFilterField("",qFilter.getProperty(),qFilter.getCP(),new Object[]{qFilter.getValue()}));
            }
        }

        SortField sortField = null;
        // Only the first two space-separated tokens are read. "createTime desc" sorts descending
        // and "createTime" sorts ascending. Any second token other than ASC, ignoring case, means
        // descending. Three or more tokens leave the direction unset.
        if(!HRStringUtils.isEmpty(orderBy)){
            // 默认排序字段不多，不考虑多排序字段的情况
            String[] orderByArrSub = orderBy.split(" ");
            String fieldName = orderByArrSub[0];
            sortField = new SortField(fieldName);
            if(orderByArrSub.length == 2){
                if("ASC".equalsIgnoreCase(orderByArrSub[1])){
                    sortField.setAsc(true);
                }
                else{
                    sortField.setAsc(false);
                }
            }
            else if(orderByArrSub.length == 1){
                sortField.setAsc(true);
            }
        }

        // 组装结果
        EsResultVo result = esStorage.query(indexName,"t_data",selectFields,filters,new SortField[]{sortField},true,start,pageSize);
        return result.getResultData();
    }

}
