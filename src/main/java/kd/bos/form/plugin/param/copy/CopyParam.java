/*
 * Gathers the settings of one parameter copy run in a mutable bean: the source organization, the
 * target organization ids, whether to update everything, per-application lookup maps, the
 * parameter numbers to copy and the organizations grouped by view type. Every collection starts
 * empty and non-null, and the getters hand out the live objects, so callers may fill the maps in
 * place.
 */
package kd.bos.form.plugin.param.copy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CopyParam {

    /**
     * 复制来源组织ID，值为0表示虚拟根组织
     */
    private long sourceOrgId;

    /**
     * 目标参数组织ID集
     */
    private Set<Long> targetOrgIdSet = new HashSet<>(1);

    /**
     * 是否全量更新，默认为true
     */
    private boolean isUpdateAll = true;

    /**
     * key：应用id
     * value：应用名称
     */
    private Map<String, String> appNameMap = new HashMap<>(16);

    /**
     * key：应用id
     * value：适用的视图类型
     */
    private Map<String, String> appViewTypeMap = new HashMap<>(16);

    /**
     * key：应用id
     * value：应用参数批量配置单ID
     */
    private Map<String, String> appIdParamIdMap = new HashMap<>(16);

    /**
     * value：复制的参数项编号
     */
    private Map<String, List<String>> syncParamMap = new HashMap<>(16);

    /**
     * key：视图类型
     * value：该视图类型下的所有组织编码
     */
    private Map<String, Set<String>> allOrgByViewTypeMap = new HashMap<>(16);

    /**
     * 默认值为null
     */
    private DynamicObject copyBaseData = null;

    /**
     * Reads 0 until set, which under the field's rule stands for the virtual root organization.
     */
    public long getSourceOrgId() {
        return sourceOrgId;
    }

    public void setSourceOrgId(long sourceOrgId) {
        this.sourceOrgId = sourceOrgId;
    }

    public Set<Long> getTargetOrgIdSet() {
        return targetOrgIdSet;
    }

    /**
     * Swaps the reference rather than merging into the existing set; passing null makes the getter
     * return null instead of an empty set.
     */
    public void setTargetOrgIdSet(Set<Long> targetOrgIdSet) {
        this.targetOrgIdSet = targetOrgIdSet;
    }

    /**
     * True unless setUpdateAll(false) is called, since the field starts true.
     */
    public boolean isUpdateAll() {
        return isUpdateAll;
    }

    public void setUpdateAll(boolean updateAll) {
        isUpdateAll = updateAll;
    }

    public Map<String, String> getAppNameMap() {
        return appNameMap;
    }

    public void setAppNameMap(Map<String, String> appNameMap) {
        this.appNameMap = appNameMap;
    }

    public Map<String, String> getAppViewTypeMap() {
        return appViewTypeMap;
    }

    public void setAppViewTypeMap(Map<String, String> appViewTypeMap) {
        this.appViewTypeMap = appViewTypeMap;
    }

    public Map<String, String> getAppIdParamIdMap() {
        return appIdParamIdMap;
    }

    public void setAppIdParamIdMap(Map<String, String> appIdParamIdMap) {
        this.appIdParamIdMap = appIdParamIdMap;
    }

    /**
     * The returned map is the stored one, so a list put into it is what later readers of this
     * object see.
     */
    public Map<String, List<String>> getSyncParamMap() {
        return syncParamMap;
    }

    public void setSyncParamMap(Map<String, List<String>> syncParamMap) {
        this.syncParamMap = syncParamMap;
    }

    public Map<String, Set<String>> getAllOrgByViewTypeMap() {
        return allOrgByViewTypeMap;
    }

    public void setAllOrgByViewTypeMap(Map<String, Set<String>> allOrgByViewTypeMap) {
        this.allOrgByViewTypeMap = allOrgByViewTypeMap;
    }

    public DynamicObject getCopyBaseData() {
        return copyBaseData;
    }

    /**
     * Accepts null, which matches the initial state.
     */
    public void setCopyBaseData(DynamicObject copyBaseData) {
        this.copyBaseData = copyBaseData;
    }
}
