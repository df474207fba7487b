package kd.hr.hrcs.bussiness.service.perm.check;

public class MatchDataRuleByScriptService {
}
