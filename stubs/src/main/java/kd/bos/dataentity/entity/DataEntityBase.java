/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.entity.DataEntityBase.
 * Holds only the members this project calls.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
