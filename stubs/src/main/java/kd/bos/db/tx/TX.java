/*
 * Stand-in of the kd.bos platform for running here: opens a transaction over the in-memory store.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
