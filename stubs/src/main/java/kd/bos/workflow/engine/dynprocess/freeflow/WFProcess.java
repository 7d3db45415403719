/*
 * Stand-in for the Cosmic workflow class kd.bos.workflow.engine.dynprocess.freeflow.WFProcess: a
 * process model with its variables. Holds only the members this project calls.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class WFProcess implements Serializable {
    private static final long serialVersionUID = 1L;

    private LocaleString name;
    private String entraBill;
    private String entraBillName;
    private String entraBillId;
    private String processType = "AuditFlow";
    private List<WFVariable> variables = new ArrayList<>();

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getEntraBill() {
        return entraBill;
    }

    public String getEntraBillName() {
        return entraBillName;
    }

    public String getEntraBillId() {
        return entraBillId;
    }

    /** the bill the process runs for */
    public void setEntraBill(String entraBill, String entraBillName, String entraBillId) {
        this.entraBill = entraBill;
        this.entraBillName = entraBillName;
        this.entraBillId = entraBillId;
    }

    public String getProcessType() {
        return processType;
    }

    public List<WFVariable> getVariables() {
        return variables;
    }
}
