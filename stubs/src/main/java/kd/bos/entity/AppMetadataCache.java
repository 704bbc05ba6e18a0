// Stand-in for the host platform's app metadata cache: an app of bos_devportal_bizapp by id or number.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appIdOrNumber) {
        QFilter filter = new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber));
        Map<Object, DynamicObject> apps = ORM.load(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"), new QFilter[]{filter});
        if (apps.isEmpty()) {
            throw new IllegalArgumentException("No app " + appIdOrNumber);
        }
        DynamicObject app = apps.values().iterator().next();
        return new AppInfo(app.getString("id"), app.getString("number"), app.getString("orgfunc"));
    }
}
