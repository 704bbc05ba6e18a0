// Stand-in for the host platform's developer environment check: the stand-in is never an OEM environment.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    public static boolean isOEMEnv() {
        return false;
    }
}
