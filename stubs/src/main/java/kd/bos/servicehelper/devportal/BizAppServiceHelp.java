// Stand-in for the host platform's business app helper: apps of bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    /** The id of the app with that number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObjectCollection apps = ORM.create().query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }
}
