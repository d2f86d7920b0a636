// Stand-in for the platform: finds a form's metadata id by its number (the bos_formmeta records).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataReader {
    /** The id of the form with that number, or null when there is none. */
    public String loadIdByNumber(String number, MetaCategory category) {
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
        return formMeta == null ? null : formMeta.getString("id");
    }
}
