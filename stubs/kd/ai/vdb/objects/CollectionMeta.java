// Stand-in for the vector database client's collection description: a name and its fields in
// column order. Search results also name the field that holds the score.
package kd.ai.vdb.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionMeta {

    private String name;

    private final List<FieldMeta> fields = new ArrayList<>();

    private FieldMeta scoreField;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addField(FieldMeta field) {
        fields.add(field);
    }

    public FieldMeta[] getFields() {
        return fields.toArray(new FieldMeta[0]);
    }

    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    public FieldMeta getIdField() {
        return fields.stream().filter(field -> field instanceof IdFieldMeta).findFirst().orElse(null);
    }

    public FieldMeta getScoreField() {
        return scoreField;
    }

    public void setScoreField(FieldMeta scoreField) {
        this.scoreField = scoreField;
        addField(scoreField);
    }
}
