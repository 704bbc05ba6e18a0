/*
 * Writes operation log entries for system parameter actions through the platform log service,
 * filling user, org, client type, IP and time from the current request context. Both public entry
 * points catch and log any exception, so a failed log write never reaches the caller.
 */
package kd.bos.param;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 参数平台操作日志工具类
 *
 */
public class ParamOpLogUtils {
    /**
     * Obtained once when the class loads and shared by all calls.
     */
    private static ILogService logService = ServiceFactory.getService(ILogService.class);
    private static Log log = LogFactory.getLog(ParamOpLogUtils.class);

    /**
     * 记录系统参数的操作日志
     * @param appId 应用ID
     * @param entityId 实体ID
     * @param opKey 操作标识
     * @param keyWord 关键字
     */
    public static void addLog(String appId, String entityId, String opKey, String keyWord){
        try {
            // This overload passes an empty operation name.
            logService.addLog(buildLogInfo(appId, entityId, opKey, "", keyWord));
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 记录系统参数的操作日志
     * @param view 视图
     * @param opKey 操作标识
     * @param opName 操作名称/操作定位符
     * @param keyWord 关键字
     */
    public static void addLog(IFormView view, String opKey, String opName, String keyWord) {
        try {
            logService.addLog(buildLogInfo(view, opKey, opName, keyWord));
        } catch (Exception e) {
            log.error(e);
        }
    }

    private static AppLogInfo buildLogInfo(IFormView view, String opKey, String opName, String keyWord) {
        // The app id comes from the view's show parameter; for a list view, the entity recorded is
        // the bill form id rather than the view's own entity id.
        String appId = view.getFormShowParameter().getAppId();
        String entityId = view.getEntityId();
        if (view instanceof IListView) {
            entityId = ((IListView) view).getBillFormId();
        }
        return buildLogInfo(appId, entityId, opKey, opName, keyWord);
    }

    private static AppLogInfo buildLogInfo(String appId, String entityId, String opKey, String opName, String keyWord) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        // The given app value is looked up as an app number, and the id found is what gets stored
        // as the business app id.
        String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(appId);
        logInfo.setBizAppID(bizAppid);
        logInfo.setBizObjID(entityId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // Operation key and name are set together in one call, and keyWord is recorded as given.
        logInfo.setOpName(opKey, opName);
        logInfo.setKeyWord(keyWord);
        return logInfo;
    }
}
