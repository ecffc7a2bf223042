// Stand-in for the vector database client's query: a collection, how many rows at most, the
// fields to return and a filter that selects and scores the rows.
package kd.ai.vdb;

public class QueryParameters {

    private final String collectionName;

    private final int top;

    private final String[] selectFields;

    private Filter filter;

    public QueryParameters(String collectionName, int top, String[] selectFields) {
        this.collectionName = collectionName;
        this.top = top;
        this.selectFields = selectFields;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getTop() {
        return top;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
