/*
 * Adapts the application parameter console to pick the organization from a flat combo list instead
 * of the parent's selector. On each view change the combo is rebuilt from the permitted org ids
 * cached under PERM_ORG_IDS, with the virtual root org first for super administrators. Switching
 * orgs in the combo goes through afterOrgPropChage. Clearing the combo restores the previous org.
 * Saving with the parameter root org selected also pushes group-controlled values down to the
 * permitted sub-organizations. Users who are not super administrators get a one-time notice, and
 * closing it is remembered in a per-user setting.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class FlatOrgAppParamConsolePlugin extends AppParamConsolePlugin {
    /**
     * Callback id of the one-time notice raised in viewChange and matched in confirmCallBack.
     */
    private String FlatOrgAppParamUseFV_CALLBACK="FlatOrgAppParamUseFVCallBack";
    /**
     * User setting key; once it holds "1", viewChange no longer shows the notice to that user.
     */
    private String FlatOrgAppParamUseFV = "FlatOrgAppParamUseFV";
    @Override
    public void initialize() {
        TreeView tree = getControl(APP_TREEKEY);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[]{FIELD_ACTBOOK});
        addClickListeners(new String[]{FIELD_ACCTINGBOOK});
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        // The combo returned by this class's getShowOrgKey is shown, and the parent's org control
        // from super.getShowOrgKey is hidden.
        getView().setVisible(Boolean.TRUE,new String[]{getShowOrgKey()});
        getView().setVisible(Boolean.FALSE,new String[]{super.getShowOrgKey()});
        Map<String, Object> comboMap = new HashMap<>();
        // The localized prompt asking for an organization name or number is pushed into the
        // combo's metadata under the fp key.
        comboMap.put("fp",ResManager.loadKDString("请输入组织名称/编码","FlatOrgAppParamConsolePlugin_1","bos-parameter",new Object[0]));
        getView().updateControlMetadata("orgfieldlist",comboMap);

    }

    @Override
    protected void saveAppParam(IDataModel dataModel) {
        // Only a save made with the parameter root org selected pushes values down to
        // sub-organizations; any other org just saves its own values.
        Long selectedOrgId = getSelectedOrgId();
        // getParamRootOrgId() returns a primitive long, so selectedOrgId is unboxed and the ids are
        // compared by value. A null selection (blank combo) would throw NullPointerException here.
        if(selectedOrgId==ParameterOrgUtils.getParamRootOrgId()){
            // The data entity is taken before the save and handed to syncParam afterwards.
            DynamicObject dataEntity = dataModel.getDataEntity();
            super.saveAppParam(dataModel);
            syncParam((IParameterModel) dataModel, dataEntity);
        }else{
            super.saveAppParam(dataModel);
        }
    }

    @Override
    void syncParam(IParameterModel dataModel, DynamicObject currDynamicObject) {

        // Every group-control field of this entity type is flagged for sync, and
        // getSyncParamValueMap decides which values actually go out. An empty map ends the sync
        // before any publish lookup.
        List<String> gcFields = SystemParamServiceHelper
                .getGroupControlFields(currDynamicObject.getDataEntityType().getName());
        Map<String, Boolean> dbSyncParams = new HashMap<>(gcFields.size());
        for (String fieldKey : gcFields) {
            dbSyncParams.put(fieldKey, true);
        }
        Map<String,Object> syncParamValueMap = getSyncParamValueMap(currDynamicObject,dbSyncParams);
        if (syncParamValueMap.isEmpty()) {
            return;
        }
        // The AppParam gets the id of the published parameter object for its cloud and app, and
        // the selected org as its source org.
        AppParam appParam = buildAppParam(dataModel);
        ParamPublishObject publishObject = parameterReaderService
                .getParameterObject(appParam.getCloudId(), appParam.getAppId());
        appParam.setParamId(publishObject.getId());
        appParam.setOrgId(getSelectedOrgId());
        // 获取当前拥有权限的组织
        String ids = getPageCache().get(PERM_ORG_IDS);
        // Targets are limited to the orgs the user holds permission on, cached as a JSON list of
        // longs. The returned count is logged only when it is positive.
        List<Long> orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
        int count = syncParamToSubOrg(currDynamicObject.getDataEntityType().getName(), appParam,
                syncParamValueMap, orgIds);
        if (count > 0) {
            log.info("参数同步下级成功，共同步{}条数据。", count);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String paramFormId = getPageCache().get(PARAM_FORM_ID);
        // Only changes to the flat org combo are handled here; changes to other fields go to the
        // parent handler.
        if (getShowOrgKey().equals(property.getName())) {
            Object newOrg = e.getChangeSet()[0].getNewValue();
            Object oldOrg = e.getChangeSet()[0].getOldValue();
            long orgId;
            if (newOrg == null) {
                // Clearing the combo restores the previous value, whose form is still shown.
                getModel().setValue(getShowOrgKey(),oldOrg);
                return;
            } else if(oldOrg==null){
                return;
            } else{
                orgId = Long.parseLong(newOrg.toString());
                // Picking the org already shown, for example 100 to 100, is ignored; only a real
                // switch reaches afterOrgPropChage.
                if(orgId==Long.parseLong(oldOrg.toString())){
                    return;
                }
            }

            afterOrgPropChage(paramFormId, orgId);
        }else{
            super.propertyChanged(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only the notice's callback is handled here. Closing the notice stores "1" under the user
        // setting, so viewChange skips the notice for this user from then on.
        if(FlatOrgAppParamUseFV_CALLBACK.equals(callBackId)){
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),FlatOrgAppParamUseFV,"1");
        }
    }

    @Override
    protected void viewChange() {
        // The isInitComBo page-cache flag limits the notice to the first viewChange of the page.
        // Only users who are not super administrators and have no stored setting see it. The combo
        // is rebuilt on every call.
        String isInitComBo = getView().getPageCache().get("isInitComBo");
        if(isInitComBo==null && !isSuperAdminUser()){
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), FlatOrgAppParamUseFV);
            if(null==setting){
                String msg=ResManager.loadKDString("如需修改数据中心级参数，请联系administrator管理员进行修改。","FlatOrgAppParamConsolePlugin_0","bos-parameter",new Object[0]);
                getView().showConfirm(msg, MessageBoxOptions.OK,new ConfirmCallBackListener(FlatOrgAppParamUseFV_CALLBACK,
                        ParamConsolePlugin.class.getName()));
            }

        }
        setOrgListCombo();
        getView().getPageCache().put("isInitComBo","1");
    }
    /**
     * 获取首个拥有权限的组织
     */
    @Override
    protected long getFirstPermOrg(String formId) {
        // Both ids are computed. The top org is returned only when it is the virtual root org;
        // otherwise the parent's first permitted org is used.
        long orgId = getTopOrgId();
        long returnOrgId = super.getFirstPermOrg(formId);
        if(orgId==ParameterOrgUtils.getVirtualRootOrg().getOrgId()){
            return orgId;
        }
        return returnOrgId;
    }

    @Override
    protected void setSingleOrgView(boolean visible) {

    }

    @Override
    protected long getTopOrgId() {
        long rootOrgId;
        // Super administrators start from the parameter root org; all other users use the parent's
        // top org.
        if (!isSuperAdminUser()) {
            rootOrgId = super.getTopOrgId();
        } else {
            rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        }
        return rootOrgId;
    }

    @Override
    protected String getShowOrgKey(){
        return "orgfieldlist";
    }

    @Override
    protected Long getSelectedOrgId() {
        Long orgId = null;
        // The combo stores the org id as text; a blank value yields null instead of a parse error.
        String orgIdStr = getModel().getDataEntity()
                .getString(getShowOrgKey());
        if (StringUtils.isNotBlank(orgIdStr)) {
            orgId = Long.parseLong(orgIdStr);
        }
        return orgId;
    }
    private boolean isSuperAdminUser(){
        final long userId = RequestContext.get().getCurrUserId();
        // is administrator user
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
        boolean superAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        // Both checks must pass: the user must be an Administrator-type admin and also pass the
        // "10" admin check.
        return adminUser && superAdmin;
    }

    private void setOrgListCombo(){
        String ids = getPageCache().get(PERM_ORG_IDS);
        List<Long> orgIds=null;
        // Without cached permitted org ids, the combo keeps its current items.
        if(StringUtils.isNotBlank(ids)){
            orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
            QFilter orgFilter = new QFilter("id","in",orgIds);
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org","id,name,number",new QFilter[]{orgFilter},"number asc");
            ComboEdit orgfieldlist = (ComboEdit) getView().getControl(getShowOrgKey());
            List<ComboItem> comboItems = new ArrayList<>(10);
            // Super administrators get the virtual root org as the first item, ahead of the orgs
            // loaded by number ascending.
            if(isSuperAdminUser()){
                ComboItem comboItem = new ComboItem(new LocaleString(ParameterOrgUtils.getVirtualRootOrg().getName()),String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
                comboItems.add(comboItem);
            }
            for (Map.Entry<Object, DynamicObject> entry:dynamicObjectMap.entrySet()) {
                DynamicObject dyobj = entry.getValue();
                Long id = dyobj.getLong("id");
                String number =dyobj.getString("number");
                String name = dyobj.getString("name");
                // Each item shows number and name separated by a space, and carries the org id as
                // a string, which getSelectedOrgId parses back. For example, number 01 and name
                // Head give the label "01 Head".
                ComboItem comboItem = new ComboItem(new LocaleString(number+" "+name), String.valueOf(id));
                comboItems.add(comboItem);
            }
            orgfieldlist.setComboItems(comboItems);
            getView().updateView(getShowOrgKey());
        }

    }
}
