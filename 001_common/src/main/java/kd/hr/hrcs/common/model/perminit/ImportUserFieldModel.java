/*
 * Serializable user field permission type whose only member is its serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:用户字段权限
 */
public class ImportUserFieldModel implements Serializable {
    private static final long serialVersionUID = -4404440466658577365L;
}
