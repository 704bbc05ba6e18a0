// Stand-in for the host platform's run mode service: no entity is blacklisted here.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    /** The quoted numbers of the entities left out in this run mode, as an SQL list, or "" for none. */
    public static String getEntityNumFromBlacklist() {
        return "";
    }
}
