// Stand-in for the sibling module kd.mpscmm (common): a key indicator of a plan scheme, with its
// data sources.
package kd.mpscmm.common.planscheme.model;

import java.util.List;

public class Keyindicator {
    private final String name;
    private final List<DsConfig> dsConfigs;

    public Keyindicator(String name, List<DsConfig> dsConfigs) {
        this.name = name;
        this.dsConfigs = dsConfigs;
    }

    public String getName() {
        return name;
    }

    public List<DsConfig> getDsConfigs() {
        return dsConfigs;
    }
}
