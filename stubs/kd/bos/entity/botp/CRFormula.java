// Stand-in for the platform: a stored formula: its expression and the expression in captions.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    /** The description shown for the formula: its expression in captions. */
    public String getExprDesc() {
        return exprTran;
    }
}
