/* Stand-in for the host platform: turns a filter condition's rows (with brackets and and/or) into a QFilter and expression text. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private Object userService;
    private FilterObject filterObject = new FilterObject(null, "");

    // parse state
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean forSave) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(Object userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        buildFilter(true);
    }

    public void buildFilter(boolean ignoreError) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(row);
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                tokens.add(isOr(row.getLogic()) ? "or" : "and");
            }
        }
        pos = 0;
        if (tokens.isEmpty()) {
            filterObject = new FilterObject(null, "");
            return;
        }
        Object[] built = expression();
        filterObject = new FilterObject((QFilter) built[0], (String) built[1]);
    }

    public QFilter getQFilter() {
        return filterObject.getQFilter();
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** expression := term (("and"|"or") term)* ; returns {QFilter, text}. */
    private Object[] expression() {
        Object[] first = term();
        QFilter head = (QFilter) first[0];
        StringBuilder text = new StringBuilder((String) first[1]);
        while (pos < tokens.size() && ("and".equals(tokens.get(pos)) || "or".equals(tokens.get(pos)))) {
            String op = (String) tokens.get(pos++);
            Object[] next = term();
            if ("or".equals(op)) {
                head.or((QFilter) next[0]);
            } else {
                head.and((QFilter) next[0]);
            }
            text.append(' ').append(op).append(' ').append(next[1]);
        }
        return new Object[] {head, text.toString()};
    }

    /** term := "(" expression ")" | row ; a bracketed group is kept whole under an always-true head. */
    private Object[] term() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("filter condition ends too early");
        }
        Object token = tokens.get(pos++);
        if ("(".equals(token)) {
            Object[] inner = expression();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            QFilter group = new QFilter("1", "=", 1).and((QFilter) inner[0]);
            return new Object[] {group, "(" + inner[1] + ")"};
        }
        if (token instanceof SimpleFilterRow) {
            return row((SimpleFilterRow) token);
        }
        throw new IllegalArgumentException("unexpected '" + token + "' in filter condition");
    }

    private static Object[] row(SimpleFilterRow row) {
        String field = row.getFieldName();
        String cp = nz(row.getCompareType()).trim().toLowerCase(Locale.ROOT);
        List<Object> values = new ArrayList<>(row.getValue());
        if (!row.getBaseDataIds().isEmpty()) {
            values = new ArrayList<>(row.getBaseDataIds());
            if (field != null && !field.contains(".")) {
                field = field + ".id";
            }
        }
        Object value = values.isEmpty() ? null : values.get(0);
        if ("contains".equals(cp) || "like".equals(cp)) {
            String s = value == null ? "" : String.valueOf(value);
            value = s.contains("%") ? s : "%" + s + "%";
            cp = "like";
        } else if ("notcontains".equals(cp) || "not like".equals(cp)) {
            String s = value == null ? "" : String.valueOf(value);
            value = s.contains("%") ? s : "%" + s + "%";
            cp = "not like";
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            value = values;
        } else if (("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) && values.size() > 1) {
            cp = "=".equals(cp) ? "in" : "not in";
            value = values;
        }
        QFilter filter = "is null".equals(cp) || "is not null".equals(cp) ? new QFilter(field, cp)
                : new QFilter(field, cp, value);
        String text = field + " " + cp + (value == null ? "" : " " + literal(value));
        return new Object[] {filter, text};
    }

    private static String literal(Object value) {
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("(");
            for (Object v : (List<?>) value) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(literal(v));
            }
            return sb.append(')').toString();
        }
        return value instanceof Number || value instanceof Boolean ? String.valueOf(value) : "'" + value + "'";
    }

    private static boolean isOr(String logic) {
        return logic != null && ("or".equalsIgnoreCase(logic.trim()) || "1".equals(logic.trim()));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
