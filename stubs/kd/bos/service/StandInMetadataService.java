/*
 * Stand-in for the platform's metadata service: it keeps only permission-control metadata. The
 * entities whose front access is closed are listed, comma-separated, in the JVM system property
 * "standin.frontclosed"; for those it answers {"allowFrontAccess":false}, for any other "" (no
 * metadata). The metadata type and key are not looked at.
 */
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

class StandInMetadataService implements MetadataService {

    @Override
    public String loadEntityRuntimeMeta(String entityId, int type, String key) {
        for (String closed : System.getProperty("standin.frontclosed", "").split(",")) {
            if (closed.trim().equals(entityId)) {
                return "{\"allowFrontAccess\":false}";
            }
        }
        return "";
    }
}
