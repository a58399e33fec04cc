/*
 * Stand-in for the host platform: a stored filter condition (the FilterCondition, its JSON text as
 * "filterString", and its readable description "exprDesc").
 */
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;
    private String filterString;
    private String exprDesc;
    private String expression;

    public FilterCondition getFilterCondition() {
        if (filterCondition == null && filterString != null && !filterString.trim().isEmpty()) {
            filterCondition = SerializationUtils.fromJsonString(filterString, FilterCondition.class);
        }
        return filterCondition;
    }

    /** Keeps the condition and its JSON text in step. */
    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        this.filterString = filterCondition == null ? null : SerializationUtils.toJsonString(filterCondition);
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
        this.filterCondition = null;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
