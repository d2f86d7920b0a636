// Stand-in for the platform: references to several records, held as rows with fbasedataid.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
