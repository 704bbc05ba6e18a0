/*
 * Shows or hides panels of the current parameter form according to the "pluginParam" custom
 * parameter. That parameter is a JSON map whose optional "showPanel" and "hidePanel" lists hold
 * panel keys. The form's runtime metadata supplies its controls. A non-empty showPanel takes
 * precedence and hides every FlexPanelAp directly under the form that it does not name; otherwise
 * the FlexPanelAps named in hidePanel are hidden.
 */
package kd.bos.form.plugin.param;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * 通用参数表单通用动态展示插件.<br>
 *
 */
public class SysParameterViewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String formNum = this.getView().getEntityId();
        String formId = MetadataDao.getIdByNumber(formNum, MetaCategory.Form);
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        List<ControlAp<?>> items = metadata.getItems();
        Object pluginParamStr = this.getView().getFormShowParameter().getCustomParam("pluginParam");
        Map pluginParam;
        // Without the parameter both lists end up empty and nothing is hidden.
        if (pluginParamStr == null) {
            pluginParam = Collections.emptyMap();
        } else {
            pluginParam = SerializationUtils.fromJsonString(pluginParamStr.toString(), Map.class);
        }
        List<String> showPanel = (List) pluginParam.getOrDefault("showPanel", Collections.EMPTY_LIST);
        List<String> hidePanel = (List) pluginParam.getOrDefault("hidePanel", Collections.EMPTY_LIST);
        // 暂时只开放展示或隐藏panel
        if (!showPanel.isEmpty()) {
            for (ControlAp<?> controlAp : items) {
                String controlApKey = controlAp.getKey();
                // Only flex panels whose parent id equals the form's metadata id are checked. With
                // showPanel ["p1"] and top-level panels p1 and p2, p2 is hidden, and panels nested
                // inside them are not changed here.
                if (controlAp instanceof FlexPanelAp && StringUtils.equals(formId, controlAp.getParentId())) {
                    if (showPanel.contains(controlApKey)) {
                        continue;
                    }
                    this.getView().setVisible(Boolean.FALSE, controlApKey);
                }
            }
        } else if (!hidePanel.isEmpty()) {
            for (ControlAp<?> controlAp : items) {
                String controlApKey = controlAp.getKey();
                // Unlike the showPanel branch, hidePanel matches flex panels at any depth.
                if (controlAp instanceof FlexPanelAp && hidePanel.contains(controlApKey)) {
                    this.getView().setVisible(Boolean.FALSE, controlApKey);
                }
            }
        }

    }

    /**
     * Builds an anchor item whose caption is the control's localized name and whose target is the
     * control's key.
     */
    private AnchorItems createAnchorItem(ControlAp<?> controlAp) {
        AnchorItems item = new AnchorItems();
        item.setCaption(controlAp.getName().getLocaleValue());
        item.setTarget(controlAp.getKey());
        return item;
    }

}
