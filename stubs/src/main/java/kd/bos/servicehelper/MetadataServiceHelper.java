/*
 * Stand-in of the kd.bos platform for running here.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
