// Stand-in for the platform's filter builder: turns a filter condition into a QFilter, each row
// joined to those before it by its logic, left to right.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private UserService userService;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || row.getCompareType() == null) {
                throw new IllegalArgumentException("filter row of " + entityType.getName() + " needs a field and a comparison");
            }
            List<Object> values = new ArrayList<>();
            for (FilterValue value : row.getValue()) {
                values.add(value.getValue());
            }
            String op = row.getCompareType().trim().toLowerCase(java.util.Locale.ROOT);
            Object operand = op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter filter = new QFilter(row.getFieldName(), op, operand);
            if (result == null) {
                result = filter;
            } else if ("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic())) {
                result.or(filter);
            } else {
                result.and(filter);
            }
        }
        qFilter = result;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }
}
