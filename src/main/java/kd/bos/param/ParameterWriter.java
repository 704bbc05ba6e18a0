/*
 * Passes parameter writes to one ParameterWriterServiceImpl built at class load. It covers system
 * parameters by positional keys or an AppParam, bill parameters, user and list options, and custom
 * user values, plus deleting custom values by a filter string with SQL parameters. Payloads are
 * JSON strings handed on unchanged.
 */
package kd.bos.param;

import kd.bos.dataentity.SqlParameter;
import kd.bos.entity.param.AppParam;
import kd.bos.param.impl.ParameterWriterServiceImpl;
import kd.bos.param.service.IParameterWriterService;

/**
 * 参数写入的静态入口，转调 IParameterWriterService。
 */
public class ParameterWriter {

    private static final IParameterWriterService writerService = new ParameterWriterServiceImpl();

    public static void saveSystemParameter(String cloudId, String appId, String viewType, long orgId,
        long acctBookId, String jsonData) {
        writerService.saveSystemParameter(cloudId, appId, viewType, orgId, acctBookId, jsonData);
    }

    public static void saveSystemParameter(AppParam appParam, String jsonData) {
        writerService.saveSystemParameter(appParam, jsonData);
    }

    public static void saveBillParameter(String formId, String jsonData) {
        writerService.saveBillParameter(formId, jsonData);
    }

    /**
     * isListOption picks between the two kinds UserParaType names; the service interface also has
     * an overload that takes UserParaType directly.
     */
    public static void saveUserOptionParameter(long userId, String formId, String extend, String jsonData,
        boolean isListOption) {
        writerService.saveUserOptionParameter(userId, formId, extend, jsonData, isListOption);
    }

    public static void saveUserCustParameter(long userId, String formId, String paramKey, String paramValue) {
        writerService.saveUserCustParameter(userId, formId, paramKey, paramValue);
    }

    public static void deleteUserCustParameter(String filter, SqlParameter[] params) {
        writerService.deleteUserCustParameter(filter, params);
    }
}
