/*
 * Holds one organization node. Its id, parent id, boId and long number are fixed at construction
 * and have no setters; its effective and expiry dates stay null until they are set.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织信息
 */
public class OrgInfo implements Serializable {
    private static final long serialVersionUID = 6712836512803457013L;

    private Long id;
    private Long parentId;
    private Long boId;
    private String longNumber;
    // 生效日期
    private Date bsedTime;
    // 失效日期
    private Date bsledTime;

    /**
     * Arguments go straight to the fields in the order id, parentId, boId, longNumber; all four
     * are reference types, so any of them may be null.
     */
    public OrgInfo(Long id, Long parentId, Long boId, String longNumber) {
        this.id = id;
        this.parentId = parentId;
        this.boId = boId;
        this.longNumber = longNumber;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getBoId() {
        return boId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Date getBsedTime() {
        return bsedTime;
    }

    public void setBsedTime(Date bsedTime) {
        this.bsedTime = bsedTime;
    }

    public Date getBsledTime() {
        return bsledTime;
    }

    public void setBsledTime(Date bsledTime) {
        this.bsledTime = bsledTime;
    }
}
