/*
 * Creates or updates a message publisher record from a loosely typed map. saveMsgPublisher
 * validates required keys and value types of the map and of each entry in its apiEntryEntity list,
 * and checks that apiNumber and apiName are not repeated across entries. It then finds any
 * existing record by msgpubno and decides between create and modify. setPublishDyValue copies the
 * map onto the entity, fills defaults and fixed status values, and rebuilds the API entry rows,
 * with getMultiBaseDataCollection turning an id array or collection into multi-select basedata
 * rows; the record is then saved and its msgpubno returned.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hrcs.bussiness.util.MsgUtils;

public class PublisherConsumerServiceHelper {

    private static final Log logger = LogFactory.getLog(MsgCenterServiceHelper.class);
    private static final String HRCS_MSGPUBLISHER = "hrcs_msgpublisher";
    /**
     * Expected Java type per incoming map key; the same table checks the publisher map and each
     * API entry map, so it holds keys of both levels.
     */
    private static final Map<String, Class> CLASS_CHECK_MAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * API_FIELD_* constants are the camelCase keys callers put in the input maps; the FIELD_*
     * constants below are the entity property names those values are copied to.
     */
    private static final String API_FIELD_ID = "id";
    private static final String API_FIELD_NAME = "name";
    private static final String API_FIELD_ACTION_CLOUD = "actionCloud";
    private static final String API_FIELD_ACTION_APP = "actionApp";
    private static final String API_FIELD_PUBLISH_BD = "publishBd";
    private static final String API_FIELD_ACTION_TYPE = "actionType";
    private static final String API_FIELD_ACTION = "action";
    private static final String API_FIELD_MSG_TAG = "msgTag";
    private static final String API_FIELD_MSG_PRO_BO = "msgProBo";
    private static final String API_FIELD_PUB_ER = "pubEr";
    private static final String API_FIELD_PUB_STATUS = "pubStatus";
    private static final String API_FIELD_PUBLISH_DATE = "publishDate";
    private static final String API_FIELD_SUB_BUS_FIELD = "subBusField";
    private static final String API_FIELD_IS_SUBSCRIBE = "isSubscribe";
    private static final String API_FIELD_DESCRIPTION = "description";
    private static final String API_FIELD_API_ENTRY_ENTITY = "apiEntryEntity";
    private static final String API_FIELD_API_TYPE = "apiType";
    private static final String API_FIELD_API_SOURCE = "apiSource";
    private static final String API_FIELD_API_NUMBER = "apiNumber";
    private static final String API_FIELD_API_NAME = "apiName";
    private static final String API_FIELD_API_SERVICE = "apiService";
    private static final String API_FIELD_API_METHOD = "apiMethod";
    private static final String API_FIELD_API_DESCRIPTION = "apiDescription";
    private static final String API_FIELD_PARAMS = "params";
    private static final String API_FIELD_API_ENABLE = "apiEnable";
    private static final String API_FIELD_API_PUB_STATUS = "apiPubStatus";
    private static final String API_FIELD_API_API_PUB_CLOUD = "apiPubCloud";
    private static final String API_FIELD_API_API_PUB_APP = "apiPubApp";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_ACTION_CLOUD = "actioncloud";
    private static final String FIELD_ACTION_APP = "actionapp";
    private static final String FIELD_PUBLISH_BD = "publishbd";
    private static final String FIELD_ACTION_TYPE = "actiontype";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_MSG_TAG = "msgtag";
    private static final String FIELD_MSG_PRO_BO = "msgprobo";
    private static final String FIELD_PUB_ER = "puber";
    private static final String FIELD_PUB_STATUS = "pubstatus";
    private static final String FIELD_PUBLISH_DATE = "publishdate";
    private static final String FIELD_SUB_BUS_FIELD = "subbusfield";
    private static final String FIELD_IS_SUBSCRIBE = "issubscribe";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_ENABLE = "enable";
    private static final String FIELD_IS_SYS_PRE_SET = "issyspreset";
    private static final String FIELD_SUB_STATUS = "substatus";
    private static final String FIELD_MSG_PUB_NO = "msgpubno";
    private static final String FIELD_API_ENTRY_ENTITY = "apientryentity";
    private static final String FIELD_API_TYPE = "apitype";
    private static final String FIELD_API_SOURCE = "apisource";
    private static final String FIELD_API_NUMBER = "apinumber";
    private static final String FIELD_API_NAME = "apiname";
    private static final String FIELD_API_SERVICE = "apiservice";
    private static final String FIELD_API_METHOD = "apimethod";
    private static final String FIELD_API_DESCRIPTION = "apidescription";
    private static final String FIELD_PARAMS = "params";
    private static final String FIELD_API_ENABLE = "apienable";
    private static final String FIELD_API_PUB_STATUS = "apipubstatus";
    private static final String FIELD_API_API_PUB_CLOUD = "apipubcloud";
    private static final String FIELD_API_API_PUB_APP = "apipubapp";
    private static final String FIELD_API_IS_SYS_SET = "issysset";

    static {
        CLASS_CHECK_MAP.put( API_FIELD_ID, Long.class );
        CLASS_CHECK_MAP.put( API_FIELD_NAME, String.class );
        CLASS_CHECK_MAP.put( API_FIELD_ACTION_CLOUD, String.class );
        CLASS_CHECK_MAP.put( API_FIELD_ACTION_APP, String.class );
        CLASS_CHECK_MAP.put( API_FIELD_PUBLISH_BD, Long.class );
        CLASS_CHECK_MAP.put(API_FIELD_ACTION_TYPE, Long.class );
        CLASS_CHECK_MAP.put(API_FIELD_ACTION, Long.class );
        CLASS_CHECK_MAP.put(API_FIELD_MSG_TAG, String.class );
        CLASS_CHECK_MAP.put(API_FIELD_MSG_PRO_BO, Long.class );
        CLASS_CHECK_MAP.put(API_FIELD_PUB_ER, Long.class );
        CLASS_CHECK_MAP.put(API_FIELD_PUB_STATUS, String.class );
        CLASS_CHECK_MAP.put( API_FIELD_PUBLISH_DATE, Date.class );
        CLASS_CHECK_MAP.put(API_FIELD_SUB_BUS_FIELD, Long[].class );
        CLASS_CHECK_MAP.put(API_FIELD_IS_SUBSCRIBE, String.class );
        CLASS_CHECK_MAP.put(API_FIELD_DESCRIPTION, String.class );
        CLASS_CHECK_MAP.put(API_FIELD_API_ENTRY_ENTITY, List.class );
        CLASS_CHECK_MAP.put(API_FIELD_API_TYPE, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_SOURCE, Long.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_NUMBER, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_NAME, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_SERVICE, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_METHOD, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_DESCRIPTION, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_PARAMS, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_ENABLE, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_PUB_STATUS, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_API_PUB_CLOUD, String.class);
        CLASS_CHECK_MAP.put(API_FIELD_API_API_PUB_APP, String.class);
    }

    /**
     * isModify selects the mode: true requires an existing record with the given msgpubno and
     * overwrites it, false requires that none exists and creates one. Returns the msgpubno of the
     * saved object, which for a new record is its generated number.
     */
    public static String saveMsgPublisher(Map<String, Object> publisherMap, boolean isModify) {
        logger.info("saveMsgPublisher_start_publisherMap={}", publisherMap.toString());
        //校验入参 非空及类型校验
        MsgUtils.validateIsNull(publisherMap,
                API_FIELD_NAME,API_FIELD_ACTION_CLOUD,API_FIELD_ACTION_APP,
                API_FIELD_PUBLISH_BD,API_FIELD_ACTION_TYPE,API_FIELD_ACTION,
                API_FIELD_DESCRIPTION, API_FIELD_API_ENTRY_ENTITY);
        //参数校验
        MsgUtils.validateValueType(CLASS_CHECK_MAP,publisherMap);

        DynamicObject dy = null;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(HRCS_MSGPUBLISHER);
        // The lookup reads the lowercase key "msgpubno" from the map, not a camelCase API key;
        // when it is missing or null no query runs and dy stays null, so modify calls without it
        // always throw and create calls pass this check.
        if(!Objects.isNull(publisherMap.get(FIELD_MSG_PUB_NO))){
            QFilter filter = new QFilter(FIELD_MSG_PUB_NO, "=",publisherMap.get(FIELD_MSG_PUB_NO));
            dy = helper.queryOne(new QFilter[]{filter});
        }
        if(isModify && null == dy){//调用修改接口 但查询不到 则抛出异常
            logger.error("saveMsgPublisher_query_modify_msgpubno_is_null;msgpubno={}", publisherMap.get(FIELD_MSG_PUB_NO));
            throw new KDBizException(ResManager.loadKDString("根据msgpubno查询发布中心结果为空",
                    "PublisherConsumerServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
        }
        if(!isModify && null != dy){//调用创建接口 但查询到数据 则抛出异常
            logger.error("saveMsgPublisher_query_create_msgpubno_isExsit;msgpubno={}", publisherMap.get(FIELD_MSG_PUB_NO));
            throw new KDBizException(ResManager.loadKDString("根据msgpubno查询发布中心结果已存在",
                    "PublisherConsumerServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
        }
        // With the two checks above, four cases are covered: modify with a match updates that
        // record, create without one starts from an empty object, and the other two throw before
        // anything is built.
        if(!isModify && null == dy){//调用创建接口 但没查询到数据 则创建空Dy
            dy = helper.generateEmptyDynamicObject();
        }
        // Entry contents are checked only after the existence check, so a mismatched create or
        // modify fails first; each list element is cast to a map.
        List<Map<String, Object>> apiEntryList = (List<Map<String, Object>>) publisherMap.get(API_FIELD_API_ENTRY_ENTITY);
        for (Map<String, Object> apiEntry : apiEntryList) {
            //api接口非空校验
            MsgUtils.validateIsNull(apiEntry, API_FIELD_API_TYPE,
                    API_FIELD_API_NUMBER,API_FIELD_API_NAME,API_FIELD_PARAMS);
            //api校验
            MsgUtils.validateValueType(CLASS_CHECK_MAP,apiEntry);
        }
        //apiNumber和apiName的不重复校验
        MsgUtils.validateValueDuplicate(apiEntryList, API_FIELD_API_NUMBER,API_FIELD_API_NAME);

        //为dy设置值
        DynamicObject finalDy = setPublishDyValue(publisherMap,dy,apiEntryList);
        // saveOne returns the persisted object, from which msgpubno, copied from number while
        // building, is read back.
        return ((DynamicObject)helper.saveOne(finalDy)).getString(FIELD_MSG_PUB_NO);
    }

    /**
     * Mutates dy in place and returns it. Each scalar field is overwritten from the map, so on
     * modify a key left out of the map sets that field to null instead of keeping the stored
     * value, except for fields given defaults below.
     */
    private static DynamicObject setPublishDyValue(Map<String, Object> publisherMap, DynamicObject dy,List<Map<String, Object>> apiEntryList) {
        dy.set(FIELD_NAME, publisherMap.get(API_FIELD_NAME));
        // An existing number is kept, so a modified record keeps its number and msgpubno; only a
        // fresh object gets a generated one.
        dy.set(FIELD_NUMBER, Objects.isNull(dy.get(FIELD_NUMBER)) ?
                MsgUtils.generateNumber(HRCS_MSGPUBLISHER) : dy.get(FIELD_NUMBER));
        dy.set(FIELD_ACTION_CLOUD, publisherMap.get(API_FIELD_ACTION_CLOUD));
        dy.set(FIELD_ACTION_APP, publisherMap.get(API_FIELD_ACTION_APP));
        dy.set(FIELD_PUBLISH_BD, publisherMap.get(API_FIELD_PUBLISH_BD));
        dy.set(FIELD_ACTION_TYPE, publisherMap.get(API_FIELD_ACTION_TYPE));
        dy.set(FIELD_ACTION, publisherMap.get(API_FIELD_ACTION));
        dy.set(FIELD_MSG_TAG, publisherMap.get(API_FIELD_MSG_TAG));
        dy.set(FIELD_MSG_PRO_BO, publisherMap.get(API_FIELD_MSG_PRO_BO));
        dy.set(FIELD_PUB_ER, publisherMap.get(API_FIELD_PUB_ER));
        // getOrDefault falls back only when the key is absent; a key mapped to null still writes
        // null.
        dy.set(FIELD_PUB_STATUS, publisherMap.getOrDefault(API_FIELD_PUB_STATUS,"N"));
        //已发布时记录发布时间
        if("P".equals(publisherMap.get(API_FIELD_PUB_STATUS))){
            if(Objects.isNull(publisherMap.get(API_FIELD_PUBLISH_DATE))){
                dy.set(FIELD_PUBLISH_DATE,new Date());
            }else{
                dy.set(FIELD_PUBLISH_DATE, publisherMap.get(API_FIELD_PUBLISH_DATE));
            }
        }
        //多选基础资料需要提前处理
        getMultiBaseDataCollection(dy, FIELD_SUB_BUS_FIELD,publisherMap.get(API_FIELD_SUB_BUS_FIELD)).ifPresent(col -> dy.set(FIELD_SUB_BUS_FIELD,col));
        dy.set(FIELD_IS_SUBSCRIBE, publisherMap.getOrDefault(API_FIELD_IS_SUBSCRIBE,"2"));
        dy.set(FIELD_DESCRIPTION, publisherMap.getOrDefault(API_FIELD_DESCRIPTION," "));
        // msgpubno mirrors number, which is how the record is found again on a later modify call.
        dy.set(FIELD_MSG_PUB_NO, dy.get(FIELD_NUMBER));
        // These four values are reset on every save, including modify, whatever the stored record
        // held.
        dy.set(FIELD_SUB_STATUS, "0");
        dy.set(FIELD_STATUS, "C");
        dy.set(FIELD_ENABLE, "1");
        dy.set(FIELD_IS_SYS_PRE_SET,"0");
        //设置审计字段
        HRBaseUtils.setSysField(dy);

        //往行setValue
        DynamicObjectCollection apiEntryCollection = dy.getDynamicObjectCollection(FIELD_API_ENTRY_ENTITY);
        // Clearing first means a modify replaces all existing API rows with the submitted list
        // rather than merging them.
        apiEntryCollection.clear();
        MainEntityType mainType = (MainEntityType)dy.getDataEntityType();
        // Rows are created from the entry entity's own type, found in the main entity's entity
        // map, so they match the collection they are added to.
        EntityType type = (EntityType)mainType.getAllEntities().get(FIELD_API_ENTRY_ENTITY);
        for (Map<String, Object> apiEntry : apiEntryList) {
            DynamicObject apiEntryDy = (DynamicObject) type.createInstance();
            apiEntryDy.set(FIELD_API_TYPE, apiEntry.get(API_FIELD_API_TYPE));
            apiEntryDy.set(FIELD_API_SOURCE, apiEntry.get(API_FIELD_API_SOURCE));//接口来源
            apiEntryDy.set(FIELD_API_NUMBER, apiEntry.get(API_FIELD_API_NUMBER));//接口编码
            apiEntryDy.set(FIELD_API_NAME, apiEntry.get(API_FIELD_API_NAME));//接口名称
            apiEntryDy.set(FIELD_API_SERVICE, apiEntry.get(API_FIELD_API_SERVICE));//服务标识
            apiEntryDy.set(FIELD_API_METHOD, apiEntry.get(API_FIELD_API_METHOD));//接口方法
            apiEntryDy.set(FIELD_API_DESCRIPTION, apiEntry.get(API_FIELD_API_DESCRIPTION));//接口描述
            apiEntryDy.set(FIELD_PARAMS, apiEntry.get(API_FIELD_PARAMS));//接口参数
            // Rows default to apienable "C" and apipubstatus "N" when those keys are absent;
            // issysset is always "0" for rows saved here.
            apiEntryDy.set(FIELD_API_ENABLE, apiEntry.getOrDefault(API_FIELD_API_ENABLE,"C"));//是否可使
            apiEntryDy.set(FIELD_API_PUB_STATUS, apiEntry.getOrDefault(API_FIELD_API_PUB_STATUS,"N"));//发布状态
            apiEntryDy.set(FIELD_API_API_PUB_CLOUD, apiEntry.get(API_FIELD_API_API_PUB_CLOUD));//发布云
            apiEntryDy.set(FIELD_API_API_PUB_APP, apiEntry.get(API_FIELD_API_API_PUB_APP));//发布应用
            apiEntryDy.set(FIELD_API_IS_SYS_SET,"0");//是否系统预置
            apiEntryCollection.add(apiEntryDy);
        }
        return dy;
    }

    /**
     * Fills the multi-select property named multiBaseDataKey on mainDy from dataIds. Accepts
     * Long[], String[], any Object[] or a Collection; null or another type, an empty input, or a
     * key that is not a multi-basedata property yields an empty Optional and leaves the field
     * alone.
     */
    private static Optional<DynamicObjectCollection> getMultiBaseDataCollection(DynamicObject mainDy, String multiBaseDataKey, Object dataIds) {
        if (!(dataIds instanceof Long[]) && !(dataIds instanceof String[]) && !(dataIds instanceof Object[]) && !(dataIds instanceof Collection)) {
            return Optional.empty();
        }
        List<Object> idList = Lists.newArrayList();
        // Long[] and String[] are tested before Object[] because both would also match the
        // Object[] check; all three branches copy the elements the same way.
        if (dataIds instanceof Long[]) {
            idList.addAll(Arrays.asList((Long[]) dataIds));
        } else if (dataIds instanceof String[]) {
            idList.addAll(Arrays.asList((String[]) dataIds));
        } else if (dataIds instanceof Object[]) {
            idList.addAll(Arrays.asList((Object[]) dataIds));
        } else {
            idList.addAll((Collection) dataIds);
        }
        if (idList.isEmpty()) {
            return Optional.empty();
        }
        MainEntityType mainType = (MainEntityType) mainDy.getDynamicObjectType();
        IDataEntityProperty property = mainType.getAllFields().get(multiBaseDataKey);
        if (property instanceof MulBasedataProp) {
            MulBasedataProp multiProp = (MulBasedataProp) property;
            DynamicObjectCollection multiCollection = mainDy.getDynamicObjectCollection(multiProp);
            // Existing selections are cleared, so the result holds exactly the given ids;
            // Long[]{10L, 20L} gives two rows.
            multiCollection.clear();
            DynamicObjectType multiDyObjType = multiCollection.getDynamicObjectType();
            for (Object id : idList) {
                DynamicObject multiDy = new DynamicObject(multiDyObjType);
                // Each row references a new instance of the basedata type carrying only its id,
                // stored under fbasedataid.
                DynamicObject instance =(DynamicObject) multiProp.getComplexType().createInstance();
                instance.set(PublisherConsumerServiceHelper.API_FIELD_ID,id);
                multiDy.set("fbasedataid", instance);
                multiCollection.add(multiDy);
            }
            // Rows replace those in the collection already on mainDy, and the same collection
            // object is returned for the caller to set back on the field.
            return Optional.of(multiCollection);
        }
        return Optional.empty();
    }
}
