/*
 * Stand-in for the Cosmic platform class kd.bos.db.tx.TX: a transaction over the in-memory store.
 * A nested required() joins the outer transaction; a rollback marked anywhere in it restores the
 * store as it was when the outermost one began, when that one closes.
 * Holds only the members this project calls.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return TXHandle.begin();
    }
}
