/*
 * Contract for the tree-node services that the factory returns for each tree kind. Every method
 * has a default that returns an empty, immutable list or map. An implementation therefore
 * overrides only what it supports, and callers get an empty result, not an error, for the rest.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

public interface TreeNodeService {

    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, QFilter extendQFilter) {
        return Collections.emptyList();
    }

    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Long relyOnStruct, Set<String> structLongNumbers, boolean cascade) {
        return Collections.emptyList();
    }

    default Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct, Long relyOnStruct) {
        return Collections.emptyMap();
    }
}
