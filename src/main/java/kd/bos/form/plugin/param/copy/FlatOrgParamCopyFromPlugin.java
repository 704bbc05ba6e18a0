/*
 * Form plugin that replaces the organization pickers for a parameter copy with drop-down lists.
 * afterBindData fills a single-select source list and a multi-select target list from the
 * organization service, then copies the stored sourceorg and targetorg values into them.
 * propertyChanged runs the opposite way, turning the selected list values back into sourceorg and
 * targetorg, with the virtual root mapped to 0. The list values are organization ids as strings,
 * and the target list keeps them as one comma-separated string.
 */
package kd.bos.form.plugin.param.copy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlatOrgParamCopyFromPlugin extends AbstractFormPlugin {

    private static final String SOURCE_ORG = "sourceorglist";

    private static final String TARGET_ORG = "targetorgmullist";

    @Override
    public void afterBindData(EventObject e) {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Long> orgList = orgService.getAllOrg("15");
        // With no organizations the method stops here, so the lists get no items, no placeholder
        // text and no must-input change.
        if (orgList.isEmpty()) {
            return;
        }

        Map<String, Object> comboMap = new HashMap<>();
        comboMap.put("fp", ResManager.loadKDString("请输入组织名称/编码", "FlatOrgAppParamConsolePlugin_1",
            "bos-parameter"));
        this.getView().updateControlMetadata(SOURCE_ORG, comboMap);
        this.getView().updateControlMetadata(TARGET_ORG, comboMap);

        // 初始化来源组织和目标组织下拉列表数据
        initSourceAndTargetOrgCombo(orgList);

        /**
         * 从设置界面打开时，不初始化来源组织和目标组织的选中值
         */
        if (!"true".equals(this.getView().getFormShowParameter().getCustomParam("isFromSettingForm"))) {
            long sourceOrgId = this.getModel().getDataEntity().getLong("sourceorg_id");

            /**
             * 如果没有参数来源组织，默认为参数根组织id
             */
            if (0 == sourceOrgId) {
                sourceOrgId = ParameterOrgUtils.getParamRootOrgId();
            }
            // Combo values are strings, so the id is written as its decimal text to match the item
            // values built in initSourceAndTargetOrgCombo.
            this.getModel().setValue(SOURCE_ORG, String.valueOf(sourceOrgId));

            DynamicObjectCollection targetorg = this.getModel().getDataEntity().getDynamicObjectCollection("targetorg");
            // Without stored targets there is nothing to fill; sourceorg loses its must-input as below.
            if (targetorg.isEmpty()) {
                ((OrgEdit) this.getControl("sourceorg")).setMustInput(false);
                return;
            }

            StringBuilder builder = new StringBuilder();
            for (DynamicObject org : targetorg) {
                DynamicObject dynamicObject = org.getDynamicObject("fbasedataid");

                // Rows without a referenced organization are skipped rather than adding an empty
                // entry.
                if (dynamicObject == null) {
                    continue;
                }

                String orgId = dynamicObject.getPkValue().toString();
                builder.append(orgId).append(",");
            }
            // The text keeps a trailing comma, e.g. ids 101 and 102 give "101,102,", and
            // String.split in propertyChanged drops the trailing empty piece. If every row was
            // skipped, an empty string is written.
            this.getModel().setValue(TARGET_ORG, builder.toString());
        }

        // 来源组织改由下拉列表选择，原组织控件取消必录
        OrgEdit orgEdit = this.getControl("sourceorg");
        // Only reached when the organization list is non-empty and, outside the setting form,
        // targetorg has rows; an empty targetorg turns it off above.
        orgEdit.setMustInput(false);
    }

    /**
     * 初始化来源组织和目标组织下拉列表数据源
     */
    private void initSourceAndTargetOrgCombo(List<Long> orgList) {
        // Looks up id, name and number for every organization in orgList through the cache, as the
        // single source for both lists.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
            "id,name,number", new QFilter[] {new QFilter("id", "in", orgList)}, "number asc");
        ComboEdit sourceOrgComboEdit = this.getView().getControl(SOURCE_ORG);
        MulComboEdit targetOrgMulComboEdit = this.getView().getControl(TARGET_ORG);

        List<ComboItem> orgItems = new ArrayList<>(10);
        List<ComboItem> sourceOrgItems = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> orgEntry : orgMap.entrySet()) {
            DynamicObject org = orgEntry.getValue();
            Long id = org.getLong("id");
            String name = org.getString("name");
            String number = org.getString("number");
            // Each item shows "number name" and stores the id as its value.
            ComboItem comboItem = new ComboItem(new LocaleString(number + " " + name), String.valueOf(id));
            orgItems.add(comboItem);
        }

        // 来源组织combobox添加虚拟根组织选项
        ComboItem virtualRootOrg = new ComboItem(new LocaleString(ParameterOrgUtils.getVirtualRootOrg().getName()),
            String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
        // The virtual root is put first and only into the source list, so it can be a copy source
        // but never a target.
        sourceOrgItems.add(virtualRootOrg);
        sourceOrgItems.addAll(orgItems);

        sourceOrgComboEdit.setComboItems(sourceOrgItems);
        targetOrgMulComboEdit.setComboItems(orgItems);

        sourceOrgComboEdit.setMustInput(true);
        targetOrgMulComboEdit.setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (SOURCE_ORG.equals(property.getName())) {
            // 设置sourceorg的值，虚拟根组织记为0
            String value = (String) this.getModel().getValue(SOURCE_ORG);
            // A blank selection and the virtual root both become 0, the value sourceorg uses for
            // the virtual root; any other value must parse as a long or parseLong throws.
            if (StringUtils.isBlank(value) || String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()).
                equals(value)) {
                value = "0";
            }
            long sourceOrgId = Long.parseLong(value);
            this.getModel().setValue("sourceorg", sourceOrgId);
        }

        if (TARGET_ORG.equals(property.getName())) {
            // 设置targetorg的值
            String value = (String) this.getModel().getValue(TARGET_ORG);
            if (StringUtils.isBlank(value)) {
                this.getModel().setValue("targetorg", new Long[0]);
                return;
            }

            String[] targetOrgs = value.split(",");
            // A value made only of commas, such as ",,", splits into an empty array and also
            // clears targetorg.
            if (targetOrgs.length == 0) {
                this.getModel().setValue("targetorg", new Long[0]);
                return;
            }

            List<Long> orgList = new ArrayList<>(targetOrgs.length);
            for (String orgId : targetOrgs) {
                // Blank pieces between commas, as in "101,,102", are skipped.
                if (!StringUtils.isBlank(orgId)) {
                    orgList.add(Long.parseLong(orgId));
                }
            }
            // orgList.toArray() yields an Object array of Long ids, which is what targetorg
            // receives.
            this.getModel().setValue("targetorg", orgList.toArray());
        }
    }
}
