// Stand-in for the platform: the type of a form, bill or base data, built from its metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
