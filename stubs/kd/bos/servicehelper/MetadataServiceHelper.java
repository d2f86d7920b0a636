// Stand-in for the platform: entity types by number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
