/*
 * Control keys for the organization list entry, its toolbar with choose and delete buttons, the
 * org column and the group-control count column.
 */
package kd.bos.form.plugin.param.groupcontrol;

public class OrgEntry {
    public static final String CONTROL_KEY = "orglist";
    // 组织
    public static final String ORG_ENTRY_TOOLBAR = "org_advcontoolbarap";
    public static final String BT_CHOOSE_ORG = "choose_org";
    public static final String BT_DELETE_ORG = "delete_org";

    public static final String ORG = "org";

    // 组织列集团控制选项
    public static final String GC_COUNT = "gc_count";

}
