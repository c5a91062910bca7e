/*
 * Stand-in for the platform's metadata service type; ServiceFactory hands out the stand-in
 * implementation.
 */
package kd.bos.service.metadata;

public interface MetadataService {

    String loadEntityRuntimeMeta(String entityId, int type, String key);
}
