/*
 * One selected parameter with its value and group-control flags. It can be built from a map of
 * string-convertible values or copied field by field. It can also report whether any control
 * applies and whether editing is locked.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

/**
 * 已选参数
 */
public class SelectParam implements Serializable {
    /**
     * 已选参数id
     */
    private String id;
    /**
     * 参数标识
     */
    private String fieldKey;
    /**
     * 已选参数名称
     */
    private String name;
    /**
     * 已选参数值
     */
    private String value;
    /**
     * 是否管控下级组织
     */
    private boolean orgGcControl = false;
    /**
     * 上级组织是否管控
     */
    private boolean parentOrgGcControl = false;
    /**
     * 集团级管控：集团级集团参数设计时，是否控标记
     */
    private boolean designGcControl = false;
    /**
     * 是否同步上级组织的参数
     */
    private boolean syncParams = false;
    /**
     * 参数序号
     */
    private int index;

    public SelectParam() {
    }

    /**
     * A null or empty map leaves all defaults. Missing text keys become the string "null" and
     * missing flags parse as false, while a missing or non-numeric "index" throws
     * NumberFormatException.
     */
    public SelectParam(Map<String, Object> map) {
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        this.id = String.valueOf(map.get("id"));
        this.fieldKey = String.valueOf(map.get("fieldKey"));
        this.name = String.valueOf(map.get("name"));
        this.value = String.valueOf(map.get("value"));
        this.orgGcControl = Boolean.parseBoolean(String.valueOf(map.get("orgGcControl")));
        this.parentOrgGcControl = Boolean.parseBoolean(String.valueOf(map.get("parentOrgGcControl")));
        this.syncParams = Boolean.parseBoolean(String.valueOf(map.get("syncParams")));
        this.designGcControl = Boolean.parseBoolean(String.valueOf(map.get("designGcControl")));
        this.index = Integer.parseInt(String.valueOf(map.get("index")));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isOrgGcControl() {
        return orgGcControl;
    }

    public void setOrgGcControl(boolean orgGcControl) {
        this.orgGcControl = orgGcControl;
    }

    public boolean isSyncParams() {
        return syncParams;
    }

    public void setSyncParams(boolean syncParams) {
        this.syncParams = syncParams;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isDesignGcControl() {
        return designGcControl;
    }

    public void setDesignGcControl(boolean designGcControl) {
        this.designGcControl = designGcControl;
    }

    public boolean isParentOrgGcControl() {
        return parentOrgGcControl;
    }

    public void setParentOrgGcControl(boolean parentOrgGcControl) {
        this.parentOrgGcControl = parentOrgGcControl;
    }

    /**
     * True when any one of the three control flags is set.
     */
    public boolean checkIsControl() {
        return designGcControl || parentOrgGcControl || orgGcControl;
    }

    /**
     * @return 是否锁定修改
     */
    public Boolean getLockModify() {
        // Only design-time or parent control locks editing; the org's own orgGcControl, which
        // governs its subordinates, does not. Example: orgGcControl true with the other two flags
        // false gives FALSE.
        Boolean lockModify = Boolean.FALSE;
        if (isDesignGcControl()) {
            lockModify = Boolean.TRUE;
        } else if (isParentOrgGcControl()) {
            lockModify = Boolean.TRUE;
        }
        return lockModify;
    }

    /**
     * Copies every field into a new instance. The only reference fields are strings, which are
     * immutable, so no change made through the original can reach the copy.
     */
    public SelectParam copy() {
        SelectParam copy = new SelectParam();
        copy.setId(this.id);
        copy.setFieldKey(this.fieldKey);
        copy.setName(this.name);
        copy.setValue(this.value);
        copy.setSyncParams(this.syncParams);
        copy.setIndex(this.index);

        copy.setOrgGcControl(this.orgGcControl);
        copy.setDesignGcControl(this.designGcControl);
        copy.setParentOrgGcControl(this.parentOrgGcControl);
        return copy;
    }
}
