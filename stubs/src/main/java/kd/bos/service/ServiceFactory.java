// Stand-in for the host platform's service lookup: a registry of service instances by interface, with plain defaults.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteServiceImpl;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.org.api.IOrgService;
import kd.bos.org.service.OrgServiceImpl;
import kd.bos.product.CoreProductSettingServiceImpl;
import kd.bos.product.ICoreProductSettingService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ICoreProductSettingService.class, new CoreProductSettingServiceImpl());
        register(IInteService.class, new InteServiceImpl());
        register(ILogService.class, new LogServiceImpl());
        register(IOrgService.class, new OrgServiceImpl());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /** Used by the host runner and tests to add or replace a service; null removes it. */
    public static <T> void register(Class<T> type, T service) {
        if (service == null) {
            SERVICES.remove(type);
        } else {
            SERVICES.put(type, service);
        }
    }
}
