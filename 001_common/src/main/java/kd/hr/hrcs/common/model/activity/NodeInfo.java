/*
 * One cell of a front-end flow chart. Its type is fixed at construction; its name, flow node id,
 * activity id, approval status rows and extra properties stay null until set.
 */
package kd.hr.hrcs.common.model.activity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 前端绘制的流程图中的一个格子（nodeType 为 0 表示空白）
 */
public class NodeInfo implements Serializable {
    private static final long serialVersionUID = -6101305532262616207L;

    private int nodeType;
    private String name;
    // 流程节点id
    private String nodeId;
    // 活动id
    private String id;
    // 节点的审批状态信息
    private List<Map<String, String>> nodeInfo;
    private Map<String, Object> extProps;

    /**
     * nodeType has no setter, so the cell type chosen here lasts for the object's life; per the
     * class comment, 0 marks a blank cell.
     */
    public NodeInfo(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeType() {
        return nodeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Map<String, String>> getNodeInfo() {
        return nodeInfo;
    }

    /**
     * Each map in the list is one status row of string keys and values; the setter stores the list
     * reference it is given.
     */
    public void setNodeInfo(List<Map<String, String>> nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String, Object> extProps) {
        this.extProps = extProps;
    }
}
