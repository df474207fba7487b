package kd.hr.hrcs.bussiness.md;

/**
 * One change of the HR business unit that manages an organisation for a business type, as the
 * strategy services publish it.
 */
public class StrategyChangeInfo {

    /** "emp" or "org". */
    private final String strategyType;
    /**
     * All fields are final and set only in the constructor. The ids are primitive longs, so
     * passing a null Long here throws on unboxing.
     */
    private final long orgTeamId;
    private final long businessTypeId;
    private final long oldHrbuId;
    private final long newHrbuId;

    public StrategyChangeInfo(String strategyType, long orgTeamId, long businessTypeId, long oldHrbuId, long newHrbuId) {
        this.strategyType = strategyType;
        this.orgTeamId = orgTeamId;
        this.businessTypeId = businessTypeId;
        this.oldHrbuId = oldHrbuId;
        this.newHrbuId = newHrbuId;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public long getOrgTeamId() {
        return orgTeamId;
    }

    public long getBusinessTypeId() {
        return businessTypeId;
    }

    public long getOldHrbuId() {
        return oldHrbuId;
    }

    public long getNewHrbuId() {
        return newHrbuId;
    }

    @Override
    public String toString() {
        // Example: "emp", org 1001, type 7, unit 20 changed to 30 gives "emp:1001:7:20->30".
        return strategyType + ":" + orgTeamId + ":" + businessTypeId + ":" + oldHrbuId + "->" + newHrbuId;
    }
}
