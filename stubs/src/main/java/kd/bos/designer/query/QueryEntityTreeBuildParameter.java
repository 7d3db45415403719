/*
 * Stand-in for the Cosmic platform class kd.bos.designer.query.QueryEntityTreeBuildParameter: what
 * a field-picker tree is built from. Holds only the members this project calls.
 */
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private MainEntityType mainType;
    private List<QueryEntityTreeNode> queryEntityList;
    private boolean dynamicText;

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setMainType(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public void setQueryEntityList(List<QueryEntityTreeNode> queryEntityList) {
        this.queryEntityList = queryEntityList;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }
}
