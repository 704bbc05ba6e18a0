/*
 * Turns an org view type number into its name by querying bos_org_biz.
 */
package kd.bos.form.plugin.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数控制台工具类。
 */
public class ParameterUtils {

    /**
     * 组织视图类型编码转名称，找不到时返回编码本身。
     */
    public static String getViewTypeName(String viewTypeId) {
        // Only fname is fetched, filtered on fnumber equal to the given code; for an unknown code
        // such as "x" the result is "x".
        DynamicObject viewType = QueryServiceHelper.queryOne("bos_org_biz", "fname",
            new QFilter[] {new QFilter("fnumber", "=", viewTypeId)});
        return viewType == null ? viewTypeId : viewType.getString("fname");
    }
}
