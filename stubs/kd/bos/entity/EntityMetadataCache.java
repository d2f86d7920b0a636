// Stand-in for the platform: entity types by number, built from the metadata files.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
