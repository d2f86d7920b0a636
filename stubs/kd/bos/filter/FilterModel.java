// Stand-in for the platform: the filter model of a form; it saves filter schemes as
// bos_filterscheme records (a scheme without an id is created and given one).
package kd.bos.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import standin.Meta;
import standin.Store;

public class FilterModel {
    private String formId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean saveScheme(FilterScheme scheme, StringBuilder error) {
        DynamicObject record = scheme.getId() == null ? null : Store.load("bos_filterscheme", scheme.getId());
        if (record == null) {
            record = new DynamicObject(Meta.type("bos_filterscheme"));
        }
        record.set("formid", scheme.getFormId() == null ? formId : scheme.getFormId());
        record.set("schemename", scheme.getSchemeName());
        record.set("scheme", scheme.getScheme());
        record.set("entryentity", scheme.getEntryEntity());
        record.set("userid", scheme.getUserId());
        Store.save(record);
        scheme.setId(String.valueOf(record.getPkValue()));
        return true;
    }
}
