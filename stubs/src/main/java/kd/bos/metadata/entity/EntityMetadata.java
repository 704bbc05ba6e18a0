// Stand-in for the host platform's design metadata of an entity: its fields by key, from the entity's JSON
// ("fields" and "rangeFields": {key, start, end} for time ranges stored as two fields).
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public class EntityMetadata {

    private final JSONObject metadata;

    public EntityMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public Field<?> getFieldByKey(String key) {
        JSONArray ranges = metadata == null ? null : metadata.getJSONArray("rangeFields");
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            if (key.equals(range.getString("key"))) {
                TimeRangeField field = new TimeRangeField();
                field.setKey(key);
                field.setStartDateFieldKey(range.getString("start"));
                field.setEndDateFieldKey(range.getString("end"));
                return field;
            }
        }
        JSONArray fields = metadata == null ? null : metadata.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (key.equals(fields.getJSONObject(i).getString("key"))) {
                Field<Object> field = new Field<>();
                field.setKey(key);
                return field;
            }
        }
        return null;
    }
}
