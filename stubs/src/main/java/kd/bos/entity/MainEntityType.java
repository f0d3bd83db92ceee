/*
 * Stand-in of the kd.bos platform for running here: an entity's metadata, its name alone.
 */
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
