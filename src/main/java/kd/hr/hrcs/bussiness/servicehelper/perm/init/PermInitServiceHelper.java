/*
 * Batch-loads permission-initialization data and turns it into lookup maps keyed by id, number or
 * a composite string. The structDimInfo family reads dimension definitions from hrcs_dimension and
 * branches on each dimension's datasource (basedata, enum, hrbu, orgteam) to resolve requested
 * dimension values into names and numbers or ids. Basedata resolution is handed to
 * queryBDDimValues or queryBDDimValuesByNumber, which write into the caller's map. Two variants
 * also append orgteam rows as triples to a caller-supplied map instead of the returned one. The
 * other query methods each run one query and index its rows, with joinToKey building the
 * underscore-joined keys that queryPermFileInfo and queryRoleDimensionInfo return.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化服务
 */
public class PermInitServiceHelper {
	/**
	 * Only queryBDDimValuesByNumber writes to this logger, when its lookup throws.
	 */
	private static final Log LOG = LogFactory.getLog(PermInitServiceHelper.class);


	/**
	 * mapKey拼接
	 *
	 * @param objects 对象
	 * @return {@link String}
	 */
	public static String joinToKey(Object... objects) {
		// Joins the string forms with "_", e.g. (5L, 9L) gives "5_9". No arguments gives an empty
		// string. The first element is read with toString, so a null there throws; later nulls are
		// appended as the text null.
		StringBuilder sb = new StringBuilder();
		if (objects.length < 1) {
			return sb.toString();
		}
		// The first element goes in without a prefix so the separator only appears between
		// elements.
		sb.append(objects[0].toString());
		for (int idx = 1; idx < objects.length; idx++) {
			sb.append("_").append(objects[idx]);
		}
		return sb.toString();
	}

	/**
	 * 设置创建人信息
	 *
	 * @param dyna 动态对象
	 */
	public static void setOperatorAndDate(DynamicObject dyna) {
		// Creator and modifier are both set to the current request's user.
		Long userId = RequestContext.get().getCurrUserId();
		// One Date instance feeds both timestamps, so createtime and modifytime of a new record
		// are equal.
		Date now = new Date();
		dyna.set("creator", userId);
		dyna.set("createtime", now);
		dyna.set("modifier", userId);
		dyna.set("modifytime", now);
	}

