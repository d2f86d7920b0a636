// Stand-in for the sibling module kd.mpscmm (common): a data source of a plan scheme's key indicator.
package kd.mpscmm.common.planscheme.model;

public class DsConfig {
    private final String srcbill;

    public DsConfig(String srcbill) {
        this.srcbill = srcbill;
    }

    /** The entity the indicator's rows are read from. */
    public String getSrcbill() {
        return srcbill;
    }
}
