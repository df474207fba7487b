// Stand-in for the HR base platform's field names of history-model entities.
package kd.hr.hbp.common.constants.newhismodel;

public interface HisFieldNameConstants {
    /** The business object that all versions of one record share. */
    String BO_ID = "boid";
    String DATA_STATUS = "datastatus";
    String HIS_VERSION = "hisversion";
}
