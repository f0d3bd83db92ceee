/*
 * Stand-in of the kd.bos platform for running here: the rows of an entry collection.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
