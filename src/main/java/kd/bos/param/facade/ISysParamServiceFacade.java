package kd.bos.param.facade;

/**
 * 系统参数服务门面。
 */
public interface ISysParamServiceFacade {

    /**
     * @return true 表示无组织模式（按组织 0、视图类型 "0" 读写参数）
     */
    boolean getNoOrgFlag();
}
