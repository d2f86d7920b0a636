// Stand-in for the platform: a saved filter scheme of a form (a bos_filterscheme record): its
// name, its owner and its serialized filter values.
package kd.bos.entity.filter;

public class FilterScheme {
    private String id;
    private String formId;
    private String schemeName;
    private String scheme;
    private String entryEntity;
    private long userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * These four setters have empty bodies in this stub, so each flag is dropped, whereas the
     * platform's FilterScheme keeps it.
     */
    public void setDefault(boolean isDefault) {
    }

    public void setShare(boolean share) {
    }

    public void setFixed(boolean fixed) {
    }

    public void setF7(boolean f7) {
    }
}
