/*
 * Dimension model for permission initialization, a PermInitBaseModel with its own
 * serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:维度模型
 */
public class DimInitModel extends PermInitBaseModel implements Serializable {
    private static final long serialVersionUID = -1713883441940415747L;
}
