/*
 * Serializable user and employee permission status type, holding only its serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:用户员工权限状态
 */
public class ObjStatus implements Serializable {
    private static final long serialVersionUID = 4521948044242038966L;
}
