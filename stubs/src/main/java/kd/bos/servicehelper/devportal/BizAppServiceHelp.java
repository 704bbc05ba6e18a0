// Stand-in for the host platform's business app helper: an app number is used as its own id for now.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
