/*
 * Form plugin for a parameter-binding dialog. On new data it copies the caller's "modelType"
 * custom parameter into the model. When "btnok" is clicked it returns the selected "formid_id"
 * value to the parent view and closes.
 */
package kd.bos.designer;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 绑定参数设置插件
 */
public class BindParameterPlugin extends AbstractFormPlugin {


    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获得页面传进来的模型类型
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        this.getModel().setValue("modelType", modelType);
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            //传id回父级页面
            this.getView().returnDataToParent(this.getModel().getValue("formid_id"));
            this.getView().close();
        }

    }
}
