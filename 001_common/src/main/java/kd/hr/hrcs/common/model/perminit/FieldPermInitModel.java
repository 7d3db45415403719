/*
 * Field permission model for permission initialization, a PermInitBaseModel with its own
 * serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:字段权限模型
 */
public class FieldPermInitModel extends PermInitBaseModel implements Serializable {
    private static final long serialVersionUID = 3419336070891129580L;
}
