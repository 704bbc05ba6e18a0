package kd.bos.form.plugin.param;

/**
 * 参数表单中和业务直接相关的权限点
 */
public class ParamPermItem {
    // 保存
    public static final String ITEM_SAVE = "3J6/+NF038+5";
    // 同步下级
    public static final String ITEM_SYNC = "3J6/5=U2R6L2";
    // 集团管控
    public static final String ITEM_GROUP_CONTROL = "3J60C32DLPMD";
    // 参数复制
    public static final String ITEM_PARAM_COPY = "3PA4XO=31M71";
    // 参数复制结果
    public static final String ITEM_PARAM_COPY_RES = "3RQA8F3+C/3C";
}
