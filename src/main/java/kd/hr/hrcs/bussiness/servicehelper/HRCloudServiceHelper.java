package kd.hr.hrcs.bussiness.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR clouds: the clouds listed in hrcs_hrcloud, in the order of their index.
 */
public class HRCloudServiceHelper {

    private HRCloudServiceHelper() {
    }

    public static Set<String> getAllHRCloudId() {
        // The LinkedHashSet keeps the ascending index order and drops repeated ids, keeping the
        // first.
        return new LinkedHashSet<>(getAllHRPermCloudOrderByAsc());
    }

    /** The HR cloud ids by ascending index, the order their permissions are shown in. */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        // An empty filter array reads every cloud row.
        return new HRBaseServiceHelper("hrcs_hrcloud").queryOriginalCollection("id,index", new QFilter[0], "index asc")
            .stream().map(cloud -> cloud.getString("id")).collect(Collectors.toList());
    }
}
