// Stand-in for the platform: the current user, and a user's main organization (bos_user records).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main organization, 0 when the user is not stored or has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
