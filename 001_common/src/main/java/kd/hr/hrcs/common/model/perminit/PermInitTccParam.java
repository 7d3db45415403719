/*
 * Wraps a single PermInitRecord so it can be passed where the framework expects a Param. Because
 * it is Serializable, the record it holds is serialized along with it.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

import kd.bos.kdtx.common.Param;

public class PermInitTccParam implements Param, Serializable {

    private static final long serialVersionUID = -5879779838360294560L;

    private PermInitRecord initRecord;

    /**
     * Leaves initRecord null until setInitRecord runs.
     */
    public PermInitTccParam() {
    }

    public PermInitTccParam(PermInitRecord initRecord) {
        this.initRecord = initRecord;
    }

    public PermInitRecord getInitRecord() {
        return initRecord;
    }

    public void setInitRecord(PermInitRecord initRecord) {
        this.initRecord = initRecord;
    }
}
