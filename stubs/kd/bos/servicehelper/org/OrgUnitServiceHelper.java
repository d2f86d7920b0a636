// Stand-in for the platform: the organization tree (bos_org records and their parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The organizations given and those below them: every level with includeAllSub, else the children. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeAllSub) {
        List<Long> orgs = new ArrayList<>(orgIds);
        for (int i = 0; i < orgs.size() && (includeAllSub || i < orgIds.size()); i++) {
            for (DynamicObject child : Store.query("bos_org", new QFilter("parent.id", "=", orgs.get(i)))) {
                Long id = (Long) child.getPkValue();
                if (!orgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return orgs;
    }
}
