/*
 * Stand-in for the Cosmic platform class kd.bos.designer.query.QueryEntityTreeNode: an entity of a
 * query (joined) entity, with the entities joined to it. Holds only the members this project calls.
 */
package kd.bos.designer.query;

import java.util.List;

public class QueryEntityTreeNode {
    private String entityNumber;
    private String entityAlias;
    private List<QueryEntityTreeNode> childList;

    public QueryEntityTreeNode(String entityNumber, String entityAlias, List<QueryEntityTreeNode> childList) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.childList = childList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }
}
