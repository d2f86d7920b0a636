// Stand-in for the platform: permissions, answered from perm_userpermission records. A record
// grants a user an organization (none: every organization), for an entity and a permission item
// (blank: every entity, every item).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {
    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject grant : Store.query("perm_userpermission", new QFilter("user", "=", userId))) {
            String grantEntity = grant.getString("entity");
            String grantItem = grant.getString("permitem");
            if ((grantEntity == null || grantEntity.isEmpty() || grantEntity.equals(entity))
                    && (grantItem == null || grantItem.isEmpty() || permItem == null || grantItem.equals(permItem))) {
                grants.add(grant);
            }
        }
        return grants;
    }

    /** 1 when the user holds the permission item on the entity in the organization, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        for (DynamicObject grant : grants(userId, entity, permItem)) {
            long org = grant.getLong("org");
            if (org == 0 || org == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject grant : grants(userId, entity, permItem)) {
            long org = grant.getLong("org");
            all |= org == 0;
            if (org != 0 && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
