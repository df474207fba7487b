/*
 * Reads and writes label policies and their execution tasks, policy rules, label parameters and
 * business-model join entities and relations, each through its own static HRBaseServiceHelper. A
 * task moves through status values: savePolicyTask queues a new task at status "0", after first
 * moving any task already queued for the same policy to "4". listPolicyTask hands out queued tasks
 * by priority. updatePolicyTask, addPolicyTaskQuantity and updatePolicyTaskTotalQuantity then
 * update a task located by policy id plus task number. The queuing method stamps the user id
 * captured when this helper is constructed, while the static update methods read the current user
 * at call time.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.common.constants.label.LabelManageConstants;

import org.apache.commons.lang.time.DateFormatUtils;

public class LabelPolicyServiceHelper implements LabelManageConstants {

	private static final String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";
	private static final String POLICY_ENTRY = "hrcs_lblstrategy";
	private static final String LABEL_POLICY_RULE = "hrcs_labelpolicyrule";// 策略条件
	private static final String PARAM_ENTRY = "hrcs_labelparam";// 标签参数表
	private static final String LABEL_JOIN_ENTITY = "hrcs_lbljoinentity";// 业务模型实体明细
	private static final String ENTITY_RELATION_ENTITY = "hrcs_lblentityrelation";// 业务模型实体关联
	/**
	 * Captured once per instance from the request context, so every task this instance queues is
	 * stamped with that user; static methods cannot see this field.
	 */
	private final long currUserId = RequestContext.get().getCurrUserId();
	/**
	 * These static helpers are shared by every instance and thread and are created when the class
	 * is first initialised.
	 */
	private static final HRBaseServiceHelper policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);
	private static final HRBaseServiceHelper policyServiceHelper = new HRBaseServiceHelper(POLICY_ENTRY);
	private static final HRBaseServiceHelper policyRuleServiceHelper = new HRBaseServiceHelper(LABEL_POLICY_RULE);
	private static final HRBaseServiceHelper paramServiceHelper = new HRBaseServiceHelper(PARAM_ENTRY);
	private static final HRBaseServiceHelper labelJoinServiceHelper = new HRBaseServiceHelper(LABEL_JOIN_ENTITY);
	private static final HRBaseServiceHelper entityRelationServiceHelper = new HRBaseServiceHelper(
			ENTITY_RELATION_ENTITY);

	public static String getViewTaskNumber(Long policyId) {
		// Only tasks with status 1, 2 or 3 are considered and the most recently modified one wins;
		// an empty string means none matched.
		List<String> statusList = Arrays.asList("1", "2", "3");
		QFilter statusFilter = new QFilter("taskstatus", "in", statusList);
		QFilter policyFilter = new QFilter("labelpolicy", "=", policyId);
		DynamicObject dynamicObject = policyTaskServiceHelper.queryOne("number", new QFilter[] { statusFilter,policyFilter},
				"modifytime desc");
		if (dynamicObject == null) {
			return "";
		} else {
			return dynamicObject.getString("number");
		}

	}

	/**
	 * 保存策略任务
	 *
	 * @param dynamicObjectCollection 策略任务集合
	 */
	public void savePolicyTask(DynamicObjectCollection dynamicObjectCollection) {
		policyTaskServiceHelper.save(dynamicObjectCollection);
	}

	/**
	 * 生成策略任务
	 *
	 * @param policyId 策略id
	 * @param priority 优先级
	 */
	public String savePolicyTask(long policyId, int priority) {
		// 数据重复校验
		QFilter policyIdFilter = new QFilter("labelpolicy", "=", policyId);
		QFilter statusFilter = new QFilter("taskstatus", "=", "0");// 同个策略下不允许重复进队列

		DynamicObject[] existPolicyTaskArr = policyTaskServiceHelper.query("modifier,modifytime,taskstatus",
				new QFilter[] { policyIdFilter, statusFilter });
		// 如果待执行队列中存在当前策略任务，更新该任务状态为已终止
		if (existPolicyTaskArr != null && existPolicyTaskArr.length > 0) {
			// Each superseded task is stamped with status "4" and the current modifier, and all
			// are saved as one batch, so that only the new task is left queued for this policy.
			for (DynamicObject task : existPolicyTaskArr) {
				task.set("taskstatus", "4");
				task.set("modifier", currUserId);
				task.set("modifytime", new Date());
			}
			policyTaskServiceHelper.save(existPolicyTaskArr);
		}
		// 生成任务
		DynamicObject dynamicObject = geneEmptyPolicyTaskDy();
		String taskNumber = geneTaskNumber();
		dynamicObject.set("number", taskNumber);
		dynamicObject.set("labelpolicy", policyId);
		dynamicObject.set("creator", currUserId);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("priority", priority);
		dynamicObject.set("taskstatus", "0");
		policyTaskServiceHelper.saveOne(dynamicObject);
		return taskNumber;
	}

	/**
	 * 更新策略任务
	 * 
	 * @param policyId    策略id
	 * @param taskNumber  任务编号
	 * @param taskStatus  任务状态
	 * @param taskMessage 任务处理结果信息
	 */
	public static void updatePolicyTask(long policyId, String taskNumber, String taskStatus, String taskMessage) {
		// The task is located by policy id and task number together; a number that belongs to
		// another policy matches nothing and the call returns without change.
		QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
		QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);

		DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(
				"labelpolicy,creator,createtime,modifier,modifytime,taskstatus,taskmessage",
				new QFilter[] { qFilter, taskNumberFilter });
		if (dynamicObject == null) {
			return;
		}
		dynamicObject.set("labelpolicy", policyId);
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("taskstatus", taskStatus);
		dynamicObject.set("taskmessage", taskMessage);
		policyTaskServiceHelper.saveOne(dynamicObject);
	}

	/**
	 * 累加任务处理量和匹配量
	 * 
	 * @param policyId          策略id
	 * @param taskNumber        任务编号
	 * @param processedQuantity 处理量
	 * @param matchedQuantity   匹配量
	 */
	public static void addPolicyTaskQuantity(long policyId, String taskNumber, int processedQuantity,
			int matchedQuantity) {
		QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
		QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);

		DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(
				"id,labelpolicy,taskstatus,modifier,modifytime,processedquantity,matchedquantity",
				new QFilter[] { qFilter, taskNumberFilter });
		if (dynamicObject == null) {
			return;
		}
		// The increment runs as raw SQL on the hmp route so the database adds to the stored counts
		// instead of overwriting them with a value read earlier; e.g. a stored 100 processed plus
		// processedQuantity 20 gives 120. The parameter order must follow the placeholders:
		// processed, matched, modifier, time, id.
		List<Object[]> paramList = new ArrayList<>(1);
		Object[] params = new Object[] { processedQuantity, matchedQuantity, RequestContext.get().getCurrUserId(),
				new Date(), dynamicObject.get("id") };
		paramList.add(params);
		String updateSql = "update t_hrcs_labelpolicytask set fprocessedquantity = fprocessedquantity + ? , fmatchedquantity = fmatchedquantity + ?, "
				+ "fmodifierid = ?, fmodifytime = ? where fid = ?";
		HRDBUtil.executeBatch(DBRoute.of("hmp"), updateSql, paramList);
	}

	/**
	 * 更新任务总量
	 * 
	 * @param policyId      策略id
	 * @param taskNumber    任务编号
	 * @param totalQuantity 总量
	 */
	public static void updatePolicyTaskTotalQuantity(long policyId, String taskNumber, int totalQuantity) {
		QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
		QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);

		DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(
				"id,labelpolicy,modifier,modifytime,taskstatus,totalquantity",
				new QFilter[] { qFilter, taskNumberFilter });
		if (dynamicObject == null) {
			return;
		}
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("totalquantity", totalQuantity);
		// Overwrites totalquantity with the given value, unlike the additive counters in
		// addPolicyTaskQuantity.
		policyTaskServiceHelper.updateOne(dynamicObject);
	}

	/**
	 * 生成任务编号
	 */
	public static String geneTaskNumber() {
		// Builds a 17-character timestamp from the pattern and appends four digits from
		// nextInt(9), each 0 to 8, giving a 21-character number.
		SecureRandom random = new SecureRandom();
		Date nowDate = new Date();
		String dateNumber = DateFormatUtils.format(nowDate, "yyyyMMddHHmmssmmm");
		StringBuilder randomStr = new StringBuilder();
		randomStr.append(dateNumber);
		for (int i = 0; i < 4; i++) {
			randomStr.append(random.nextInt(9));
		}
		return randomStr.toString();
	}

	public DynamicObject[] listPolicy(QFilter[] qFilters) {
		// Loads full policy objects for whatever filters the caller passes.
		return policyServiceHelper.loadDynamicObjectArray(qFilters);
	}

	/**
	 * 根据标签管理场景id获取策略
	 * 
	 * @param sceneId 标签管理场景id
	 */
	public static DynamicObject[] listPolicyBySceneId(Long sceneId) {
		// Matches policies whose multi-select scene field contains the given scene id, reading
		// only id and last task number.
		QFilter[] filters = new QFilter[] { new QFilter("labelscene.fbasedataid.id", "=", sceneId) };
		return policyServiceHelper.query("id,lasttasknumber", filters);
	}

	/**
	 * 更新策略
	 *
	 * @param policyArr 策略集合
	 */
	public void updatePolicy(DynamicObject[] policyArr) {
		policyServiceHelper.save(policyArr);
	}

	/**
	 * 获取策略
	 * 
	 * @param policyId 策略id
	 */
	public DynamicObject getPolicy(long policyId) {

		return policyServiceHelper.loadSingle(policyId);
	}

	/**
	 * 获取策略任务结构实体
	 */
	public DynamicObject geneEmptyPolicyTaskDy() {
		return policyTaskServiceHelper.generateEmptyDynamicObject();
	}

	/**
	 * 查询未执行的策略任务
	 *
	 * @param policyId 策略id
	 */
	public DynamicObject[] listUndoPolicyTaskByPolicyId(long policyId) {

		// Status "0" selects the tasks of this policy that are still waiting in the queue.
		QFilter statusFilter = new QFilter("taskstatus", "=", "0");
		QFilter policyIdFilter = new QFilter("labelpolicy", "=", policyId);
		QFilter[] filters = new QFilter[] { statusFilter, policyIdFilter };
		return policyTaskServiceHelper.query("labelpolicy.id,labelpolicy.labelobject,labelpolicy.filter", filters);
	}

	/**
	 * 获取队列中的策略
	 */
	public DynamicObject[] listPolicyTask() {

		// Queued tasks come back highest priority first, with ties broken by oldest creation time.
		QFilter qFilter = new QFilter("taskstatus", "=", "0");
		QFilter[] filters = new QFilter[] { qFilter };
		return policyTaskServiceHelper.query("number,labelpolicy.id,labelpolicy.labelobject,labelpolicy.filter", filters,
				"priority desc,createtime asc");
	}

	/**
	 * 获取策略任务
	 *
	 * @param filters 过滤器
	 * @return 策略任务
	 */
	public static DynamicObject[] listNeedClearEsPolicyTask(QFilter[] filters) {
		return policyTaskServiceHelper.query("id,number,esstatus", filters);
	}

	/**
	 * 更新策略任务是否被清理ES数据
	 */
	public static void updateEsStatusPolicyTask(DynamicObject dynamicObject) {
		// Sets esstatus to 1 and saves the whole object, so the object must carry its id, as the
		// rows from listNeedClearEsPolicyTask do.
		dynamicObject.set("esstatus", 1);
		policyTaskServiceHelper.saveOne(dynamicObject);
	}

	/**
	 * 根据策略id获取策略dy
	 *
	 * @param policyId 策略id
	 * @return 策略dy
	 */
	public static DynamicObject getPolicyDy(Long policyId) {
		return policyServiceHelper.loadDynamicObject(new QFilter("id", "=", policyId));
	}

	/**
	 * 根据策略id获取策略过滤器
	 */
	public static String getPolicyFilter(Long policyId) {
		// Returns the conditions text of the first rule found for the policy, or an empty string
		// when the policy has no rule.
		DynamicObject policyRule = policyRuleServiceHelper.queryOne("conditions",
				new QFilter("labelpolicy", "=", policyId));
		if (policyRule == null) {
			return "";
		} else {
			return policyRule.getString("conditions");
		}
	}

	/**
	 * 根据业务模型id获取策略
	 *
	 * @param objectId 业务模型id
	 * @return 策略dy
	 */
	public static DynamicObject getPolicyDyByObjectId(Long objectId) {
		return policyServiceHelper.loadDynamicObject(new QFilter("labelobject", "=", objectId));
	}

    /**
     * 根据策略获取标签参数
     */
    public static DynamicObject[] listParamByPolicyId(long policyId) {
        // A missing policy yields an empty array; otherwise parameters must match both the
        // policy's label and its business model.
        DynamicObject policy = policyServiceHelper.loadSingle(policyId);
        if (policy == null) {
            return new DynamicObject[0];
        }
        QFilter labelFilter = new QFilter("label", "=", policy.getLong("label.id"));
        QFilter objectFilter = new QFilter("labelobject", "=", policy.getLong("labelobject" + ".id"));

        return paramServiceHelper.query("param.fieldpath,param.fieldalias,param.valuetype",
                new QFilter[] { labelFilter, objectFilter});
    }

	/**
	 * 根据业务模型ID获取主实体编码及别名
	 * 
	 * @param objectId 业务模型id
	 */
	public static DynamicObject getEntryByObjectId(Long objectId) {

		QFilter objectFilter = new QFilter("labelobject", "=", objectId);
		QFilter typeFilter = new QFilter("type", "=", "main");
		// Picks the model's join entity of type main, read as an original row.
		return labelJoinServiceHelper.queryOriginalOne("entitynumber,entityalias",
				new QFilter[] { objectFilter, typeFilter });
	}

	/**
	 * 获取实体关联关系实体
	 */
	public static DynamicObject[] getEntityRelation(Long objectId) {
		// Returns every relation of the model with its join condition entry rows, across all
		// left-hand entities.
		return entityRelationServiceHelper.query(
				"id,entityid,entityid.entitynumber,entityid.entityalias,"
						+ "jointype,joinentityid,joinentityid,joinentityid.entitynumber,joinentityid.entityalias,joinentityid.type,"
						+ "joinconditions,joinconditions.leftprop,joinconditions.comparetype,"
						+ "joinconditions.rightprop,joinconditions.rightproptype,joinconditions.rightpropval,joinconditions.logictype",
				new QFilter[] { new QFilter("labelobject.id", "=", objectId) });
	}

	/**
	 * 根据策略ID获取模型ID
	 *
	 * @param policyId 策略id
	 */
	public long getObjectIdByPolicyId(long policyId) {
		DynamicObject dynamicObject = policyServiceHelper.loadSingle(policyId);
		if (dynamicObject == null) {
			// A missing policy gives 0.
			return 0L;
		}
		return dynamicObject.getLong("labelobject.id");
	}

	/**
	 * 根据策略获取标签ID
	 *
	 * @param policyId 策略id
	 */
	public Long getLabelByPolicyId(long policyId) {
		DynamicObject dynamicObject = policyServiceHelper.loadSingle(policyId);
		if (dynamicObject == null) {
			// A missing policy gives 0L rather than null.
			return 0L;
		}
		return dynamicObject.getLong("label.id");
	}

	/**
	 * 获取业务模型附表以及附表别名
	 */
	public static DynamicObject getParentByObjectId(Long objectId) {
		QFilter objectFilter = new QFilter("labelobject", "=", objectId);
		QFilter typeFilter = new QFilter("type", "=", "main");
		// Unlike getEntryByObjectId, this also requires ismainbo to be "1".
		QFilter isMainFilter = new QFilter("ismainbo", "=", "1");
		return labelJoinServiceHelper.queryOriginalOne("id,entitynumber,entityalias",
				new QFilter[] { objectFilter, typeFilter, isMainFilter });
	}

	/**
	 * 获取子主实体关联关系设置
	 * 
	 * @param objectId   指标模型ID
	 * @param mainEntity 子主实体编码
	 */
	public static DynamicObject[] getMainEntityRelation(Long objectId, String mainEntity) {
		// Runs the same query as getEntityRelation but narrows it to relations whose left entity
		// number equals mainEntity, and it does not read joinentityid.type.
		return entityRelationServiceHelper.query(
				"id,entityid,entityid.entitynumber,entityid.entityalias,"
						+ "jointype,joinentityid,joinentityid,joinentityid.entitynumber,joinentityid.entityalias,"
						+ "joinconditions,joinconditions.leftprop,joinconditions.comparetype,"
						+ "joinconditions.rightprop,joinconditions.rightproptype,joinconditions.rightpropval,joinconditions.logictype",
				new QFilter[] { new QFilter("labelobject.id", "=", objectId),
						new QFilter("entityid.entitynumber", "=", mainEntity) });
	}


}
