// Stand-in for the platform: one item of a conditional value: a condition and the formula of the value.
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition;
    private CRFormula formula;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
