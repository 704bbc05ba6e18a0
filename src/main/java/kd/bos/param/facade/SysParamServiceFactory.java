/*
 * Hands out one shared facade whose lambda calls Boolean.getBoolean on every getNoOrgFlag call, so
 * a later change to the param.noorg property takes effect without a restart.
 */
package kd.bos.param.facade;

/**
 * 系统参数服务门面工厂。无组织标志取自系统属性 param.noorg，默认 false（按组织）。
 */
public class SysParamServiceFactory {

    private static final ISysParamServiceFacade facade = () -> Boolean.getBoolean("param.noorg");

    public static ISysParamServiceFacade getFacade() {
        return facade;
    }
}
