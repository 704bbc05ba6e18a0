/*
 * When new data is created, every lock field listed by the parameter model is disabled in the
 * view. If there are lock fields and a non-null group control list, that list is stored
 * comma-joined in the page cache, and the parent view may be sent a form action.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.parameter.ParameterModel;

/**
 * 锁定字段交互,已废弃
 */
@Deprecated
public class ParamLockPlugin extends AbstractFormPlugin {
    /**
     * Page cache key for the group control field keys, stored comma-joined, so ["a","b"] becomes
     * "a,b".
     */
    public static final String GC_Lock_Field_Key = "gcLockFieldKey";

    // 初始化加载页面时,在pageCache中添加操作标记
    @Override
    public void afterCreateNewData(EventObject e) {
        ParameterModel model = (ParameterModel) getModel();
        List<String> fields = model.getLockFields();
        List<String> groupControlFields = model.getGroupControlFields();
        if (fields != null && !fields.isEmpty()) {
            // 将锁定字段设为不可编辑
            fields.forEach(field -> getView().setEnable(false, field));
        }
        // 如果是集团管控的条件下 与参数交互 但由于是集团锁定不会调用保存接口那么就无法回传集团管控配置
        // 直接给对应的分组字段赋值
        if (fields != null && !fields.isEmpty() && groupControlFields != null) {
            // 此处将分组字段放入缓存 使用逗号隔开
            getPageCache().put(GC_Lock_Field_Key, String.join(",", groupControlFields));
            lockGroupControl(groupControlFields);
        }

    }

    /**
     * Does nothing without a parent view. Otherwise it sends the form action only when the number
     * of fields on this form's entity equals the number of group control fields; it compares the
     * counts, not the names.
     */
    private void lockGroupControl(List<String> groupControlFields) {
        IFormView pView = this.getView().getParentView();
        if (pView == null) {
            // 没有父视图 直接返回,不成立
            return;
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // 获取应用参数的实体元数据
        Map<String, IDataEntityProperty> props = EntityMetadataCache.getDataEntityType(formId).getAllFields();
        if (props != null && props.size() == groupControlFields.size()) {
            // 说明参数分组被使用到的实体字段都进行了锁定操作 此时需要回写集团管控tab
            this.getView().sendFormAction(pView);
        }
    }
}
