/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem:
 * an item of the formula editor's tree.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNodeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String name;
    private String number;
    private final List<TreeNodeItem> children = new ArrayList<>();

    public TreeNodeItem(String id, String parentId, String name, String number) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public List<TreeNodeItem> getChildren() {
        return children;
    }
}
