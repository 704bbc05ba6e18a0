// Stand-in for the host platform's push/link-query layout dialogs: they start from the "configData" they are
// given, and OK returns {"configData", "showContent"} as JSON to the opener.
package kd.bos.botp.form;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LayoutConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("configdata", getView().getFormShowParameter().getCustomParam("configData"));
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("configData", getModel().getValue("configdata"));
            data.put("showContent", getModel().getValue("showcontent"));
            getView().returnDataToParent(SerializationUtils.toJsonString(data));
            getView().close();
        }
    }
}
