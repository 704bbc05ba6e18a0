/*
 * Opens the bos_param_console form in a new main tab when the gotoapp control is clicked, passing
 * the model's textfield value as the switchToApp custom parameter.
 */
package kd.bos.param.testplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestSwitchToCustomAppPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Without this registration, the click handler below never fires for gotoapp.
		addClickListeners("gotoapp");
	}
	@Override
	public void click(EventObject evt) {
		
		if("gotoapp".equals(((Control) evt.getSource()).getKey())){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_param_console");
			Object textfield = getModel().getValue("textfield");
			showParameter.setCustomParam("switchToApp", textfield);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		}
	}
	
	
}
