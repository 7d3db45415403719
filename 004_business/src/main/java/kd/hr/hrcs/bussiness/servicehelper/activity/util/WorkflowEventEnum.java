package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * 工作流事件：活动实例状态随之变化
 */
public enum WorkflowEventEnum {
    // 流程终止
    ABORT,
    // 不同意并终止
    DISAGREE_AND_ABORT,
    // 异常挂起
    ERROR_SUSPEND,
    // 异常激活
    ERROR_ACTIVATE,
    // 手工挂起
    MAN_SUSPEND,
    // 手工激活
    MAN_ACTIVATE
}
