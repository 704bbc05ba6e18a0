// Stand-in for the host platform's design metadata of an entity, from the entity's JSON: the entity itself
// (a bill entity when it binds a bill parameter form), then its fields. A field's design class comes from its
// "fieldType" (radio, radiogroup, billstatus, modifier, useravatar, printcount, flex, basedataprop,
// attachmentcount), else from its type (boolean, picture, icon, attachment); "rangeFields" {key, start, end,
// kind date|time} are ranges stored as two fields; "importable": false marks a field that can't be imported.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * Builds its item list once, in the constructor: the root entity first, which getRootEntity relies
 * on, then one field per "fields" entry, then the range fields. A missing or unknown type gives a
 * plain Field, a field stays importable unless "importable" is false, and getFieldByKey returns
 * the first field with that key, or null.
 */
public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(JSONObject metadata) {
        MainEntity root = metadata.containsKey("billParameter") ? new BillEntity() : new MainEntity();
        root.setKey(metadata.getString("number"));
        if (root instanceof BillEntity) {
            ((BillEntity) root).setBillParameter(metadata.getString("billParameter"));
        }
        items.add(root);
        JSONArray fields = metadata.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject json = fields.getJSONObject(i);
            Field<?> field = field(json.getString("fieldType") != null ? json.getString("fieldType") : json.getString("type"));
            field.setKey(json.getString("key"));
            field.setFieldName(json.getString("column"));
            field.getFeatures().setImportable(!Boolean.FALSE.equals(json.getBoolean("importable")));
            field.setGroupControl(json.getBooleanValue("groupControl"));
            items.add(field);
        }
        JSONArray ranges = metadata.getJSONArray("rangeFields");
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            TimeRangeField field = "date".equals(range.getString("kind")) ? new DateRangeField() : new TimeRangeField();
            field.setKey(range.getString("key"));
            field.setFieldName(range.getString("key"));
            field.setStartDateFieldKey(range.getString("start"));
            field.setEndDateFieldKey(range.getString("end"));
            items.add(field);
        }
    }

    private static Field<?> field(String type) {
        switch (type == null ? "" : type) {
            case "boolean": return new CheckBoxField();
            case "radio": return new RadioField();
            case "radiogroup": return new RadioGroupField();
            case "picture": return new PictureField();
            case "icon": return new IconField();
            case "attachment": return new AttachmentField();
            case "attachmentcount": return new AttachmentCountField();
            case "billstatus": return new BillStatusField();
            case "modifier": return new ModifierField();
            case "useravatar": return new UserAvatarField();
            case "printcount": return new PrintCountField();
            case "flex": return new FlexField();
            case "basedataprop": return new BasedataPropField();
            default: return new Field<>();
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public MainEntity getRootEntity() {
        return (MainEntity) items.get(0);
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
