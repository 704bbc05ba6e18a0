/*
 * Drives a parameter-settings form for one business entity, whose number arrives in the custom
 * parameter bindformid. When the form's data is created, it loads that entity's metadata and fills
 * the mobile list F7 combos, the fuzzy-search entry rows and sort order for basedata, or only the
 * F7 combos for bills, then the language and unique-key combos. It also locks the save and reset
 * buttons without the parameter permission. Later, property changes toggle panel visibility and
 * enforce entry rules. Clicks open modal sub-forms whose close callbacks write JSON results back
 * into paired display and data fields.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BillParamTplPlugin extends AbstractFormPlugin {

    // 词条
    private final static String BOS_PARAMETER = "bos-parameter";

    // 移动端设置用到的控件
    private final static String SECONDFIELD = "secondfield";
    /**
     * Each mobile control is shown or hidden together with its panel, so every control key has a
     * matching panel key.
     */
    private final static String SECONDFIELD_PANEL = "secondfieldpanel";
    private final static String ICONFIELD = "iconfield";
    private final static String ICONFIELD_PANEL = "iconfieldpanel";
    private final static String ISENABLEDTREE = "isenabledtree";
    private final static String ISENABLEDTREE_PANEL = "isenabledtreepanel";
    private final static String ISENABLED = "isenabled";
    private final static String FLEXPANELAP = "flexpanelap";
    private final static String SHOWMODAL = "showmodal";
    private final static String SHOWMODAL_PANEL = "showmodalpanel";
    private final static String PAGEROW = "pagerow";
    private final static String PAGEROW_PANEL = "pagerowpanel";

    /**
     * Entry column holding the property name that each fuzzy-search row refers to; rows are
     * matched to entity properties by this value.
     */
    private final static String FIELDID = "fieldid";
    private final static String F7 = "f7settings";
    /**
     * Toolbar items that save and reset the parameters; both are disabled and blocked when the
     * permission check fails.
     */
    private final static String BTNSAVE = "baritemap2";
    private final static String BTNRESET = "baritemap3";

    // 模糊字段属性
    private final static String ENTITY_KEY= "entryentity";
    // cached key
    private final static String PRINTCONDITION = "printcondition";
    /**
     * Holds the condition value returned by the print-condition form, while PRINTCONDITION holds
     * its title; clearing the title clears this too.
     */
    private final static String PRINTCONDITIONVALUE = "printconditionvalue";

    // 移动端模糊查询主要信息
    private final static String PRIMARYFIELD = "primaryfield";
    // 默认排序字段
    private final static String SORT_ORDER = "sortorder";

    /**
     * Display field, hidden data field and sub-form id for the push/draw layout config; the
     * display key doubles as the close-callback action id.
     */
    private static final String PUSH_DRAW_LAYOUTCONFIG = "pushdrawlayoutconfig";
    private static final String PUSH_DRAW_LAYOUTCONFIG_DATA = "pushdrawlayoutconfigdata";
    private static final String FROM_PUSH_DRAW_LAYOUTCONFIG = "botp_pushdrawlayoutconfig";

    /**
     * Same three roles as the push/draw keys, for the link-query layout config.
     */
    private static final String LINKQUERY_LAYOUTCONFIG = "linkquerylayoutconfig";
    private static final String LINKQUERY_LAYOUTCONFIG_DATA = "linkquerylayoutconfigdata";
    private static final String FROM_LINKQUERY_LAYOUTCONFIG = "botp_linkquerylayoutconf";

    /*
     * 参数：mainType-当前单据绑定的实体类型；textField-文本框控制key;selelctedPropertyKey-已选中字段key；types-需要初始化的属性
     * 功能：初始化移动端
     */
    private void initMobileF7Field(MainEntityType mainType, String textFieldKey, String selelctedPropertyKey, Class<?>... types) {
        // Builds the combo's options from the entity's top-level properties. With no types given,
        // it keeps each FieldProp that has a display name. Otherwise it keeps properties whose
        // class is one of the types or a subclass. The option whose value equals the selected key
        // is chosen. If none matches, the first option is chosen, for example the first icon or
        // picture property when the key is empty. The choice is written to the model and to the
        // combo. With no options, nothing is selected.
        ComboEdit comboEdit = this.getControl(textFieldKey);

        List<ComboItem> items = new ArrayList<>();
        ComboItem selectedStore = null;

        for (IDataEntityProperty property : mainType.getProperties()) {
            boolean isContain = false;
            for (Class<?> type : types) {
                if (type.isAssignableFrom(property.getClass())) {
                    isContain = true;
                    break;
                }
            }

            // The empty-types rule is checked after the type loop, which never runs when types is
            // empty, so the two ways of selecting never mix.
            if (types.length == 0 &&
                    property instanceof FieldProp &&
                    property.getDisplayName()!= null) {
                isContain = true;
            }

            if (!isContain) {
                continue;
            }

            ComboItem comboItem = new ComboItem(property.getDisplayName(), property.getName());
            if (StringUtils.equals(selelctedPropertyKey, property.getName())) {
                selectedStore = comboItem;
            }
            items.add(comboItem);
        }
        // Falling back to the first item means a non-empty combo always has a value in the model,
        // even with no saved setting.
        if ((selectedStore == null) && (!items.isEmpty())) {
            selectedStore = items.get(0);
        }
        comboEdit.setComboItems(items);
        if (selectedStore != null) {
            getModel().setValue(textFieldKey, selectedStore.getValue());
            comboEdit.selectedStore(selectedStore);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Every later step needs the bound entity, so without it the form only shows an error and
        // stays unfilled.
        String formId = (String) getView().getFormShowParameter().getCustomParam("bindformid") ;
        if (StringUtils.isBlank(formId)) {
            String msg = ResManager.loadKDString("请先传入业务单据编码。", "BillParamTplPlugin_4", BOS_PARAMETER);
            getView().showErrorNotification(msg);
            return;
        }

        // 存放待处理模糊字段
        Map<IDataEntityType , List<IDataEntityProperty>> fields = new LinkedHashMap<>();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        // main
        fields.put(mainType, new ArrayList<>());
        if (mainType instanceof BasedataEntityType) {
            // 处理移动端配置
            String numberProperty = ((BasedataEntityType)mainType).getNumberProperty();
            IDataEntityProperty numberProp = null;
            if (StringUtils.isNotBlank(numberProperty)) {
                numberProp = mainType.findProperty(numberProperty);
                fields.get(mainType).add(numberProp);
            }
            String nameProperty = ((BasedataEntityType)mainType).getNameProperty();
            IDataEntityProperty nameProp = null;
            if (StringUtils.isNotBlank(nameProperty) &&
                    !StringUtils.equals(numberProperty, nameProperty)) {
                nameProp = mainType.findProperty(nameProperty);
                fields.get(mainType).add(nameProp);
            }

            handleFuzzySearch(mainType, fields);
            BillParam billParam = ParameterHelper.getBillParam(mainType.getName());
            String primaryField = billParam.getMobileListF7Config().getPrimaryField();
            String secondField = billParam.getMobileListF7Config().getSecondField();
            String iconField = billParam.getMobileListF7Config().getIconField();
            // Defaults come first: primary falls back to the name property, second to the number
            // property, icon to the first icon or picture property. The saved config values below
            // then overwrite them when they are not null.
            initMobileF7Field(mainType, PRIMARYFIELD, nameProperty);
            initMobileF7Field(mainType, SECONDFIELD, numberProperty);
            initMobileF7Field(mainType, ICONFIELD, "", IconProp.class, PictureProp.class);
            if (primaryField != null) {
                getModel().setValue(PRIMARYFIELD, primaryField);
            }
            if (secondField != null) {
                getModel().setValue(SECONDFIELD, secondField);
            }
            if (iconField != null) {
                getModel().setValue(ICONFIELD, iconField);
            }
            // A basedata entity is treated as a tree when any top-level property is a
            // ParentBasedataProp.
            boolean isTreeBasedata = false;
            DataEntityPropertyCollection properties = mainType.getProperties();
            for (IDataEntityProperty prop : properties) {
                if (prop instanceof ParentBasedataProp) {
                    isTreeBasedata = true;
                    break;
                }
            }
            // A tree entity with the tree switch on forces the mobile switch on as well, so the
            // tree option never stays on while the mobile panel is hidden.
            if (isTreeBasedata && (Boolean) getModel().getValue(ISENABLEDTREE)) {
                getModel().setValue(ISENABLED, true);
            }
            // 是否启用移动端只能是树形基础资料或者未点击多选框
            if ((Boolean) getModel().getValue(ISENABLED)) {
                getView().setVisible(Boolean.TRUE, FLEXPANELAP);
                // Non-tree entities cannot use the tree option, so it is hidden and reset to false
                // whenever the mobile panel is shown.
                if (!isTreeBasedata) {
                    getView().setVisible(Boolean.FALSE, ISENABLEDTREE, ISENABLEDTREE_PANEL);
                    getModel().setValue(ISENABLEDTREE, false);
                }
            } else {
                getView().setVisible(Boolean.FALSE, FLEXPANELAP);
            }

            if (isTreeBasedata) {
                // 树形基础资料根据树形开关控制显示
                if ((Boolean) getModel().getValue(ISENABLEDTREE)) {
                    getView().setVisible(Boolean.FALSE, SECONDFIELD, SECONDFIELD_PANEL);
                    getView().setVisible(Boolean.FALSE, ICONFIELD, ICONFIELD_PANEL);
                    getView().setVisible(Boolean.FALSE, SHOWMODAL, SHOWMODAL_PANEL);
                } else {
                    getView().setVisible(Boolean.TRUE, SECONDFIELD, SECONDFIELD_PANEL);
                    getView().setVisible(Boolean.TRUE, ICONFIELD, ICONFIELD_PANEL);
                    getView().setVisible(Boolean.TRUE, SHOWMODAL, SHOWMODAL_PANEL);
                }
                getView().setVisible(Boolean.TRUE, F7);
            } else {
                getView().setVisible(Boolean.FALSE, F7);
            }
            // A modal (quick panel) display has no paging, so the page-row setting is shown only
            // when showmodal is false.
            if ((Boolean) getModel().getValue(SHOWMODAL)) {
                getView().setVisible(Boolean.FALSE, PAGEROW, PAGEROW_PANEL);
            } else {
                getView().setVisible(Boolean.TRUE, PAGEROW, PAGEROW_PANEL);
            }

            addAndSetSortOrder(numberProp, nameProp);
        } else if (mainType instanceof BillEntityType) {
            // Bills use the saved config values as the preselected keys directly. When a key is
            // null or unmatched, initMobileF7Field picks the first option.
            BillParam billParam = ParameterHelper.getBillParam(mainType.getName());
            String primaryField = billParam.getMobileListF7Config().getPrimaryField();
            String secondField = billParam.getMobileListF7Config().getSecondField();
            String iconField = billParam.getMobileListF7Config().getIconField();
            initMobileF7Field(mainType, PRIMARYFIELD, primaryField);
            initMobileF7Field(mainType, SECONDFIELD, secondField);
            initMobileF7Field(mainType, ICONFIELD, iconField, IconProp.class, PictureProp.class);
            getView().setVisible(false, new String[]{"moblistf7"});
            getView().setVisible(Boolean.FALSE, "tabpageap");
        }

        // Runs for every entity kind, including ones that are neither basedata nor bill, which
        // skip the mobile setup entirely.
        fillMultiLancombo();
        // 加载单据唯一键
        fillBillUniqueKeysCombo(formId);

        // 校验是否有配置参数权限
        if (!this.checkButtonEnable()) {
            // Disabling alone does not stop a save; beforeItemClick repeats the check and cancels
            // the click.
            getView().setEnable(Boolean.FALSE, BTNSAVE, BTNRESET);
        }
    }

    private void fillMultiLancombo() {
        // One option per enabled language, labelled with the language's name and valued by its
        // number.
        ComboEdit multiLan = this.getControl("mul_lan_input_setting");
        List<EnabledLang> choiceLan = InteServiceHelper.getEnabledLang();
        List<ComboItem> multiLanCombo = new ArrayList<>(choiceLan.size());
        for(int i = 0; i<choiceLan.size(); i++){
        	EnabledLang enabledLang =choiceLan.get(i);
        	multiLanCombo.add(new ComboItem(new LocaleString(enabledLang.name), enabledLang.getNumber()));
        }
        multiLan.setComboItems(multiLanCombo);
    }

    private boolean checkButtonEnable() {
        // 当前登录用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        long orgId = RequestContext.get().getOrgId();

        // Permission is checked against the parent view's app and form, so this form must be
        // opened from a parent view.
        FormShowParameter fsp = this.getView().getParentView().getFormShowParameter();
        // 设置权限点
        int permCheckResult = PermissionServiceHelper.checkPermission(userId, null, orgId,
                fsp.getAppId(), fsp.getFormId(), "4715a0df000000ac");
        // Only a result of exactly 1 counts as permitted; any other code disables saving.
        return permCheckResult == 1;
    }

    private void fillBillUniqueKeysCombo(String billFormId) {
        List<ComboItem> keyfieldItems = new ArrayList<>(0);
        ComboEdit combo = this.getControl("billuniquekeys");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        String entityUUID = MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity);
        // Reads the design-time items from the runtime metadata because field features such as
        // importable and the field kind are known there, not on the entity properties.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityUUID, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // 获取所有可选字段
        Set<String> itemSet = new HashSet<>(16);
        entityItems.stream().forEach(item -> {
            boolean valid = item instanceof Field;
            if(valid){
                Field f = (Field)item;
                // A field qualifies when it has a database field name, is importable, and is not a
                // status, choice, modifier, image, avatar, icon, attachment, print-count or flex
                // field.
                valid = StringUtils.isNotBlank(f.getFieldName()) &&
                        f.getFeatures().isImportable() &&
                        !(item instanceof BillStatusField) &&
                        !(f instanceof CheckBoxField) &&
                        !(f instanceof RadioField) &&
                        !(f instanceof RadioGroupField) &&
                        !(f instanceof ModifierField) &&
                        !(f instanceof PictureField) &&
                        !(f instanceof UserAvatarField) &&
                        !(f instanceof IconField) &&
                        !(f instanceof AttachmentCountField) &&
                        !(f instanceof AttachmentField) &&
                        !(f instanceof PrintCountField) &&
                        !(f instanceof FlexField);
            }
            if(valid){
                // 日期范围字段业务逻辑上应该使用两个子字段
                if(item instanceof DateRangeField){
                    DateRangeField field = (DateRangeField)item;
                    itemSet.add(field.getStartDateFieldKey());
                    itemSet.add(field.getEndDateFieldKey());
                }else{
                    itemSet.add(item.getKey());
                }
            }
        });

        // Walking the entity properties, not the item set, keeps the entity's property order and
        // supplies display names. Keys with no matching top-level property are dropped.
        for (IDataEntityProperty p : entityType.getProperties()) {
            if(itemSet.contains(p.getName())){
                keyfieldItems.add(new ComboItem(p.getDisplayName(), p.getName()));
            }
        }

        // 增加内码
        if(entityType.getPrimaryKey() != null){
            keyfieldItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "BillParamTplPlugin_1", BOS_PARAMETER)), entityType.getPrimaryKey().getName()));
        }

        // With no candidates the combo is left unchanged rather than emptied.
        if (!keyfieldItems.isEmpty()) {
            sortKeyfieldItems(keyfieldItems, entityType);
            combo.setComboItems(keyfieldItems);
        }
    }

    private void sortKeyfieldItems(List<ComboItem> keyfieldItems, MainEntityType entityType){
        // Weights make the comparator sort in descending order: primary key 10, main org 9, billno
        // 8, everything else 0. For example, items [name, billno, id, org] become [id, org,
        // billno, name]. Collections.sort is stable, so the zero-weight items keep their property
        // order. The caller always has a primary key here because it has just added it.
        Map<String, Integer> sortMap = new HashMap<>();
        String pk = entityType.getPrimaryKey().getName(); // id
        sortMap.put(pk, 10);
        sortMap.put("billno", 8);
        if(entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }
        Collections.sort(keyfieldItems, (o1, o2) -> {
            String v1 = o1.getValue();
            String v2 = o2.getValue();
            return sortMap.getOrDefault(v2, 0) - sortMap.getOrDefault(v1, 0);
        });
    }

    /*
     * 参数：mainType-当前单据绑定的实体类型；fields-待处理模糊字段数组
     * 功能：根据实体类型获取可模糊字段
     */
    private void handleFuzzySearch(MainEntityType mainType, Map<IDataEntityType , List<IDataEntityProperty>> fields) {
        // 收集所有文本、多语字段
        for (IDataEntityProperty property: mainType.getAllFields().values()) {
            // Only text properties with a database alias are fuzzy-searchable, and each one is
            // listed under the entity type that owns it.
            if (property instanceof TextProp && StringUtils.isNotBlank(property.getAlias())) {
                IDataEntityType parentType = property.getParent();
                if (!fields.containsKey(parentType)) {
                    fields.put(parentType, new ArrayList<>());
                }
                // The contains check skips a property already in the list, such as the number or
                // name property added by the caller.
                if (!fields.get(parentType).contains(property)) {
                    fields.get(parentType).add(property);
                }
            }
        }

        // 只处理主实体模糊字段
        List<IDataEntityProperty> newItems = fields.get(mainType);
        List<IDataEntityProperty> allItems = new ArrayList<>();
        allItems.addAll(newItems);
        // 当前分录数据
        DynamicObjectCollection collection = getModel().getEntryEntity(
                ENTITY_KEY);

        // Stale rows must be found before removeItem runs. After removal, fields that already have
        // rows would no longer be in newItems and would look deleted.
        int[] deleteRows = getRemoveRows(collection, newItems);
        // 已存在的属性则不用再重复添加
        for(DynamicObject obj: collection) {
            // After this loop newItems holds only properties that have no row yet.
            removeItem(newItems, obj.get(FIELDID).toString());
        }
        // Emptiness is read before rows are deleted. Only a form that started with no rows gets
        // the default flags below.
        boolean isEntryEmpty = collection.isEmpty();
        // 移除不存在字段的数据以及重复属性
        if (deleteRows.length > 0) {
            getModel().deleteEntryRows(ENTITY_KEY, deleteRows);
        }

        int addIndex = collection.size();
        IDataModel model = getModel();
        // 新增的属性
        if (!newItems.isEmpty()) {
            getModel().batchCreateNewEntryRow(ENTITY_KEY, newItems.size());

            for (int i = 0; i < newItems.size(); i++) {
                TextProp prop = (TextProp) newItems.get(i);
                // On an empty entry, new rows start at 0. Otherwise they are placed after the rows
                // counted in addIndex. For example, two new items after three kept rows go to rows
                // 3 and 4.
                int index = isEntryEmpty ? i : addIndex + i;
	            model.setValue(FIELDID, prop.getName(), index);
	            model.setValue("fieldname", prop.getDisplayName(), index);

                if (isEntryEmpty) {
                    // On first fill the number and name properties of basedata are ticked for
                    // dropdown and search. For other types the first two new properties are
                    // ticked.
                    if(mainType instanceof BasedataEntityType){
                        BasedataEntityType type = (BasedataEntityType) mainType;
                        if(StringUtils.equals(prop.getName(), type.getNumberProperty())
                                || StringUtils.equals(prop.getName(), type.getNameProperty())){
                            model.setValue("iscombolistshow", true, index);
                            model.setValue("issearch", true, index);
                        }
                    } else if(i==0||i==1){
                        model.setValue("iscombolistshow", true, index);
                        model.setValue("issearch", true, index);
                    }
                }
            }
        }

        // Refreshes the display name of each row, kept or new, from the current metadata, so rows
        // keep up with renamed fields.
        for (int i = 0; i < model.getEntryRowCount(ENTITY_KEY); i++) {
            for (IDataEntityProperty prop : allItems) {
	            if(model.getValue(FIELDID, i).equals(prop.getName())) {
	                model.setValue("fieldname", ((TextProp)prop).getDisplayName(), i);
	                break;
	            }
            }
        }
    }

    /*
     * 参数：fields-属性数组；id-要删除的属性ID
     * 功能：移除指定字段ID
     */
    private void removeItem(List<IDataEntityProperty> fields, String id) {
        // Removes every property with that name, so duplicate entries with the same name all go.
        fields.removeIf(prop -> {
            return prop.getName().equals(id);
        });
    }

    /*
     * 参数：collection-分录数据；newItems-当前待处理模糊字段数组
     * 功能：获取需要删除的行数
     */
    private int[] getRemoveRows(DynamicObjectCollection collection, List<IDataEntityProperty> newItems) {
        List<Integer> rows = new ArrayList<>();
        Set<String> fields = new HashSet<>(collection.size());
        // A row is marked for deletion when its field is no longer a candidate, and again when its
        // field already appeared in an earlier row. Only the first occurrence of each field is
        // kept.
        for (int i = 0; i < collection.size(); i++) {
            String fieldName = collection.get(i).get(FIELDID).toString();
            if (!isFieldExist(newItems, fieldName)) {
                rows.add(i);
            }

            // 出现重复字段的情况
            if (fields.contains(fieldName)) {
                rows.add(i);
            }

            fields.add(fieldName);
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /*
     * 参数：newItems-当前待处理模糊字段数组；id-要判断的字段ID
     * 功能：判断属性是否存在
     */
    private boolean isFieldExist(List<IDataEntityProperty> newItems, String id) {
        for (IDataEntityProperty item: newItems) {
            if (item.getName().equals(id)) return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so one property value change per event
        // is handled.
        ChangeData changeData = e.getChangeSet()[0];
        // 新值
        Object newdata = changeData.getNewValue();
        String field = e.getProperty().getName();
        // 判断是否显示快捷面板
        if (SHOWMODAL.equals(field)) {
            if ((Boolean) newdata) {
                getView().setVisible(Boolean.FALSE, PAGEROW, PAGEROW_PANEL);
            } else {
                getView().setVisible(Boolean.TRUE, PAGEROW, PAGEROW_PANEL);
            }
        }
        boolean isTreeBasedata = false;
        // Tree detection is repeated on each change from the bound entity's metadata, using the
        // same rule as on create.
        String formId = (String) getView().getFormShowParameter().getCustomParam("bindformid") ;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = mainType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof ParentBasedataProp) {
                isTreeBasedata = true;
                break;
            }
        }
        if (ISENABLED.equals(field)) {
            if ((Boolean) newdata) {
                getView().setVisible(Boolean.TRUE, FLEXPANELAP);
                // Turning the mobile switch on for a non-tree entity hides and clears the tree
                // option. Turning it off clears the tree option for any entity.
                if (!isTreeBasedata) {
                    getView().setVisible(Boolean.FALSE, ISENABLEDTREE, ISENABLEDTREE_PANEL);
                    getModel().setValue(ISENABLEDTREE, false);
                }
            } else {
                getView().setVisible(Boolean.FALSE, FLEXPANELAP);
                getModel().setValue(ISENABLEDTREE, false);
            }
        }
        // The tree switch changes visibility only for tree entities. Other entities ignore it
        // because the option is hidden for them.
        if (isTreeBasedata && ISENABLEDTREE.equals(field)) {
            if ((Boolean) newdata) {
                getView().setVisible(Boolean.FALSE, SECONDFIELD, SECONDFIELD_PANEL);
                getView().setVisible(Boolean.FALSE, ICONFIELD, ICONFIELD_PANEL);
                getView().setVisible(Boolean.FALSE, SHOWMODAL, SHOWMODAL_PANEL);
            } else {
                getView().setVisible(Boolean.TRUE, SECONDFIELD, SECONDFIELD_PANEL);
                getView().setVisible(Boolean.TRUE, ICONFIELD, ICONFIELD_PANEL);
                getView().setVisible(Boolean.TRUE, SHOWMODAL, SHOWMODAL_PANEL);
            }
        }
        // 是否开启组织过滤
        if ("isenablesignorg".equals(field)) {
            if ((Boolean) newdata) {
                this.getView().showConfirm(ResManager.loadKDString("打开开关时需在签名配置方案中配置受控组织。", "BillParamTplPlugin_0", BOS_PARAMETER), MessageBoxOptions.OK);
            }
        }
        // When a dropdown flag is unticked, each row's property at index 3 is read. If none is
        // still true, the flag is set back to true and a tip is shown, so at least one dropdown
        // field remains.
        if (StringUtils.equals("iscombolistshow", field) && !(Boolean)newdata) {
            int size = 0;
            DynamicObjectCollection collection = getModel()
                .getEntryEntity(ENTITY_KEY);
            for (int i = 0; i < collection.size(); i++) {
                if ((Boolean) collection.get(i).get(3)) {
                    size = 1;
                    break;
                }
            }
            if (size <= 0) {
                // 恢复数据，提示
                getModel().setValue("iscombolistshow",true);
                this.getView().showTipNotification(ResManager.loadKDString("模糊查询下拉列表字段至少为1个，请重新配置。", "BillParamTplPlugin_2", BOS_PARAMETER));
            }

        }
        // 如果没有value值，同时清空cached值
        if (PRINTCONDITION.equals(field) && StringUtils.isBlank(newdata)) {
            getModel().setValue(PRINTCONDITIONVALUE, "");
        } else if (PUSH_DRAW_LAYOUTCONFIG.equals(field) && StringUtils.isBlank(newdata)) {
            getModel().setValue(PUSH_DRAW_LAYOUTCONFIG_DATA, "");
        } else if (LINKQUERY_LAYOUTCONFIG.equals(field) && StringUtils.isBlank(newdata)) {
            getModel().setValue(LINKQUERY_LAYOUTCONFIG_DATA, "");
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registers the toolbar for beforeItemClick and the three display fields for click, which
        // open their sub-forms.
        this.addItemClickListeners(new String[] { "toolbarap1" });
        this.addClickListeners(PRINTCONDITION, PUSH_DRAW_LAYOUTCONFIG, LINKQUERY_LAYOUTCONFIG);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Repeats the permission check at click time, so a save or reset is cancelled even if the
        // buttons were re-enabled.
        if ((BTNSAVE.equals(key) || BTNRESET.equals(key)) && !this.checkButtonEnable()) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败：请检查是否打开单据参数修改权限。", "BillParamTplPlugin_3", BOS_PARAMETER));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String formId = (String) getView().getFormShowParameter().getCustomParam("bindformid");

        if (PRINTCONDITION.equals(c.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("svc_printcondition");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The print-condition form gets the bound entity and the current title and value, so
            // it can show the saved selection.
            showParameter.setCustomParam("formId", formId);
            showParameter.setCustomParam("printcondition", getModel().getValue(PRINTCONDITION));
            showParameter.setCustomParam("printconditionvalue", getModel().getValue(PRINTCONDITIONVALUE));
            // The action id is the display field key, which closedCallBack uses to route the
            // returned data.
            showParameter.setCloseCallBack(new CloseCallBack(this, PRINTCONDITION));
            getView().showForm(showParameter);
        } else if (PUSH_DRAW_LAYOUTCONFIG.equals(c.getKey())) {
            showLayoutConfigForm(formId, FROM_PUSH_DRAW_LAYOUTCONFIG, PUSH_DRAW_LAYOUTCONFIG_DATA, PUSH_DRAW_LAYOUTCONFIG);
        } else if (LINKQUERY_LAYOUTCONFIG.equals(c.getKey())) {
            showLayoutConfigForm(formId, FROM_LINKQUERY_LAYOUTCONFIG, LINKQUERY_LAYOUTCONFIG_DATA, LINKQUERY_LAYOUTCONFIG);
        }
    }

    /**
     * Opens the given layout form modally with the bound entity and the current config data. Its
     * close callback is keyed by the display field, so the result returns to the matching pair.
     */
    private void showLayoutConfigForm(String curBillFormId, String showFormId, String configDataKey, String showConfigDataKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(showFormId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("formId", curBillFormId);
        showParameter.setCustomParam("configData", getModel().getValue(configDataKey));
        showParameter.setCloseCallBack(new CloseCallBack(this, showConfigDataKey));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Closing without return data changes nothing, so a cancelled dialog keeps the old values.
        if (evt.getReturnData() != null) {
            IDataModel model = getModel();
            if (PRINTCONDITION.equals(evt.getActionId())) {
                // The print-condition form returns a JSON object whose title goes to the display
                // field and whose value goes to the cached value field.
                String data = (String) evt.getReturnData();
                Map<String, Object> pcMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(data, Map.class);
                model.setValue(PRINTCONDITION, pcMap.get("title"));
                model.setValue(PRINTCONDITIONVALUE, pcMap.get("value"));
            } else if (PUSH_DRAW_LAYOUTCONFIG.equals(evt.getActionId())) {
                analyseLayoutConfigData(evt, model, PUSH_DRAW_LAYOUTCONFIG_DATA, PUSH_DRAW_LAYOUTCONFIG);
            } else if (LINKQUERY_LAYOUTCONFIG.equals(evt.getActionId())) {
                analyseLayoutConfigData(evt, model, LINKQUERY_LAYOUTCONFIG_DATA, LINKQUERY_LAYOUTCONFIG);
            }
        }
    }

    private void analyseLayoutConfigData(ClosedCallBackEvent evt, IDataModel model, String configDataKey, String showConfigDataKey) {
        // Layout forms return JSON with configData for the hidden data field and showContent for
        // the display field.
        String configData = (String) evt.getReturnData();
        Map<String, Object> returnData = (Map<String, Object>) SerializationUtils
                .fromJsonString(configData, Map.class);
        model.setValue(configDataKey, returnData.get("configData"));
        model.setValue(showConfigDataKey, returnData.get("showContent"));
    }

    /**
     * 设置默认排序字段
     */
    private void addAndSetSortOrder(IDataEntityProperty numberProp, IDataEntityProperty nameProp) {
        // The sort-order control may be absent from the layout; then nothing is set.
        ComboEdit sortOrderEdit = this.getView().getControl(SORT_ORDER);
        if (sortOrderEdit == null) {
            return;
        }
        // Options are no sorting, then the number property, then the name property, each only when
        // present.
        List<ComboItem> comboItems = new ArrayList<>(6);
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不排序",
                "BillParamTplPlugin_5", BOS_PARAMETER)), "no"));
        if (numberProp != null) {
            comboItems.add(new ComboItem(numberProp.getDisplayName(), numberProp
                    .getName()));
        }
        if (nameProp != null) {
            comboItems.add(new ComboItem(nameProp.getDisplayName(), nameProp
                    .getName()));
        }
        sortOrderEdit.setComboItems(comboItems);
        Object value = getModel().getValue(SORT_ORDER);
        // A saved sort order is kept. Without one, sorting is off when there is no number property
        // or defaultsort is explicitly false. Otherwise it defaults to the number property,
        // including when defaultsort is null.
        if (value == null || StringUtils.isBlank(value.toString())) {
            Object defaultSort = getModel().getValue("defaultsort");
            if (numberProp == null || (defaultSort != null && !(boolean)defaultSort)) {
                getModel().setValue(SORT_ORDER, "no");
            } else {
                getModel().setValue(SORT_ORDER, numberProp.getName());
            }
        }
    }
}
