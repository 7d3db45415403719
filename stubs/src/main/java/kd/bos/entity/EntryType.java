/*
 * Stand-in for the Cosmic platform class kd.bos.entity.EntryType: the type of an entry row.
 */
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
