// Stand-in for the host platform's form plug-in contract.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);
}
