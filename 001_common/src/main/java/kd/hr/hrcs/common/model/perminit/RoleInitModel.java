/*
 * Role model for permission initialization, a PermInitBaseModel with its own serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:角色模型
 */
public class RoleInitModel extends PermInitBaseModel implements Serializable {
    private static final long serialVersionUID = 466160511499344214L;
}
