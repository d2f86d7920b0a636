// Stand-in for the platform: the type of a form, bill or base data, built from its metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The application of the entity: the stand-in's metadata names none. */
    public String getAppId() {
        return null;
    }
}
