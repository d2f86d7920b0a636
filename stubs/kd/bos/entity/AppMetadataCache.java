// Stand-in for the platform: the business apps, answered from bos_devportal_bizapp records.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    /** The app with this number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"));
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
