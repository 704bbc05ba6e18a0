// Stand-in for the host platform's initial-edition check: the stand-in is never an initial edition.
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {

    public static boolean isInitailVersion(int productType) {
        return false;
    }
}
