// Stand-in for the platform: a multi-select drop-down field (values joined as ",a,b,").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name) {
        super(name);
    }
}
