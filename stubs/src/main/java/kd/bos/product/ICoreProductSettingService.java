// Stand-in for the host platform's product settings service: the project only asks it to drop its cache.
package kd.bos.product;

public interface ICoreProductSettingService {
    void clearAllCache();
}
