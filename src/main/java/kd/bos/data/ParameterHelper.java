/*
 * Passes five parameter-helper calls to one ParameterHelperServiceImpl held in a static field and
 * returns its results unchanged. Callers get bill parameters, locked parameter names, superior org
 * ids, merged parameter values and org-formatted rows without building a service themselves, so
 * null and empty input behave as the implementation decides.
 */
package kd.bos.data;

import java.util.List;
import java.util.Map;

import kd.bos.data.impl.ParameterHelperServiceImpl;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.param.service.IParameterHelperService;

/**
 * 参数辅助的静态入口，转调 IParameterHelperService。
 */
public class ParameterHelper {

    /**
     * Built once at class load and shared by every call, so any state inside the implementation is
     * shared by all callers.
     */
    private static final IParameterHelperService helperService = new ParameterHelperServiceImpl();

    public static BillParam getBillParam(String formId) {
        return helperService.getBillParam(formId);
    }

    public static List<String> getLockedParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems,
        List<Long> orgList) {
        return helperService.getLockedParameterPlus(rows, paramItems, orgList);
    }

    public static List<Long> getSuperiorOrgIds(long orgId, String viewType) {
        return helperService.getSuperiorOrgIds(orgId, viewType);
    }

    public static Map<String, Object> handleParameterPlus(Map<ParamKey, ParamRow> rows, List<String> paramItems,
        long orgId, List<Long> parentOrgIds) {
        return helperService.handleParameterPlus(rows, paramItems, orgId, parentOrgIds);
    }

    public static List<Map<String, Object>> getOrgsFormatParams(DynamicObjectCollection existData, String formId) {
        return helperService.getOrgsFormatParams(existData, formId);
    }
}
