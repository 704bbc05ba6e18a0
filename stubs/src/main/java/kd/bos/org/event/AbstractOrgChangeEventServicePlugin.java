// Stand-in for the host platform's plug-in called on an org change event; the host hands it the event.
package kd.bos.org.event;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgChangeCheckReport;

public abstract class AbstractOrgChangeEventServicePlugin {

    protected Log logger = LogFactory.getLog(getClass());

    protected abstract OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt);

    /** The host's call on an event. */
    public OrgChangeCheckReport handleEvent(KDBizEvent evt) {
        return handleEventAndReturnCheckReport(evt);
    }
}
