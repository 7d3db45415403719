/*
 * Serializable base class extended by the role, dimension, data range and field permission models.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:权限初始化模型基类
 */
public class PermInitBaseModel implements Serializable {
    private static final long serialVersionUID = 3858882711641874327L;
}
