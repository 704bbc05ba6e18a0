/*
 * Passes parameter reads to a single ParameterReaderServiceImpl built at class load. The reads
 * cover bill parameters as an entity or a cached BillParam, the public parameter, system
 * parameters by cloud, app, view type, org and book, user, list and custom user values, published
 * parameter objects and account-book lookups. Each method hands its arguments on unchanged and
 * returns the service result, so null handling and caching belong to the implementation.
 */
package kd.bos.param;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;

/**
 * 参数读取的静态入口，转调 IParameterReaderService。
 */
public class ParameterReader {

    private static final IParameterReaderService readerService = new ParameterReaderServiceImpl();

    public static DynamicObject getBillParameter(String formId) {
        return readerService.getBillParameter(formId);
    }

    public static BillParam loadBillParameterFormCache(String formId) {
        return readerService.loadBillParameterFormCache(formId);
    }

    public static DynamicObject getPublicParameter() {
        return readerService.getPublicParameter();
    }

    /**
     * Only the positional form is exposed here, although IParameterReaderService also declares an
     * AppParam overload of loadSystemParameterFromCache.
     */
    @Deprecated
    public static Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType,
        long orgId, long acctBookId) {
        return readerService.loadSystemParameterFromCache(cloudId, appId, viewType, orgId, acctBookId);
    }

    public static DynamicObject getUserOptionParameter(Long userId, String formId, String extend) {
        return readerService.getUserOptionParameter(userId, formId, extend);
    }

    /**
     * userId is a primitive long here, while getUserOptionParameter and getUserCustParameter take
     * a Long, so a caller holding a null Long fails on unboxing before this call.
     */
    public static DynamicObject getListOptionParameter(long userId, String formId, String listOption,
        String extend) {
        return readerService.getListOptionParameter(userId, formId, listOption, extend);
    }

    public static String getUserCustParameter(Long userId, String formId, String paramKey) {
        return readerService.getUserCustParameter(userId, formId, paramKey);
    }

    public static ParamPublishObject getParameterObject(String cloudId, String appId) {
        return readerService.getParameterObject(cloudId, appId);
    }

    public static List<ParamPublishObject> getParameterObjects(String cloudId, String appId) {
        return readerService.getParameterObjects(cloudId, appId);
    }

    public static Object queryAcctBookId(String cloudId, String appId, String viewType, long orgId) {
        return readerService.queryAcctBookId(cloudId, appId, viewType, orgId);
    }

    public static Map<String, Long> queryAcctBook(AppParam appParam) {
        return readerService.queryAcctBook(appParam);
    }
}