	/**
	 * 批量查询维度值的名称
	 *
	 * @param allDimValList 所有维度值列表
	 */
	public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(
			Map<Long, List<String>> allDimValList,
            Map<String, List<String>> allDimStructProjectMap,
            Map<Long, List<Triple<Long, String, Long>>> orgTeamDimValueMap) {
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		// Only dimensions whose ids are keys of allDimValList are loaded; a key with no matching
		// dimension row simply yields no entry in the result.
		DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
			new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});

		// Result shape: dimension id to (value string to pair). For basedata and hrbu dimensions
		// the pair is (name, number); orgteam dimensions add nothing here.
		Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
		for (DynamicObject dim : dimArr) {
			Long dimId = dim.getLong("id");
			String datasource = dim.getString("datasource");
			// Each datasource is resolved by its own lookup; a datasource matching none of the
			// four branches leaves the dimension out of the result.
			if (HRStringUtils.equals("basedata", datasource)) {
				// 基础资料类型的维度
				queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
			} else if (HRStringUtils.equals("enum", datasource)) {
				// 枚举类型的维度
				Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry")
					.stream()
					.filter(it -> allDimValList.get(dimId).contains(it.getString("value")))
					.collect(Collectors.toMap(
						it -> it.getString("value"),
						it -> Pair.of(it.getString("displayvalue"), it.getString("displayvalue"))
					));
				// In this overload both sides of each enum pair hold the display value, whereas
				// the one-argument overload pairs the display value with the raw value. toMap has
				// no merge function here, so two entry rows with the same value make collect throw
				// IllegalStateException.
				dimInfoMap.put(dimId, enumVal);
			} else if (HRStringUtils.equals("hrbu", datasource)) {
				// 行政组织类型的维度
				String buId = dim.getString("hrbu.id");
				// An hrbu dimension with no business unit set is skipped, so callers get no entry
				// for it.
				if (!HRStringUtils.isEmpty(buId)) {
					HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
					// StringUtils.isNumeric accepts digits only, so values containing any other
					// character, such as a minus sign or a space, are dropped before Long
					// conversion.
					List<Long> orgIds = allDimValList.get(dimId).stream()
						.filter(StringUtils::isNumeric)
						.map(Long::valueOf)
						.collect(Collectors.toList());
					// Organisations are keyed by their id as a string so the keys match the
					// requested value strings; if ids repeat, the merge keeps the first row.
					Map<String, Pair<String, String>> orgVal = orgStructureHelper
						.queryOriginalCollection("id,name,number",
							new QFilter[]{
								new QFilter("id", "in", orgIds)
							})
						.stream()
						.collect(Collectors.toMap(
							it -> it.getString("id"),
							it -> Pair.of(it.getString("name"), it.getString("number"))
							, (oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimId, orgVal);
				}
			} else if (HRStringUtils.equals("orgteam", datasource)) {
				// 管理团队类型的维度
				if (!ObjectUtils.isEmpty(allDimStructProjectMap)) {
					List<Long> orgteamIds = Lists.newArrayListWithExpectedSize(16);
					for (Map.Entry<String, List<String>> entry : allDimStructProjectMap.entrySet()) {
						// Values are converted without a numeric check, so a non-numeric string
						// makes Long.valueOf throw NumberFormatException.
						orgteamIds.addAll(entry.getValue().stream().map(it -> Long.valueOf(it)).collect(Collectors.toList()));
					}
					QFilter filter = new QFilter("orgteam.id", "in", orgteamIds);
					HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
					// The iscurrentversion filter restricts the structure rows to current
					// versions.
					DynamicObjectCollection collection = orgTeamHelper.queryOriginalCollection(
                        "orgteam.id,orgteam.number,structproject.id",
                        new QFilter[]{
                                filter,
                                new QFilter("iscurrentversion", "=", "1")
                        });
					for (DynamicObject row : collection) {
						Long structProject = row.getLong("structproject.id");
						String otNumber = row.getString("orgteam.number");
						Long otId = row.getLong("orgteam.id");
						// Rows go into the caller's map, not dimInfoMap, as (structure project id,
						// team number, team id). Lists already there are appended to, so a second
						// call with the same map adds the rows again.
						List<Triple<Long, String, Long>> otDimList = orgTeamDimValueMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
						otDimList.add(Triple.of(structProject, otNumber, otId));
					}
				}
            }
        }
        return dimInfoMap;
    }

    /**
     * 批量查询维度值的名称
     *
     * @param allDimValList 所有维度值列表
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(
            Map<Long, List<String>> allDimValList) {
        // Same flow as the three-argument overload, except that enum pairs are (display value, raw
        // value) and orgteam values are resolved against the team table.
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});

        Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                // 基础资料类型的维度
                queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // 枚举类型的维度
                Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry")
                    .stream()
                    .filter(it -> allDimValList.get(dimId).contains(it.getString("value")))
                    .collect(Collectors.toMap(
                        it -> it.getString("value"),
                        it -> Pair.of(it.getString("displayvalue"), it.getString("value"))
                    ));
                // Pairs are (display value, raw value); a repeated value among the entry rows
                // makes toMap throw IllegalStateException.
                dimInfoMap.put(dimId, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {
                // 行政组织类型的维度
                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    List<Long> orgIds = allDimValList.get(dimId).stream()
                        .filter(StringUtils::isNumeric)
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                    Map<String, Pair<String, String>> orgVal = orgStructureHelper
                        .queryOriginalCollection("id,name,number",
                            new QFilter[]{
                                new QFilter("id", "in", orgIds)
                            })
                        .stream()
                        .collect(Collectors.toMap(
                            it -> it.getString("id"),
                            it -> Pair.of(it.getString("name"), it.getString("number"))
                            , (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgVal);
                }
            } else if (HRStringUtils.equals("orgteam", datasource)) {
                // 管理团队类型的维度
                String teamTypeId = dim.getString("teamtype.id");
                // Orgteam values are resolved only when the dimension names a team type; otherwise
                // the dimension gets no entry.
                if (!HRStringUtils.isEmpty(teamTypeId)) {
                    HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgteam");
                    // A set removes repeated ids before the query; non-numeric values are dropped
                    // as in the hrbu branch.
                    Set<Long> orgTeamIds = allDimValList.get(dimId).stream()
                        .filter(StringUtils::isNumeric)
                        .map(Long::valueOf)
                        .collect(Collectors.toSet());
                    // The team-type condition means ids belonging to another team type are not
                    // returned, so they are missing from the value map.
                    Map<String, Pair<String, String>> orgTeamVal = orgTeamHelper
                        .queryOriginalCollection("id,name,number",
                            new QFilter[]{
                                new QFilter("id", "in", orgTeamIds)
                                    .and("teamtype", "=", Long.valueOf(teamTypeId))
                            })
                        .stream()
                        .collect(Collectors.toMap(
                            it -> it.getString("id"),
                            it -> Pair.of(it.getString("name"), it.getString("number"))
                            , (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgTeamVal);
                }
            }
        }
        return dimInfoMap;
    }

	/**
	 * 批量查询维度值的名称 根据number
	 *
	 * @param allDimValList 所有维度值列表
	 */
	public static Map<String, Map<String, String>> structDimInfoByNumber(
			Map<String, List<String>> allDimValList,
            Map<Long, List<Triple<Long, String, Long>>> orgTeamDimValueMap) {
		// Keys of allDimValList are dimension ids as strings. Orgteam keys carry a "#" suffix, and
		// one dimension may appear under several such keys.
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		Set<String> dimIdStrs = allDimValList.keySet();
		// 管理团队需要拼上组织方案
		Set<String> otDimIdStrs = dimIdStrs.stream().filter(it -> it.contains("#"))
				.collect(Collectors.toSet());
        // The dimension id is the part before "#", e.g. "101#7", "101#8" and "101" all give 101,
        // and the set queries it once. A non-numeric prefix makes Long.valueOf throw.
        Set<Long> dimIds = dimIdStrs.stream().map(it->Long.valueOf(it.split("#")[0])).collect(Collectors.toSet());
        // teamtype is selected as a whole reference because the orgteam branch reads it with
        // getDynamicObject.
        DynamicObject[] dimArr = dimHelper.query("id,name,datasource,hrbu.id,entitytype.id,teamtype,entry.displayvalue,entry.value",
            new QFilter[]{new QFilter("id", "in", dimIds)});

        // Result shape: dimension id string to a value map. Basedata and hrbu map number to id,
        // the reverse of the other variants; enum maps raw value to display value.
        Map<String, Map<String, String>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            // Enum and hrbu lookups use the plain unsuffixed key; for enum the key must be
            // present, since contains is called on whatever get returns.
            String dimIdStr = String.valueOf(dimId);
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
				// 基础资料类型的维度
				queryBDDimValuesByNumber(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // 枚举类型的维度
                Map<String, String> enumVal = dim.getDynamicObjectCollection("entry")
                    .stream()
                    .filter(it -> allDimValList.get(dimIdStr).contains(it.getString("value")))
                    .collect(Collectors.toMap(
                        it -> it.getString("value"),
                        it -> it.getString("displayvalue")
                    ));
                dimInfoMap.put(dimIdStr, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {
                // 行政组织类型的维度
                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    // Organisations are matched by number and indexed number to id, keeping the
                    // first row when a number repeats.
                    Map<String, String> orgVal = orgStructureHelper
						.queryOriginalCollection("id,name,number",
                            new QFilter[]{
									new QFilter("number", "in",
											allDimValList.get(dimIdStr))
                            })
                        .stream()
                        .collect(Collectors.toMap(
								it -> it.getString("number"),
								it -> it.getString("id"),
								(oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimIdStr, orgVal);
				}
			} else if (HRStringUtils.equals("orgteam", datasource)) {
				// 管理团队类型的维度
				DynamicObject teamType = dim.getDynamicObject("teamtype");
				String teamTypeId = teamType.getString("id");
				if (!HRStringUtils.isEmpty(teamTypeId)) {
					// Picks every suffixed key whose part before "#" equals this dimension's id.
					Set<String> otDims = otDimIdStrs.stream()
						.filter(it -> HRStringUtils.equals(it.split("#")[0], dimIdStr))
						.collect(Collectors.toSet());

                    HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                    // Number lists of all picked keys are joined with OR, e.g. "101#7" with [A, B]
                    // and "101#8" with [C] give number in (A, B) or number in (C). Empty lists are
                    // skipped, and or is called on the first filter, which becomes the combined
                    // one.
                    QFilter orgFilter = null;
                    for (String otDim : otDims) {
                        List<String> numberLists = allDimValList.get(otDim);
                        if (CollectionUtils.isNotEmpty(numberLists)) {
                            QFilter filter = new QFilter("orgteam.number", "in", numberLists);
                            if (null == orgFilter) {
                                orgFilter = filter;
                            } else {
                                orgFilter.or(filter);
                            }
                        }
                    }
                    // 如果有管理团队信息
                    if (Objects.nonNull(orgFilter)) {
                        // Only current-version structure rows are read; the suffix after "#"
                        // selects keys and is not used in the query itself.
                        DynamicObjectCollection collection = orgTeamHelper.queryOriginalCollection(
                                "orgteam.id,orgteam.number,structproject.id",
                                new QFilter[]{
                                        orgFilter,
                                        new QFilter("iscurrentversion", "=", "1")
                                });
                        for (DynamicObject row : collection) {
                            Long structProject = row.getLong("structproject.id");
                            String otNumber = row.getString("orgteam.number");
                            Long otId = row.getLong("orgteam.id");
                            // Rows are appended to the caller's map as (structure project id, team
                            // number, team id); dimInfoMap gets no entry for orgteam dimensions.
                            List<Triple<Long, String, Long>> otDimList = orgTeamDimValueMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
                            otDimList.add(Triple.of(structProject, otNumber, otId));
                        }
                    }
                }
            }
        }
        return dimInfoMap;
    }
    
    /**
     * 批量查询维度值的名称 根据id
     *
     * @param allDimValList 所有维度值列表
     * @param orgteamIds 所有管理团队的Id
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfoById(
            Map<Long, List<String>> allDimValList,
            List<Long> orgteamIds) {
        // Same flow as the one-argument structDimInfo, except that orgteam dimensions are resolved
        // from the caller's orgteamIds.
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});

        Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                // 基础资料类型的维度
                queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // 枚举类型的维度
                Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry")
                    .stream()
                    .filter(it -> allDimValList.get(dimId).contains(it.getString("value")))
                    .collect(Collectors.toMap(
                        it -> it.getString("value"),
                        it -> Pair.of(it.getString("displayvalue"), it.getString("value"))
                    ));
                dimInfoMap.put(dimId, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {
                // 行政组织类型的维度
                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    List<Long> orgIds = allDimValList.get(dimId).stream()
                        .filter(StringUtils::isNumeric)
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                    Map<String, Pair<String, String>> orgVal = orgStructureHelper
                        .queryOriginalCollection("id,name,number",
                            new QFilter[]{
                                new QFilter("id", "in", orgIds)
                            })
                        .stream()
                        .collect(Collectors.toMap(
                            it -> it.getString("id"),
                            it -> Pair.of(it.getString("name"), it.getString("number"))
                            , (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgVal);
                }
            } else if (HRStringUtils.equals("orgteam", datasource)) {
                // 管理团队类型的维度
                QFilter filter = new QFilter("orgteam.id", "in", orgteamIds);
                HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                    // Current-version structure rows are indexed by team id as (team name, team
                    // number). A team found in several structure projects keeps only its first
                    // row.
                    Map<String, Pair<String, String>> orgTeamVal = orgTeamHelper
                        .queryOriginalCollection("orgteam.id,orgteam.number,orgteam.name,structproject.id",
                                new QFilter[]{filter,new QFilter("iscurrentversion", "=", "1")})
                        .stream()
                        .collect(Collectors.toMap(
                                it -> it.getString("orgteam.id"),
                                it -> Pair.of(it.getString("orgteam.name"), it.getString("orgteam.number"))
                                , (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgTeamVal);
            }
        }
        return dimInfoMap;
    }

	/**
	 * 查询基础资料类型的维度值名称
	 *
	 * @param dimId         维度id
	 * @param dim           维度dyn
	 * @param allDimValList 所有维度值列表
	 * @param dimInfoMap    维度信息映射
	 */
	protected static void queryBDDimValues(long dimId, DynamicObject dim,
			Map<Long, List<String>> allDimValList,
			Map<Long, Map<String, Pair<String, String>>> dimInfoMap) {
		// A basedata dimension with no entity type is skipped, so no entry is added for it.
		String entityId = dim.getString("entitytype.id");
		if (HRStringUtils.isEmpty(entityId)) {
			return;
		}
		// The primary key type of the referenced entity decides whether the value strings are
		// converted to Long before querying.
		ISimpleProperty propertyType = EntityMetadataCache.getDataEntityType(entityId)
				.getPrimaryKey();

		HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
		DynamicObjectCollection bdCol = null;
		List<String> valIds = allDimValList.get(dimId);
		// With a Long key, non-numeric values are dropped and the rest converted; any other key
		// type receives the strings unchanged.
		if (propertyType instanceof LongProp) {
			// id是long
			List<Long> longIds = allDimValList.get(dimId).stream()
				.filter(StringUtils::isNumeric)
				.map(Long::valueOf)
				.collect(Collectors.toList());
			bdCol = bdHelper.queryOriginalCollection("id,name,number",
				new QFilter[]{
					new QFilter("id", "in", longIds)
				});
		} else {
			bdCol = bdHelper.queryOriginalCollection("id,name,number",
				new QFilter[]{
					new QFilter("id", "in", valIds)
				});
		}
		// Records are keyed by id as a string so they line up with the requested value strings;
		// the merge keeps the first row on a repeated id.
		Map<String, Pair<String, String>> bdValMap = bdCol.stream()
			.collect(Collectors.toMap(
				it -> it.getString("id"),
				it -> Pair.of(it.getString("name"), it.getString("number"))
				, ((oldVal, newVal) -> oldVal)));
		dimInfoMap.put(dimId, bdValMap);
	}

	/**
	 * 查询基础资料类型的维度值名称
	 *
	 * @param dimId         维度id
	 * @param dim           维度dyn
	 * @param allDimValList 所有维度值列表
	 * @param dimInfoMap    维度信息映射
	 */
	protected static void queryBDDimValuesByNumber(long dimId, DynamicObject dim,
			Map<String, List<String>> allDimValList, Map<String, Map<String, String>> dimInfoMap) {
		// A basedata dimension with no entity type is skipped, so no entry is added for it.
		String entityId = dim.getString("entitytype.id");
		if (HRStringUtils.isEmpty(entityId)) {
			return;
		}
		HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
		// Any exception inside the lookup is logged and swallowed, so the dimension gets no entry
		// and the caller's loop carries on with the next one.
		try {
			String result = HisModelController.getInstance().entityInhRelation(entityId);
			DynamicObjectCollection bdCol;
			String dimIdStr = String.valueOf(dimId);
			// Any result other than "0" adds the iscurrentversion condition, so only
			// current-version records match the numbers.
			if (!HRStringUtils.equals(result, "0")) {
				bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[] {
						new QFilter("number", "in", allDimValList.get(dimIdStr)),
						new QFilter("iscurrentversion", "=", "1") });
			} else {
				bdCol = bdHelper.queryOriginalCollection("id,number",
						new QFilter[] { new QFilter("number", "in", allDimValList.get(dimIdStr)) });
			}
			// Records are indexed number to id; if a number matches more than one record, the
			// first one is kept.
			Map<String, String> bdValMap = bdCol.stream()
					.collect(Collectors.toMap(it -> it.getString("number"),
							it -> it.getString("id"), (oldVal, newVal) -> oldVal));
			dimInfoMap.put(dimIdStr, bdValMap);
		} catch (Exception ex) {
			LOG.error("queryBDDimValuesByNumber error", ex);
		}
	}

	/**
	 * 查询角色权限功能信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link List}<{@link RoleFuncInfo}>>
	 */
	public static Map<String, List<RoleFuncInfo>> queryRoleFuncInfo(Set<String> roleIds) {
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_roleperm");
		// Each row is one role with its roleperm entry rows holding app, entity and permission
		// item.
		DynamicObject[] dyns = roleHelper.query(
			"roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid",
			new QFilter[]{new QFilter("roleid", "in", roleIds)});

		Map<String, List<RoleFuncInfo>> roleFuncMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dy : dyns) {
			DynamicObjectCollection entry = dy.getDynamicObjectCollection("roleperm");
			// The role id is read as a string, so map keys have the same form as the requested
			// role ids.
			String roleId = dy.getString("roleid.id");
			List<RoleFuncInfo> funcInfos = Lists.newArrayListWithExpectedSize(16);
			for (DynamicObject entryDy : entry) {
				String appId = entryDy.getString("bizapp.id");
				String entityNum = entryDy.getString("entity.number");
				String permItemId = entryDy.getString("permitem.id");
				// RoleFuncInfo is built as (app id, entity number, permission item id).
				funcInfos.add(new RoleFuncInfo(appId, entityNum, permItemId));
			}
			// put replaces any earlier list, so if two rows shared a role id only the last row's
			// entries would be kept.
			roleFuncMap.put(roleId, funcInfos);
		}
		return roleFuncMap;
	}

	/**
	 * 查询数据规则信息
	 *
	 * @param dataRuleIds 数据规则id
	 * @return {@link Map}<{@link Long}, {@link DynamicObject}>
	 */
	public static Map<Long, DynamicObject> queryDataRuleInfo(Set<Long> dataRuleIds) {
		HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_datarule");
		// Only id, entity number and enable are loaded, so callers should read only these fields
		// from the returned objects.
		DynamicObject[] dataRuleDynaColl = dataRuleHelper.query("id,entitynum.number,enable",
			new QFilter[]{new QFilter("id", "in", dataRuleIds)});

		// Capacity is sized from the rows found; requested ids with no row are simply absent from
		// the map.
		Map<Long, DynamicObject> dataRuleMap = Maps
				.newHashMapWithExpectedSize(dataRuleDynaColl.length);
		Arrays.stream(dataRuleDynaColl).forEach(dyna -> dataRuleMap.put(dyna.getLong("id"), dyna));
		return dataRuleMap;
	}

	/**
	 * 查询系统角色信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link DynamicObject}>
	 */
	public static Map<String, DynamicObject> querySysRoleInfo(Set<String> roleIds) {
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		// Loads only id and enable; the map is keyed by id as a string, matching the string role
		// ids passed in.
		DynamicObject[] dyns = roleHelper.query("id,enable",
			new QFilter[]{new QFilter("id", "in", roleIds)});

		Map<String, DynamicObject> sysRoleMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject roleDyna : dyns) {
			sysRoleMap.put(roleDyna.getString("id"), roleDyna);
		}
		return sysRoleMap;
	}

	/**
	 * 查询系统用户信息
	 *
	 * @param userIds 用户id
	 * @return {@link Map}<{@link Long}, {@link DynamicObject}>
	 */
	public static Map<Long, DynamicObject> querySysUserInfo(Set<Long> userIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		// Loads only id and isforbidden; users with no row are absent from the map.
		DynamicObject[] dyns = userHelper.query("id,isforbidden",
			new QFilter[]{new QFilter("id", "in", userIds)});
		Map<Long, DynamicObject> sysUserMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject userDyna : dyns) {
			sysUserMap.put(userDyna.getLong("id"), userDyna);
		}
		return sysUserMap;
	}

	/**
	 * 查询权限档案信息
	 *
	 * @param userIds 用户id
	 * @return {@link Map}<{@link String}, {@link DynamicObject}>
	 */
	public static Map<String, DynamicObject> queryPermFileInfo(Set<Long> userIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		// Permission files are read for the given users across all organisations.
		DynamicObject[] dyns = userHelper.query("user.id,org.id,permfileenable",
			new QFilter[]{new QFilter("user.id", "in", userIds)});
		Map<String, DynamicObject> permFileMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject fileDyna : dyns) {
			// Key is "userId_orgId" via joinToKey, e.g. user 5 and org 9 give "5_9". A repeated
			// pair keeps the last row.
			permFileMap.put(joinToKey(fileDyna.getLong("user.id"), fileDyna.getLong("org.id")),
				fileDyna);
		}
		return permFileMap;
	}

	/**
	 * 查询角色行政组织职能信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link Set}<{@link Long}>>
	 */
	public static Map<String, Set<Long>> queryRoleBucaFuncInfo(Set<String> roleIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
		// Each row links one role to one HR business unit function.
		DynamicObject[] dyns = userHelper.query("role,hrbucafunc",
			new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject bucaDyna : dyns) {
			String roleId = bucaDyna.getString("role");
			// Functions are grouped per role in a set, so a repeated link is stored once; roles
			// with no rows are absent from the map.
			Set<Long> bucaList = roleBucaFuncMap.get(roleId);
			if (bucaList == null) {
				bucaList = Sets.newHashSetWithExpectedSize(16);
				roleBucaFuncMap.put(roleId, bucaList);
			}
			bucaList.add(bucaDyna.getLong("hrbucafunc"));
		}
		return roleBucaFuncMap;
	}

	/**
	 * 查询行政组织职能信息
	 *
	 * @return {@link Map}<{@link Long}, {@link String}>
	 */
	public static Map<Long, String> queryBucaFuncInfo() {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
		// A null filter loads every function, returning id to name for all of them.
		DynamicObject[] dyns = userHelper.query("id,name", null);
		Map<Long, String> bucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject bucaDyna : dyns) {
			bucaFuncMap.put(bucaDyna.getLong("id"), bucaDyna.getString("name"));
		}
		return bucaFuncMap;
	}

	/**
	 * 查询人力角色信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link DynamicObject}>
	 */
	public static Map<String, DynamicObject> queryHrRoleInfo(Set<String> roleIds) {
		HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
		// Loads only id and property, keyed by id as a string.
		DynamicObject[] dyns = hrRoleHelper.query("id,property",
			new QFilter[]{new QFilter("id", "in", roleIds)});
		Map<String, DynamicObject> hrRoleDynaMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject hrRoleDyna : dyns) {
			hrRoleDynaMap.put(hrRoleDyna.getString("id"), hrRoleDyna);
		}
		return hrRoleDynaMap;
	}

	/**
	 * 查询角色维度信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link Set}<{@link Long}>>
	 */
	public static Map<String, Set<Long>> queryRoleDimensionInfo(Set<String> roleIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_roledimension");
		// Each row links a role and a business unit function to one dimension.
		DynamicObject[] dyns = userHelper.query("role.id,bucafunc.id,dimension.id",
			new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, Set<Long>> roleBucaDimMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject roleDimDyna : dyns) {
			// Key is "roleId_functionId", e.g. role 3 and function 12 give "3_12"; its set holds
			// that pair's dimension ids without repeats.
			String key = joinToKey(roleDimDyna.getString("role.id"),
				roleDimDyna.getLong("bucafunc.id"));
			Set<Long> dimIdList = roleBucaDimMap.get(key);
			if (dimIdList == null) {
				dimIdList = Sets.newHashSetWithExpectedSize(16);
				roleBucaDimMap.put(key, dimIdList);
			}
			dimIdList.add(roleDimDyna.getLong("dimension.id"));
		}
		return roleBucaDimMap;
	}

	/**
	 * 查询维度名称信息
	 *
	 * @return {@link Map}<{@link Long}, {@link String}>
	 */
	public static Map<Long, String> queryDimNameInfo() {
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		// A null filter loads every dimension, giving id to name for all of them.
		DynamicObject[] dyns = dimHelper.query("id,name", null);
		Map<Long, String> dimNameMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject dimDyna : dyns) {
			dimNameMap.put(dimDyna.getLong("id"), dimDyna.getString("name"));
		}
		return dimNameMap;
	}

	/**
	 * 查询角色行政组织信息
	 *
	 * @param roleIds 角色id
	 * @return {@link Map}<{@link String}, {@link List}<{@link Long}>>
	 */
	public static Map<String, List<Long>> queryRoleBus(Set<String> roleIds) {
		HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
		// Loads the raw role-to-organisation rows for the requested roles.
		DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("role,org.id",
			new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, List<Long>> roleBusMap = Maps
				.newHashMapWithExpectedSize(roleIds.size());
		// Every requested role is seeded with an empty list, so roles without organisations still
		// get an entry, and the add below can call get without a null check for rows matching the
		// filter.
		roleIds.forEach(roleId -> roleBusMap.put(roleId, Lists.newArrayListWithExpectedSize(16)));
		for (DynamicObject roleBuDyna : roleBuDynaArr) {
			String roleId = roleBuDyna.getString("role");
			roleBusMap.get(roleId).add(roleBuDyna.getLong("org.id"));
		}
		return roleBusMap;
	}

    /**
     * 批量查询角色维度组信息
     *
     * @param roleNumbers 角色number
     * @return {@link Map}<{@link String}, {@link List}<{@link DynamicObject}>>
     */
    public static Map<String, List<DynamicObject>> batchQueryRoleDimGrp(Set<String> roleNumbers) {
        HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
        // Role numbers are resolved to ids first because the dimension group records reference
        // roles by id; numbers with no role are dropped here.
        Map<String, String> roleIdNameMap = permRoleHelper
                .queryOriginalCollection("id,number", new QFilter[]{
                        new QFilter("number", "in", roleNumbers)
                }).stream()
                .collect(Collectors.toMap(it -> it.getString("id"),
                        it -> it.getString("number")));

        HRBaseServiceHelper roleDimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        // Full dimension group records are loaded, not a field subset, so callers can read any of
        // their fields.
        DynamicObject[] roleDimGrpArr = roleDimGrpHelper.loadDynamicObjectArray(
                new QFilter[]{ new QFilter("role.id", "in", roleIdNameMap.keySet())});

        Map<String, List<DynamicObject>> roleDimGrpMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDimGrp : roleDimGrpArr) {
            String roleId = roleDimGrp.getString("role.id");
            // Groups are collected under the role number rather than the id, by mapping back
            // through roleIdNameMap; roles with no groups are absent from the result.
            List<DynamicObject> roleDimGrpList = roleDimGrpMap.computeIfAbsent(
                    roleIdNameMap.get(roleId), key -> Lists.newArrayListWithExpectedSize(10));
            roleDimGrpList.add(roleDimGrp);
        }
        return roleDimGrpMap;
    }
}
