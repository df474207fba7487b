package kd.hr.hrcs.bussiness.servicehelper.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.CompareUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 提示服务类
 *
 */
public class PromptServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(PromptServiceHelper.class);

    /**
     * Returns the stored HTML content for the enabled rule sorted first by modifytime descending,
     * without evaluating entry filters or replacing any variables. The result is an empty list
     * when no rule matches, and its order follows the content query rather than the rule entries.
     */
    public static List<String> controlGetPromptContent(String entityId, String controlId) {
        List<String> contentList = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        DynamicObject rule = ruleHelper.queryOne("entryentity,entryentity.entryprompt",
                new QFilter[]{new QFilter("businessobject.number", "=", entityId)
                        .and("controlnumber", "=", controlId)
                        .and("enable", "=", "1")}, "modifytime desc");
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        if (Objects.nonNull(rule)) {
            DynamicObjectCollection entry = rule.getDynamicObjectCollection("entryentity");
            Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(entry.size());
            Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(entry.size());
            addPrompt(promptIdSet, selectContentMap, entry);
            DynamicObject[] results = contentHelper.query("promptcontent,syscontent,prompt",
                    new QFilter[]{new QFilter("prompt", "in", promptIdSet)
                            .and("locale.number", "=", Lang.get().name())});
            for (DynamicObject result : results) {
                long promptId = result.getLong("prompt");
                String content;
                // A selectcontent of "1" reads the system field, while null or any other value
                // falls back to the custom promptcontent field.
                if ("1".equals(selectContentMap.get(promptId))) {
                    content = result.getString("syscontent");
                } else {
                    content = result.getString("promptcontent");
                }
                contentList.add(content);
            }
        }
        return contentList;
    }

    /**
     * Values come in the iteration order of the LinkedHashMap built by queryPromptIdAndContent. A
     * prompt with no content row in the current language contributes a null element.
     */
    public static List<String> queryPromptContent(String entityId, String controlKey, DynamicObject dataModel) {
        Map<Long, String> promptIdAndContent = queryPromptIdAndContent(entityId, controlKey, dataModel);
        List<String> contentString = Lists.newArrayList(promptIdAndContent.values());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Result contentString : " + contentString);
        }
        return contentString;
    }

    /**
     * This batch form returns HTML content, with variables resolved, grouped by entity and
     * control; queryContent does the work with isContentText false.
     */
    public static Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return queryContent(controlMap, dataModelMap, false);
    }

    /**
     * Unlike controlGetPromptContent, this asks for no modifytime ordering, so it does not itself
     * choose among several enabled rules on the same entity and control.
     */
    public static DynamicObject queryPromptRules(String entityNum, String controlKey) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        return ruleHelper.queryOne("entryentity.entryrule,entryentity.entryprompt,businessobject.number,modifytime",
                new QFilter[]{new QFilter("businessobject.number", "=", entityNum)
                        .and("controlnumber", "=", controlKey).and("enable", "=", "1")});
    }

    /**
     * Loads every enabled rule whose business object is a key of controlMap in a single query and
     * groups the rules as entity number, then control number, then rule. A null or empty control
     * set for an entity accepts all of its controls. When two rules share an entity and control,
     * the later one in the query result overwrites the earlier.
     */
    public static Map<String, Map<String, DynamicObject>> queryPromptRules(Map<String, Set<String>> controlMap) {
        Map<String, Map<String, DynamicObject>> resultsMap = Maps.newHashMapWithExpectedSize(controlMap.size());
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        DynamicObject[] results = ruleHelper.query("entryentity.entryrule,entryentity.entryprompt,businessobject.number,modifytime,controlnumber",
                new QFilter[]{new QFilter("businessobject.number", "in", controlMap.keySet())
                        .and("enable", "=", "1")});
        Arrays.stream(results).filter(result -> {
            Set<String> controlSet = controlMap.get(result.getString("businessobject.number"));
            return CollectionUtils.isEmpty(controlSet) || controlSet.contains(result.getString("controlnumber"));
        }).forEach(result -> {
            String entityNum = result.getString("businessobject.number");
            String controlNum = result.getString("controlnumber");
            // getOrDefault hands back a fresh map the first time an entity is seen, and the put
            // below stores it so later rules of that entity add to the same map.
            Map<String, DynamicObject> ruleMap = resultsMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(16));
            ruleMap.put(controlNum, result);
            resultsMap.put(entityNum, ruleMap);
        });
        return resultsMap;
    }

    /**
     * 查询提示内容，map key:提示主键ID values：提示内容
     */
    public static Map<Long, String> queryPromptIdAndContent(String entityId, String controlKey, DynamicObject dataModel) {
        LOGGER.info("PromptServiceHelper.queryPromptIdAndContent -- entityId : {},controlKey : {}", entityId, controlKey);
        DynamicObjectCollection ruleEntry = queryRuleEntry(entityId, controlKey, dataModel);
        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
        Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(ruleEntry.size());
        addPrompt(promptIdSet, selectContentMap, ruleEntry);
        DynamicObject[] contentDys = queryContentByPrompt(promptIdSet);
        // The map is keyed by the prompt id as a string, so lookups convert the long id with
        // String.valueOf. Collectors.toMap throws IllegalStateException if two content rows share
        // a prompt, so one row per prompt and language is required.
        Map<String, DynamicObject> promptIdAndContent = Arrays.stream(contentDys).collect(Collectors.toMap(dy -> dy.getString("prompt"), dy -> dy));
        Map<Long, String> resultMap = Maps.newLinkedHashMapWithExpectedSize(promptIdAndContent.size());
        // The loop walks the hash set of ids, so result order follows the set and not the order of
        // the rule entries.
        promptIdSet.forEach(id -> {
            DynamicObject contentDy = promptIdAndContent.get(String.valueOf(id));
            String selectContent = selectContentMap.get(id);
            String content = null;
            if (contentDy != null) {
                content = "1".equals(selectContent) ? contentDy.getString("syscontent") : contentDy.getString("promptcontent");
                content = parseDiyVariable(content);
                content = parsePromptContent(entityId, content, dataModel);
            }
            resultMap.put(id, content);
        });
        return resultMap;
    }

    /**
     * 根据所在表单、控件获取提示内容
     *
     * @param entityId   所在表单
     * @param controlKey 控件key
     * @param dataModel  业务单据datamodel，比较过滤条件的左值、右值、业务字段等
     */
    public static List<String> queryPromptForString(String entityId, String controlKey, DynamicObject dataModel) {
        // A missing entity, control or data model yields an empty list before any query runs.
        if (StringUtils.isEmpty(entityId) || StringUtils.isEmpty(controlKey) || Objects.isNull(dataModel)) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("entityId : " + entityId + ",controlKey : " + controlKey);
        }
        DynamicObjectCollection ruleEntry = queryRuleEntry(entityId, controlKey, dataModel);
        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
        Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(ruleEntry.size());
        addPrompt(promptIdSet, selectContentMap, ruleEntry);
        // Only the plain-text columns are loaded here. This is why the text fields, not the HTML
        // ones, are read below.
        DynamicObject[] contentDys = queryStringContentByLanguageAndPrompt(promptIdSet);
        Map<String, DynamicObject> promptIdAndContent = Arrays.stream(contentDys).collect(Collectors.toMap(dy -> dy.getString("prompt"), dy -> dy));
        List<String> resultList = Lists.newArrayListWithExpectedSize(promptIdAndContent.size());
        promptIdSet.forEach(id -> {
            DynamicObject contentDy = promptIdAndContent.get(String.valueOf(id));
            String selectContent = selectContentMap.get(id);
            String content = null;
            if (contentDy != null) {
                content = "1".equals(selectContent) ? contentDy.getString("syscontenttext") : contentDy.getString("contenttext");
                content = parseDiyVariable(content);
                content = parsePromptContent(entityId, content, dataModel);
                content = replaceByPattern(Pattern.compile("\u2462#\\{([\\s\\S]*?)}#"), content);
                content = replaceByPattern(Pattern.compile("\u2463#\\{([\\s\\S]*?)}#"), content);
            }
            resultList.add(content);
        });
        return resultList;
    }

    /**
     * This batch plain-text form delegates to queryContent with isContentText true.
     */
    public static Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return queryContent(controlMap, dataModelMap, true);
    }

    /**
     * 查询提示内容
     *
     * @param controlMap    key = 业务表单，value = 控件标识
     * @param dataModelMap
     * @param isContentText
     * @return Map<entityId, Map < PropertyId, Set < String>>>
     */
    private static Map<String, Map<String, Set<String>>> queryContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap, boolean isContentText) {
        LOGGER.info("PromptServiceHelper.queryPromptIdAndContent--controlMap:{}", controlMap);
        Map<String, Map<String, DynamicObjectCollection>> ruleEntryMap = queryRuleEntry(controlMap, dataModelMap);
        Map<String, Map<String, Set<String>>> resultMap = Maps.newHashMapWithExpectedSize(ruleEntryMap.size());
        Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(16);
        Map<Long, String> selectContentMap = Maps.newHashMapWithExpectedSize(16);
        // selectContentMap is shared across all entities. Because the flag is read from the prompt
        // itself, a prompt used by several rules writes the same value each time.
        ruleEntryMap.forEach((key, value) -> value.values().forEach(ruleEntry -> addPrompt(promptIdSet, selectContentMap, ruleEntry)));
        DynamicObject[] contentDys = queryContentByPrompt(promptIdSet);
        Map<String, DynamicObject> promptIdAndContent = Arrays.stream(contentDys).collect(Collectors.toMap(dy -> dy.getString("prompt"), dy -> dy));
        ruleEntryMap.forEach((key, value) -> {
            Map<String, Set<String>> contentMap = Maps.newHashMapWithExpectedSize(value.size());
            value.forEach((control, ruleEntry) -> {
                Set<String> contentSet = Sets.newHashSetWithExpectedSize(ruleEntry.size());
                ruleEntry.forEach(row -> {
                    long promptId = row.getLong("entryprompt.id");
                    DynamicObject contentDy = promptIdAndContent.get(String.valueOf(promptId));
                    String selectContent = selectContentMap.get(promptId);
                    String content = null;
                    if (contentDy != null) {
                        if (isContentText) {
                            content = "1".equals(selectContent) ? contentDy.getString("syscontenttext") : contentDy.getString("contenttext");
                            content = replaceByPattern(Pattern.compile("\u2462#\\{([\\s\\S]*?)}#"), content);
                            content = replaceByPattern(Pattern.compile("\u2463#\\{([\\s\\S]*?)}#"), content);
                        } else {
                            content = "1".equals(selectContent) ? contentDy.getString("syscontent") : contentDy.getString("promptcontent");
                        }
                        content = parseDiyVariable(content);
                        content = parsePromptContent(key, content, dataModelMap.get(key));
                    }
                    contentSet.add(content);
                });
                contentMap.put(control, contentSet);
            });
            resultMap.put(key, contentMap);
        });
        return resultMap;
    }

    /**
     * An empty collection stands in for a missing rule, so callers can size sets and iterate
     * without null checks.
     */
    private static DynamicObjectCollection queryRuleEntry(String entityId, String controlKey, DynamicObject dataModel) {
        DynamicObject ruleDys = queryPromptRules(entityId, controlKey);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("PromptServiceHelper.queryPromptIds -- ruleDys : {}", ruleDys);
        }
        if (Objects.isNull(ruleDys)) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection ruleEntryDys = judgeFilterRule(dataModel, ruleDys);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("PromptServiceHelper.queryPromptIds -- ruleEntryDys : {}", ruleEntryDys);
        }
        return ruleEntryDys;
    }

    /**
     * Entities in controlMap with no enabled rule do not appear in the result. The data model is
     * null when dataModelMap lacks the entity, and judgeFilterRule reads it only for entries that
     * carry a filter.
     */
    private static Map<String, Map<String, DynamicObjectCollection>> queryRuleEntry(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        Map<String, Map<String, DynamicObjectCollection>> ruleEntryDysMap = Maps.newHashMapWithExpectedSize(controlMap.size());
        Map<String, Map<String, DynamicObject>> rulesMap = queryPromptRules(controlMap);
        LOGGER.info("PromptServiceHelper.queryPromptIds--ruleResults:{}", rulesMap);
        rulesMap.forEach((key, value) -> {
            DynamicObject dataModel = dataModelMap.get(key);
            Map<String, DynamicObjectCollection> ruleEntryMap = Maps.newHashMapWithExpectedSize(value.size());
            value.forEach((control, ruleDy) -> {
                DynamicObjectCollection ruleEntryDys = judgeFilterRule(dataModel, ruleDy);
                ruleEntryMap.put(control,ruleEntryDys);
            });
            ruleEntryDysMap.put(key, ruleEntryMap);
        });
        LOGGER.info("PromptServiceHelper.queryPromptIds--ruleEntryDys:{}", ruleEntryDysMap);
        return ruleEntryDysMap;
    }

    /**
     * 查询提示是否存在
     */
    public static boolean isExists(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        return serviceHelper.isExists(id);
    }

    public static DynamicObject[] getPrompts(List<Long> pks) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_prompt");
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pks)};
        return helper.query("id,number,name,selectcontent",
                filters);
    }

    /**
     * Returns the keys "content" (plain text) and "html" for the prompt's current-language content
     * row, chosen by the prompt's selectcontent. The map is empty when no content row exists.
     */
    public static Map<String, String> getContentAndHtml(Long id) {
        DynamicObject promptContent = PromptServiceHelper.getPromptContent(id);
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        if (promptContent != null) {
            DynamicObject[] prompts = PromptServiceHelper.getPrompts(Lists.newArrayList(promptContent.getLong("prompt")));
            String selectContent = prompts[0].getString("selectcontent");
            String content;
            String html;
            if ("1".equals(selectContent)) {
                content = promptContent.getString("syscontenttext");
                html = promptContent.getString("syscontent");
            } else {
                content = promptContent.getString("contenttext");
                html = promptContent.getString("promptcontent");
            }
            resultMap.put("content", content);
            resultMap.put("html", html);
        }
        return resultMap;
    }

    /**
     * Loads both the HTML and the plain-text columns for the given prompts in the current
     * language, matching locale.number against the name of Lang.get().
     */
    private static DynamicObject[] queryContentByPrompt(Set<Long> promptIds) {
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        return contentHelper.query("promptcontent,prompt,syscontent,contenttext,syscontenttext",
                new QFilter[]{new QFilter("prompt", "in", promptIds)
                        .and("locale.number", "=", Lang.get().name())});
    }

    private static DynamicObject[] queryStringContentByLanguageAndPrompt(Set<Long> promptIds) {
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        return contentHelper.query("contenttext,prompt,syscontenttext",
                new QFilter[]{new QFilter("prompt", "in", promptIds)
                        .and("locale.number", "=", Lang.get().name())});
    }

    /**
     * Removes, in place, every entry whose entryrule filter is not satisfied by dataModel, and
     * returns the same collection object. Entries with an empty entryrule, a JSON value that
     * deserializes to null, or no filter rows are always kept. Removals are collected in
     * removeRuleDy and applied after the loop, so the collection is not changed while it is being
     * iterated.
     */
    private static DynamicObjectCollection judgeFilterRule(DynamicObject dataModel, DynamicObject ruleDy) {
        DynamicObjectCollection ruleEntryColl = ruleDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection removeRuleDy = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(ruleEntryColl)) {
            return ruleEntryColl;
        }
        ruleEntryColl.forEach(ruleEntryDy -> {
            String filterConditionStr = ruleEntryDy.getString("entryrule");
            if (HRStringUtils.isNotEmpty(filterConditionStr)) {
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                if (Objects.nonNull(filterCondition) && !CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
                    compareFilter(dataModel, removeRuleDy, ruleEntryDy, filterCondition, ruleDy.getString("businessobject.number"));
                }
            }
        });
        ruleEntryColl.removeAll(removeRuleDy);
        return ruleEntryColl;
    }

    /**
     * Builds a QFilter from the stored condition against the entity's metadata. A condition that
     * fails to build counts as not matching, so its entry is dropped and logged rather than
     * raising an error.
     */
    private static void compareFilter(DynamicObject dataModel, DynamicObjectCollection removeRuleDy, DynamicObject rule,
                                      FilterCondition filterCondition, String entityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.setUserService(new UserService());
        try {
            filterBuilder.buildFilter();
        } catch (Exception e) {
            LOGGER.error("filterBuilder build fail, this filterBuilder is :{}", filterCondition);
            removeRuleDy.add(rule);
            return;
        }
        QFilter filter = filterBuilder.getQFilter();
        if (!judgeFilter(dataModel, filter)) {
            removeRuleDy.add(rule);
        }
    }

    /**
     * 判断规则是否符合当前条件，根据业务单据模型、过滤条件比较大小
     *
     * @param dataModel 业务单据模型
     * @param filter    过滤条件
     */
    public static Boolean judgeFilter(DynamicObject dataModel, QFilter filter) {
        boolean flag = compareFilter(dataModel, filter);
        // 获取嵌套 （false 为不过滤）
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        //遍历当前层级已有条件
        if (CollectionUtils.isNotEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                if (nest.isAnd()) {
                    flag = flag && judgeFilter(dataModel, nest.getFilter());
                } else {
                    flag = flag || judgeFilter(dataModel, nest.getFilter());
                }
            }
        }
        return flag;
    }

    /**
     * The left value is read from dataModel by the filter's property. When isExpressValue is set,
     * the filter value is itself a property name and the right value is read from dataModel as
     * well. "is null" and "is not null" are answered before the null check because they have no
     * right value. Otherwise a null on either side yields false, including for "!=" and "not in",
     * and an unknown operator also yields false.
     */
    private static boolean compareFilter(DynamicObject dataModel, QFilter filter) {
        boolean ruleFlag = false;
        Object rightValue = filter.isExpressValue() ? dataModel.get((String) filter.getValue()) : filter.getValue();
        Object leftValue = dataModel.get(filter.getProperty());
        //特殊处理is null和is not null，它们没有右值
        String cp = filter.getCP();
        if ("is null".equalsIgnoreCase(cp)) {
            return Objects.isNull(leftValue);
        }
        if ("is not null".equalsIgnoreCase(cp)) {
            return Objects.nonNull(leftValue);
        }
        if (Objects.isNull(leftValue) || Objects.isNull(rightValue)) {
            return false;
        }
        switch (filter.getCP().toLowerCase(Locale.ROOT)) {
            case "=":
                ruleFlag = CompareUtils.compareEquals(leftValue, rightValue);
                break;
            case ">":
                ruleFlag = CompareUtils.compareLargeThan(leftValue, rightValue);
                break;
            case ">=":
                // ">=" is derived as not less-than, and "<=" below as not greater-than, so both
                // rely only on the two CompareUtils ordering checks.
                ruleFlag = !CompareUtils.compareLessThan(leftValue, rightValue);
                break;
            case "<":
                ruleFlag = CompareUtils.compareLessThan(leftValue, rightValue);
                break;
            case "<=":
                ruleFlag = !CompareUtils.compareLargeThan(leftValue, rightValue);
                break;
            case "!=":
            case "<>":
                ruleFlag = !CompareUtils.compareEquals(leftValue, rightValue);
                break;
            case "like":
            // "ftlike" is treated exactly as "like".
            case "ftlike":
                ruleFlag = CompareUtils.compareLike(leftValue, rightValue);
                break;
            case "not like":
                ruleFlag = !CompareUtils.compareLike(leftValue, rightValue);
                break;
            case "in":
                ruleFlag = CompareUtils.compareIn(leftValue, rightValue);
                break;
            case "not in":
                ruleFlag = !CompareUtils.compareIn(leftValue, rightValue);
                break;
            case "is null":
                ruleFlag = Objects.isNull(dataModel.get(filter.getProperty()));
                break;
            case "is not null":
                ruleFlag = Objects.nonNull(dataModel.get(filter.getProperty()));
                break;
            default:
                break;
        }
        return ruleFlag;
    }

    public static String parsePromptContent(String entityName, String content, DynamicObject dyn) {
        if (Objects.isNull(content)) {
            return null;
        }
        String regex = "\u2460#\\{([^}]*)\\}#";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        HashMap<String, String> map = new HashMap<>();
        while (matcher.find()) {
            // 将找到的字符串放入HashMap中
            map.put(matcher.group(0), matcher.group(1));
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("before content::::::" + content);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("hintmap::::::" + map);
        }
        // 获取MainEntityType对象
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        content = propBaseDadta(content, dyn, map, mainType);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("after content::::::" + content);
        }
        return content;
    }

    public static String parseDiyVariable(String content) {
        if (Objects.isNull(content)) {
            return null;
        }
        Pattern pattern = Pattern.compile("\u2461#\\{([\\s\\S]*?)}#");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String group = matcher.group(1);
            int firstIndex = group.indexOf('|');
            int lastIndex = group.lastIndexOf('|');
            // With no pipe, or only one, there is no JSON section between two pipes.
            if (firstIndex == -1 || firstIndex == lastIndex) {
                content = content.replace(matcher.group(), "");
                continue;
            }
            String diyVar = group.substring(firstIndex + 1, lastIndex);
            if (StringUtils.isEmpty(diyVar)) {
                content = content.replace(matcher.group(), "");
                continue;
            }
            Map<String, String> map;
            try {
                // The fully qualified class is needed because the imported SerializationUtils is a
                // different class from the login package.
                map = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(diyVar, Map.class);
            } catch (RuntimeException ex) {
                LOGGER.error(ex.getMessage());
                content = content.replace(matcher.group(), "");
                continue;
            }
            if (StringUtils.isEmpty(map.get("cloudId")) || StringUtils.isEmpty(map.get("appId")) ||
                    StringUtils.isEmpty(map.get("serviceName")) || StringUtils.isEmpty(map.get("methodName"))) {
                content = content.replace(matcher.group(), "");
                continue;
            }
            String result;
            try {
                result = (String) HRMServiceHelper.invokeBizService(map.get("cloudId"),
                        map.get("appId"),
                        map.get("serviceName"),
                        map.get("methodName"),
                        new Object[]{map.get("param")});
            } catch (KDException ex) {
                content = content.replace(matcher.group(), "");
                continue;
            }
            if (StringUtils.isEmpty(result)) {
                content = content.replace(matcher.group(), "");
                continue;
            }
            // When the last pipe is the final character, no suffix follows, so the suffix is
            // empty.
            String behindText = lastIndex == group.length() - 1 ? "" : group.substring(lastIndex + 1);
            String parsedVir = group.substring(0, firstIndex) + result + behindText;
            // The matcher keeps scanning the original text while content is rebuilt, so identical
            // markers are all replaced at their first match.
            content = content.replace(matcher.group(), parsedVir);
        }
        return content;
    }

    /**
     * Returns the prompt's content row for the current language only, or null when that language
     * has none.
     */
    public static DynamicObject getPromptContent(Long promptId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        return serviceHelper.queryOne("prompt,promptcontent,contenttext,syscontent,syscontenttext", new QFilter[]{new QFilter("prompt", "=", promptId), new QFilter("locale.number", "=", Lang.get().name())});
    }

    public static DynamicObject getPrompt(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        // queryOriginalOne is called with a single filter rather than an array, matching by
        // number.
        return serviceHelper.queryOriginalOne("id,number,name,selectcontent", new QFilter("number", "=", number));
    }

    public static DynamicObject[] getExtForms(String originId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        return serviceHelper.query("id,masterid,inheritpath", new QFilter[]{new QFilter("masterid", "=", originId)});
    }

    /**
     * Returns the id of the extension form whose inheritpath string is longest, or originId itself
     * when no form has originId as its masterid. Example: inheritpath lengths 10 and 21 select the
     * form with length 21; on a tie, max picks one of the equal forms.
     */
    public static String getExtEntityId(String originId) {
        String entityId;

        DynamicObject[] extForms = PromptServiceHelper.getExtForms(originId);
        Optional<DynamicObject> lastExtForm = Arrays.stream(extForms).max(Comparator.comparingInt(x -> x.getString("inheritpath").length()));

        if (lastExtForm.isPresent()) {
            entityId = lastExtForm.get().getString("id");
        } else {
            entityId = originId;
        }
        return entityId;
    }

    public static DynamicObject[] getExtApps(String originId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        return serviceHelper.query("id,masterid,inheritpath", new QFilter[]{new QFilter("masterid", "=", originId)});
    }

    /**
     * Shows the "selectfield" control only when the chosen business object's entity type has a
     * non-empty alias, and hides it when no business object is given.
     */
    public static void setFieldVisible(IFormView view, DynamicObject busObj) {
        if (busObj != null) {
            String number = busObj.getString("number");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
            String alias = dataEntityType.getAlias();
            view.setVisible(HRStringUtils.isNotEmpty(alias), "selectfield");
        } else {
            view.setVisible(false, "selectfield");
        }
    }

    /**
     * A name that is a direct property of the main entity is formatted by type in replaceProp, and
     * a non-property name without a dot is blanked. A dotted path is read with dyn.getString. For
     * exactly two segments whose second is a ComboProp of the referenced object, the item name for
     * the stored value is used instead. Any RuntimeException in the dotted branch blanks the
     * marker.
     */
    private static String propBaseDadta(String content, DynamicObject dyn, HashMap<String, String> map, MainEntityType mainType) {
        for (Map.Entry<String, String> resultEntry : map.entrySet()) {
            Object prop = null;
            prop = mainType.getProperties().get(resultEntry.getValue());
            if (!Objects.isNull(prop)) {
                // 按字段类型取值替换
                content = replaceProp(content, resultEntry, prop, dyn);
            } else {
                if (!resultEntry.getValue().contains(".")) {
                    // 非实体字段且不含点号，变量清空
                    content = content.replace(resultEntry.getKey(), "");
                } else {
                    try {
                        // 假如是基础资料的字段
                        String fieldStr = resultEntry.getValue();
                        String[] fieldStrs = fieldStr.split("\\.");
                        String value = "";
                        if (fieldStrs.length == 2) {
                            // If the first segment holds no object, the NullPointerException is
                            // caught below and the marker is blanked.
                            IDataEntityProperty property = dyn.getDynamicObject(fieldStrs[0]).getDataEntityType().getProperties().get(fieldStrs[1]);
                            if (property instanceof ComboProp) {
                                //假如是下拉
                                value = ((ComboProp) property).getItemByName(dyn.getString(resultEntry.getValue()));
                                content = content.replace(resultEntry.getKey(), value);
                                // continue skips the generic getString replacement, since the
                                // combo name has already been substituted.
                                continue;
                            }
                        }
                        value = dyn.getString(resultEntry.getValue()) == null ? "" : dyn.getString(resultEntry.getValue());
                        content = content.replace(resultEntry.getKey(), value);
                    } catch (RuntimeException exception) {
                        LOGGER.error("getContent:", exception);
                        content = content.replace(resultEntry.getKey(), "");
                    }
                }
            }
        }
        return content;
    }

    /**
     * Branches are tested in the order written, so a property that passes several instanceof
     * checks takes the first matching branch. Each branch replaces every occurrence of the
     * marker's full text.
     */
    private static String replaceProp(String content, Map.Entry<String, String> resultEntry, Object prop, DynamicObject dyn) {
        // 获取Value
        Object value = dyn.get(resultEntry.getValue());
        if (Objects.isNull(value)) {
            // 假如动态对象的属性没有值，则把变量清空
            content = content.replace(resultEntry.getKey(), "");
            return content;
        }
        if (prop instanceof BillStatusProp) {
            // A status with no matching combo item is replaced by an empty string.
            String statusVar = getStatusCaption((BillStatusProp) prop, value.toString());
            content = content.replace(resultEntry.getKey(), statusVar);
        } else if (prop instanceof DateTimeProp) {
            content = setContentByDateTime(content, resultEntry, (DateTimeProp) prop, value);
        } else if (prop instanceof MulComboProp) {
            // An empty stored value returns early and leaves the marker in the text.
            if (StringUtils.isEmpty(value.toString())){
                return content;
            }
            String valueStr = value.toString();
            // The stored value loses one character at each end before splitting on commas.
            // Example: ",A,B," becomes "A,B", matching items A and B whose names are joined as
            // "NameA;NameB". If no item matches, the marker stays in place.
            String newValue = valueStr.substring(1, valueStr.length() - 1);
            Set<String> valueSet = Sets.newHashSet(newValue.split(","));
            List<ValueMapItem> comboItemList = ((MulComboProp) prop).getComboItems();
            StringBuilder stringBuilder = new StringBuilder();
            comboItemList.stream().filter(comboItem -> valueSet.contains(comboItem.getValue())).forEach(comboItem -> stringBuilder.append(comboItem.getName()).append(';'));
            if (stringBuilder.length() != 0) {
                //用;做分隔
                content = content.replace(resultEntry.getKey(), stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        } else if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
            // Each row's fbasedataid object supplies a name, and the names are joined with commas.
            List<String> nameList = dynamicObjectCollection.stream().map(dy -> ((DynamicObject) dy.get("fbasedataid")).getString("name")).collect(Collectors.toList());
            String name = String.join(",", nameList);
            content = content.replace(resultEntry.getKey(), name);
        } else if (prop instanceof TimeProp) {
            content = setContentByTime(content, resultEntry, (Integer) value);
        } else if (prop instanceof BasedataProp) {
            DynamicObject dy = (DynamicObject) value;
            content = content.replace(resultEntry.getKey(), dy.getString("name"));
        } else if (prop instanceof PictureProp) {
            //图片类型，转为图片的完整url
            content = content.replace(resultEntry.getKey(), "<img>" + UrlService.getImageFullUrl((String) value) + "</img>");
        } else if (prop instanceof ComboProp) {
            List<ValueMapItem> comboItemList = ((ComboProp) prop).getComboItems();
            // A value that matches no combo item becomes an empty string.
            ValueMapItem valueMapItem = comboItemList.stream().filter(comboItem -> Objects.equals(value, comboItem.getValue())).findFirst().orElse(null);
            content = content.replace(resultEntry.getKey(), valueMapItem == null ? "" : valueMapItem.getName().toString());
        } else if (prop instanceof BigIntProp) {
            // Prints the value as-is; a value whose text is "0" is written as "0".
            content = content.replace(resultEntry.getKey(), Objects.equals(String.valueOf(0L), value.toString()) ? "0" : value.toString());
        } else if (prop instanceof IntegerProp) {
            content = content.replace(resultEntry.getKey(), value.toString());
        } else if (prop instanceof DecimalProp) {
            // Any decimal equal to zero, whatever its scale, is written as "0". Example: 0.00
            // prints "0", while 12.50 keeps its text "12.50".
            content = content.replace(resultEntry.getKey(), BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 ? "0" : value.toString());
        } else {
            // 字符串
            content = content.replace(resultEntry.getKey(), value.toString() == null ? "" : value.toString());
        }
        return content;
    }

    /**
     * The value is a count of seconds split into hours, minutes and seconds; -1 blanks the marker.
     * Example: 3725 gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 3725 % 60 = 5 seconds, so
     * "01:02:05".
     */
    private static String setContentByTime(String content, Map.Entry<String, String> resultEntry, Integer value) {
        StringBuilder timeStr = new StringBuilder();
        if (value != -1) {
            //拼接完整时间
            int hour = value / 3600;
            int min = value % 3600 / 60;
            int sec = value % 60;
            timeStr.append(unitFormat(hour)).append(':').append(unitFormat(min)).append(':').append(unitFormat(sec));
        }
        content = content.replace(resultEntry.getKey(), timeStr.toString());
        return content;
    }

    /**
     * Formats with the property's own DateFormat, parsing non-Date values first with that same
     * format. On a ParseException the marker is left unchanged and only logged.
     */
    private static String setContentByDateTime(String content, Map.Entry<String, String> resultEntry, DateTimeProp prop, Object value) {
        DateFormat dateFormat = prop.getDateFormat();
        try {
            Date date = null;
            if (value instanceof Date) {
                date = (Date) value;
            } else {
                date = dateFormat.parse(value.toString());
            }
            String dateStr = dateFormat.format(date);
            content = content.replace(resultEntry.getKey(), dateStr);
        } catch (ParseException e) {
            LOGGER.error(e);
        }
        return content;
    }

    /**
     * Returns the localized caption of the first combo item whose value equals the status, or ""
     * when none matches.
     */
    private static String getStatusCaption(BillStatusProp statusProp, String status) {
        String statusVar = "";
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.equals(item.getValue())) {
                statusVar = item.getName().getLocaleValue();
                break;
            }
        }
        return statusVar;
    }

    /**
     * Pads 0 to 9 to two digits, so 7 gives "07" and 12 gives "12"; negative numbers are not
     * padded.
     */
    private static String unitFormat(int num) {
        String retStr = null;
        if (num >= 0 && num < 10) {
            retStr = "0" + Integer.toString(num);
        } else {
            retStr = "" + num;
        }
        return retStr;
    }

    /**
     * Deletes every match of the pattern. Matching runs on the original text while content
     * shrinks, and String.replace removes every copy of each matched marker.
     */
    private static String replaceByPattern(Pattern pattern, String content) {
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String group = matcher.group(0);
            content = content.replace(group, "");
        }
        return content;
    }

    /**
     * Adds each row's prompt id to the shared set and records that prompt's selectcontent flag.
     * Duplicate ids collapse in the set and overwrite the same key in the map.
     */
    private static void addPrompt(Set<Long> promptIdSet, Map<Long, String> selectContentMap, DynamicObjectCollection entry) {
        entry.forEach(row -> {
            long promptId = row.getLong("entryprompt.id");
            promptIdSet.add(promptId);
            selectContentMap.put(promptId, row.getString("entryprompt.selectcontent"));
        });
    }
}
