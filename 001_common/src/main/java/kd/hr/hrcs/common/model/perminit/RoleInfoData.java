/*
 * Serializable type for role information read from Excel, holding only its serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:excel角色信息
 */
public class RoleInfoData implements Serializable {
    private static final long serialVersionUID = -4510247429864426654L;
}
