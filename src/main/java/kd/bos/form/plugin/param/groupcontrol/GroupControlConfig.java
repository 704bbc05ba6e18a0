/*
 * One org's group-control settings, created with empty defaults and filled by
 * GroupControlUtil.getParamGroupControlConfig from the flockfields and fparamconfig JSON of its
 * parameter row.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织的集团控制配置：锁定字段及已选参数配置
 */
public class GroupControlConfig {
    /**
     * 字段标识 -> 是否锁定
     */
    private Map<String, Boolean> lockFieldMap = new HashMap<>(10);
    /**
     * 已选参数配置
     */
    private SelectParamConfig selectParamConfig = new SelectParamConfig();

    /**
     * Returns the held map itself, so the putAll in getParamGroupControlConfig changes this config
     * directly.
     */
    public Map<String, Boolean> getLockFieldMap() {
        return lockFieldMap;
    }

    public void setLockFieldMap(Map<String, Boolean> lockFieldMap) {
        this.lockFieldMap = lockFieldMap;
    }

    public SelectParamConfig getSelectParamConfig() {
        return selectParamConfig;
    }

    public void setSelectParamConfig(SelectParamConfig selectParamConfig) {
        this.selectParamConfig = selectParamConfig;
    }
}
