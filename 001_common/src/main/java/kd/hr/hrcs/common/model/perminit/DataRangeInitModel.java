/*
 * Data range model for permission initialization, a PermInitBaseModel with its own
 * serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:数据范围模型
 */
public class DataRangeInitModel extends PermInitBaseModel implements Serializable {
    private static final long serialVersionUID = -613232066263363678L;
}
