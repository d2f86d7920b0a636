// Stand-in for the platform: reads runtime metadata: a form by its id (a bos_formmeta record), an
// entity by its number (the entity id a form's metadata gives).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;

public class MetadataDao {
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata(Meta.get(id));
        }
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta");
        if (formMeta == null) {
            throw new IllegalStateException("no form metadata " + id);
        }
        return new FormMetadata(formMeta.getString("number"));
    }
}
