/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.entity.DataEntityState:
 * whether a data object came from the database. Holds only the members this project calls.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
