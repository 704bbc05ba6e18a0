/*
 * Declares the read side of parameters: bill and bill-type parameters, the public parameter
 * optionally by a named form, system parameters for one org or a batch of orgs, user, list and
 * custom user values, published parameter objects, account-book lookups and custom parameter maps.
 * Many reads exist twice, once returning a DynamicObject and once a map loaded from cache, and
 * positional forms are deprecated beside AppParam ones.
 */
package kd.bos.param.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.param.ParamPublishObject;

/**
 * 参数读取服务接口
 */
public interface IParameterReaderService {

    DynamicObject getBillParameter(String formId);

    BillParam loadBillParameterFormCache(String formId);

    Map<String, Object> loadBillParameterObjectFromCache(String formId);

    DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId);

    Map<String, Object> loadPublicParameterFromCache();

    Map<String, Object> loadPublicParameterFromCache(String publicParamFormId);

    DynamicObject getPublicParameter();

    DynamicObject getPublicParameter(String publicParamFormId);

    @Deprecated
    DynamicObject getSystemParameter(String cloudId, String appId, String viewType, long orgId,
        long acctBookId);

    DynamicObject getSystemParameter(AppParam appParam);

    @Deprecated
    Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType, long orgId,
        long acctBookId);

    Map<String, Object> loadSystemParameterFromCache(AppParam appParam);

    /**
     * Batch reads return a map of string keys to value maps; the deprecated forms take the orgs as
     * a list of ids, the current ones an AppParam.
     */
    @Deprecated
    Map<String, Map<String, Object>> loadBatchSystemParameterByOrg(String cloudId, String appId, String viewType,
        List<Long> orgIds, long acctBookId);

    Map<String, Map<String, Object>> loadBatchSystemParameterByBatchOrg(AppParam appParam);

    @Deprecated
    Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(String cloudId, String appId,
        String viewType, List<Long> orgIds, long acctBookId);

    Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(AppParam appParam);

    @Deprecated
    DynamicObject getSystemParameter(String cloudId, String appId, long orgId, long acctBookId);

    DynamicObject getUserOptionParameter(Long userId, String formId, String extend);

    DynamicObject getListOptionParameter(long userId, String formId, String listOption, String extend);

    boolean isExistListOptionParameter(long userId, String formId, String listOption, String extend);

    String getUserCustParameter(Long userId, String formId, String paramKey);

    ParamPublishObject getParameterObject(String cloudId, String appId);

    ParamPublishObject getPublicObject(String publicParamFormId);

    String getParameterFormId(String subSystem);

    List<ParamPublishObject> getParameterObjects(String cloudId, String appId);

    ParamPublishObject getParameterObjByFormId(String paramFormId);

    /**
     * queryAcctBookId returns a plain Object, while queryAcctBook returns a map from string to
     * Long for an AppParam.
     */
    Object queryAcctBookId(String cloudId, String appId, String viewType, long orgId);

    Map<String, Long> queryAcctBook(AppParam appParam);

    /**
     * Custom parameters come back as string-to-string maps; after the app console saves key appkey
     * with value 1, the app form yields exactly {appkey=1}.
     */
    Map<String, String> loadCustomParameterFromCache(CustomParam customParam);

    Map<String, String> loadAppCustomParameterFromCache(AppCustomParam customParam);
}
