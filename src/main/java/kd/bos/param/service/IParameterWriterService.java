/*
 * Declares the write side of parameters: system parameters by AppParam or positional keys, bill
 * and bill-type parameters, user and list options, custom user values, a map-based save that
 * returns a ParamOperationResult, and removal of cached parameters for a cloud and app.
 */
package kd.bos.param.service;

import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.param.constant.UserParaType;

/**
 * 参数写入服务接口
 */
public interface IParameterWriterService {

    void saveSystemParameter(String cloudId, String appId, String viewType, long orgId, long acctBookId,
        String jsonData);

    void saveSystemParameter(AppParam appParam, String jsonData);

    @Deprecated
    void saveSystemParameter(String viewType, long orgId, long acctBookId, String subSystem, String jsonData);

    @Deprecated
    void saveSystemParameter(long orgId, long acctBookId, String subSystem, String jsonData);

    void saveBillParameter(String formId, String jsonData);

    void saveBillParameter(String formId, Map<String, Object> params);

    /**
     * The user-versus-list choice is given either as a boolean or as a UserParaType.
     */
    void saveUserOptionParameter(long userId, String formId, String extend, String jsonData, boolean isListOption);

    void saveUserOptionParameter(long userId, String bizFormId, String extend, UserParaType paraType,
        String jsonData);

    void saveUserCustParameter(long userId, String formId, String paramKey, String paramValue);

    void deleteUserCustParameter(String filter, SqlParameter[] params);

    void saveBillTypeParameter(String formId, long billTypeId, String jsonData);

    ParamOperationResult saveSmallKParameter(Map<String, Object> params);

    /**
     * One method drops the single cached entry for a cloud and app, the other the batch entries.
     */
    void removeParameterCache(String cloudId, String appId);

    void removeBatchParameterCache(String cloudId, String appId);
}
