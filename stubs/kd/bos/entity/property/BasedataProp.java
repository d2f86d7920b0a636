// Stand-in for the platform: a reference to a record of another entity (stored as its id).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
