// Stand-in for the platform: entity types by number, or by entity id (the id of a bos_entityobject record).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import standin.Meta;
import standin.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        DynamicObject entity = Meta.find(entityNumber) == null ? Store.load("bos_entityobject", entityNumber) : null;
        return Meta.type(entity == null ? entityNumber : entity.getString("number"));
    }
}
