/*
 * Control and field keys for the parameter list entry, its toolbar and select button, and the
 * per-row name, value, sync, lock and field columns; the class holds only constants.
 */
package kd.bos.form.plugin.param.groupcontrol;

public class ParamEntry {
    //参数列表
    public static final String CONTROL_KEY = "param_entry";
    public static final String PARAM_ENTRY_TOOLBAR = "toolbar_param_list";
    public static final String BT_SELECT_PARAM = "btn_select_param";
    public static final String NAME = "param_name";
    public static final String VALUE = "param_value";
    // 下级集团参数同步
    public static final String SYNC_PARAMS = "synparam";
    public static final String LOCK_SUB = "lock_sub";
    public static final String FIELD_ID = "fieldid";
    public static final String FIELD_KEY = "fieldkey";

    /**
     * 锁定修改
     */
    public static final String LOCK_MODIFY = "lock_modify";
}
