/*
 * Stand-in for the platform's service factory: hands out the stand-in implementations of
 * IExportService (StandInExportService) and MetadataService (StandInMetadataService); null for any
 * other service type.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IExportService.class, new StandInExportService());
        SERVICES.put(MetadataService.class, new StandInMetadataService());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
