// Stand-in for the host platform's session of open pages.
package kd.bos.mvc;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.getPages().get(pageId);
    }
}
