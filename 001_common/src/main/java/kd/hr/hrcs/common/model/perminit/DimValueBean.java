/*
 * Serializable dimension value type whose only member is its serialVersionUID.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * @Description:维度值
 */
public class DimValueBean implements Serializable {
    private static final long serialVersionUID = 2342368537743921266L;
}
