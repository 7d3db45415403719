/*
 * Declares workflow node queries: the runtime activity nodes of one bill as a map, the flow nodes
 * for a list of bills, and one flow node rendered as a string for drawing.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;

/**
 * 查询工作流节点服务 API
 */
public interface IHRCSActivityWfQueryService {

    Map<String, Object> queryRuntimeActivityNode(DynamicObject bill);

    List<WFFlowNode> queryWFFlowNodes(List<DynamicObject> bills);

    String turnToPaintableData(WFFlowNode flowNodes);
}
