// Stand-in for the host platform's tenant settings: a tenant property is read from the JVM system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
