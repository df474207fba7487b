package kd.hr.hrcs.bussiness.domain.repository.perm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Reads organisations in their structures (haos_adminorgstructure). Each row gives the
 * organisation (orgteam), its parent, class (otclassify), validity (bsed, bsled), history version
 * (orgteamhisid), long number in the structure (structlongnumber) and structure (structproject).
 * With a date window the versions valid at some time in it are read, else the current versions.
 */
public class HROrgTeamStructRepository {

    private static final String ORG_STRUCT = "haos_adminorgstructure";
    private static final String SELECT_FIELDS = "orgteam.id orgteam,parentorgteam.id parent,orgteam.otclassify.id otclassify,"
        + "bsed,bsled,orgteamhisid,structlongnumber,structproject.id structproject";

    private HROrgTeamStructRepository() {
    }

    /** The rows of these organisations, in every structure. */
    public static DynamicObjectCollection getAllOrgTeamListByBoId(Set<Long> boIds, Date effStartDate, Date effEndDate) {
        QFilter filter = new QFilter("orgteam.id", "in", boIds);
        return query(filter, effStartDate, effEndDate);
    }

    /** The rows of every organisation of these structures. */
    public static DynamicObjectCollection getAllOrgTeamListByStruct(Set<Long> structProjects, Date effStartDate,
                                                                    Date effEndDate) {
        QFilter filter = new QFilter("structproject", "in", structProjects);
        return query(filter, effStartDate, effEndDate);
    }

    /**
     * The rows of these organisations in a structure, with all their subordinates in it when asked.
     */
    public static DynamicObjectCollection getOrgTeamDyCollection(Set<Long> orgIds, boolean containSub, Long structProject,
                                                                 Date effStartDate, Date effEndDate) {
        // Selects the given organisations themselves. With containSub it is widened by or() to the
        // rows below their long numbers.
        QFilter orgFilter = new QFilter("orgteam.id", "in", orgIds);
        if (containSub) {
            // The own rows get their own filter because orgFilter.or() is relied on to change
            // orgFilter itself below. They are read in the same structure and window.
            DynamicObjectCollection selfRows = query(new QFilter("orgteam.id", "in", orgIds)
                .and(new QFilter("structproject", "=", structProject)), effStartDate, effEndDate);
            // Only top long numbers are used, since an ancestor's clause already covers its
            // descendants. "A" and "A!B" give the single clause like "A!%".
            for (String longNumber : topLongNumbers(selfRows)) {
                // "!" separates levels. "A!%" matches "A!B" and "A!B!C" but not "AB" or "A"
                // itself; the row of "A" comes from orgFilter.
                orgFilter.or(new QFilter("structlongnumber", "like", longNumber + "!%"));
            }
        }
        // The structure condition wraps the whole OR, so subordinates in other structures are
        // never read.
        QFilter filter = new QFilter("structproject", "=", structProject).and(orgFilter);
        return query(filter, effStartDate, effEndDate);
    }

    /** The long numbers that are not below another of them ("A", "A!B", "C" give "A" and "C"). */
    private static Set<String> topLongNumbers(DynamicObjectCollection rows) {
        // Empty long numbers are dropped. Sorting puts every prefix before its extensions ("A" <
        // "A!B"), so one pass finds the tops. Duplicates are skipped by the equals test.
        List<String> longNumbers = rows.stream().map(row -> row.getString("structlongnumber"))
            .filter(HRStringUtils::isNotEmpty).sorted().collect(Collectors.toList());
        Set<String> tops = new TreeSet<>();
        for (String longNumber : longNumbers) {
            if (tops.stream().noneMatch(top -> longNumber.equals(top) || longNumber.startsWith(top + "!"))) {
                tops.add(longNumber);
            }
        }
        return tops;
    }

    private static DynamicObjectCollection query(QFilter filter, Date effStartDate, Date effEndDate) {
        QFilter versionFilter;
        // Neither date is given, so only the current version of each row is read.
        if (effStartDate == null && effEndDate == null) {
            versionFilter = new QFilter("iscurrentversion", "=", "1");
        } else {
            // When one end is null it takes the other's value, so a single date reads the versions
            // valid on that day. Otherwise a version is read if it overlaps the window. For
            // example, bsed 15 Feb to bsled 10 Mar overlaps 1 Mar to 31 Mar.
            versionFilter = new QFilter("bsed", "<=", effEndDate == null ? effStartDate : effEndDate)
                .and(new QFilter("bsled", ">=", effStartDate == null ? effEndDate : effStartDate));
        }
        return new HRBaseServiceHelper(ORG_STRUCT).queryOriginalCollection(SELECT_FIELDS,
            Arrays.asList(filter, versionFilter).toArray(new QFilter[0]));
    }
}
