// Stand-in for the platform: cached form settings. A bill or base data entity has a list form (its
// default list); other forms have none.
package kd.bos.form;

import standin.Meta;

public class FormMetadataCache {
    /** The metadata of the entity's list form, or null when it has none. */
    public static Object getListFormConfig(String entityNumber) {
        String kind = Meta.kind(entityNumber);
        return Meta.find(entityNumber) != null && ("bill".equals(kind) || "base".equals(kind)) ? Meta.find(entityNumber) : null;
    }
}
