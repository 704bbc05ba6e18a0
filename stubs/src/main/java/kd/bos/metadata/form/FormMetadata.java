// Stand-in for the host platform's design metadata of a form: its controls ("controls" of the form's JSON;
// type "flexpanel" is a flex panel; a control without "parent" sits on the form itself).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id, JSONObject metadata) {
        JSONArray controls = metadata == null ? null : metadata.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            ControlAp<?> item = "flexpanel".equals(control.getString("type")) ? new FlexPanelAp() : new ControlAp<>();
            item.setKey(control.getString("key"));
            item.setParentId(control.getString("parent") == null ? id : control.getString("parent"));
            item.setName(new LocaleString(control.getString("name") == null ? control.getString("key") : control.getString("name")));
            items.add(item);
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
