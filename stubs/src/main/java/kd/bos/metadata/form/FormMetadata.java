// Stand-in for the host platform's design metadata of a form, from its JSON: the form itself first, then its
// "controls" (type "flexpanel" and "panel" are containers; "parent" names the container, else the form), then
// a control per field ("parent" of the field names its container; "hidden": true hides it).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id, JSONObject metadata) {
        FormAp form = new FormAp();
        form.setId(id);
        form.setKey(id);
        form.setName(new LocaleString(metadata == null || metadata.getString("caption") == null ? id : metadata.getString("caption")));
        items.add(form);
        JSONArray controls = metadata == null ? null : metadata.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            String type = control.getString("type");
            add(control, id, "flexpanel".equals(type) ? new FlexPanelAp() : "panel".equals(type) ? new ContainerAp<>() : new ControlAp<>());
        }
        JSONArray fields = metadata == null ? null : metadata.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            add(fields.getJSONObject(i), id, new FieldAp());
        }
        Map<String, ControlAp<?>> byId = new LinkedHashMap<>();
        items.forEach(item -> byId.put(item.getId(), item));
        for (ControlAp<?> item : items) {
            ControlAp<?> parent = byId.get(item.getParentId());
            if (parent instanceof ContainerAp && parent != item) {
                ((ContainerAp<?>) parent).getItems().add(item);
            }
        }
    }

    private void add(JSONObject json, String formId, ControlAp<?> item) {
        item.setId(json.getString("key"));
        item.setKey(json.getString("key"));
        item.setParentId(json.getString("parent") == null ? formId : json.getString("parent"));
        item.setName(new LocaleString(json.getString("name") == null ? json.getString("key") : json.getString("name")));
        item.setHidden(Boolean.TRUE.equals(json.getBoolean("hidden")));
        items.add(item);
    }

    /** Indexes the items by id; they are indexed as they are read here. */
    public void createIndex() {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
