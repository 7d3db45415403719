/*
 * Stand-in for the Cosmic platform class kd.bos.entity.QueryEntityType: a query entity joined on a
 * main entity. Holds only the members this project calls.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    private final MainEntityType mainEntityType;

    public QueryEntityType(String name, MainEntityType mainEntityType) {
        super(name);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
