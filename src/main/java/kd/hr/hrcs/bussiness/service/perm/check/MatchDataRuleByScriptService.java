package kd.hr.hrcs.bussiness.service.perm.check;

/**
 * Matching rows against the rule scripts of the permission checks. Its class names the log that
 * UserAdminOrgService writes to.
 */
public class MatchDataRuleByScriptService {

    /**
     * Private, so the class is never instantiated.
     */
    private MatchDataRuleByScriptService() {
    }
}
