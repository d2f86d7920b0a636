// Stand-in for the platform: a stored condition: the structured filter rows, their readable
// description and a plain expression.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;
    private String exprTran;
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The description shown for the condition: its expression in captions. */
    public String getExprDesc() {
        return exprTran;
    }
}
