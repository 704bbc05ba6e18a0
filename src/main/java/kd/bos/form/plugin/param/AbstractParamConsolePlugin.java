/*
 * Backs a parameter-console form: its toolbar saves, refreshes the focused tree node or opens the
 * group-control console, each gated by a permission check. Subclasses supply the tree and the save
 * logic. They build embedded parameter forms with getAppParameterFormShowParameter, check them
 * with validate or checkCustomParams, and persist them through saveAppParam. saveAppParam
 * serializes the form data and writes it, clears the common-parameter cache for the root
 * organization, publishes an MQ notice and logs a before/after diff. Tab state lives as JSON in
 * the page cache, so each change follows a read, mutate and write-back cycle.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.rule.FieldRuleHelper;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParamOpLogUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.impl.ParameterWriterServiceImpl;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractParamConsolePlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener {

    protected static final String TAB_KEY = "tabKey";
    protected static final String SYS_LEFT_PANEL = "sysleftpanel";
    protected static final String SYS_RIGHT_PANEL = "sysrightpanel";
    protected static final String SYS_TREEKEY = "systreeviewap";
    protected static final String APP_LEFT_PANEL = "appleftpanel";
    protected static final String APP_RIGHT_PANEL = "apprightpanel";
    /**
     * Unlike the other keys this one is an instance field and not final, so an instance can point
     * it at a different tree control.
     */
    protected String APP_TREEKEY = "apptreeviewap";
    private static final String BTNSAVE = "save";
    private static final String BT_GROUP_CTRL = "groupcontrol";
    private static final String COMMON_PARAMETERS = "_commonparameters";
    protected static final String TABPARASETTINGS_PAGEID = "TabParaSettings_PageId";
    protected static final String SYS_PARAM_PAGE_ID = "SYS_PARAM_PAGE_ID";
    protected static final String BOS_PARAMETER = "bos-parameter";
    protected static final String SUCCESS = "success";
    protected static final String CUSTOM_KEY_CHECK_REGEX = "^\\w+$";
    private static final String BOS_PARAM_GC_CONSOLE = "bos_param_gc_console";
    private static final String OPEN_GC_PAGEID = "openGcPageid";
    /**
     * Page-cache key holding the id of the current application node; showGroupControlView forwards
     * it as the appId for the application console.
     */
    protected static final String CACHE_CUR_APP_NODE = "app_curNodeId";
    /**
     * Shared by every plugin instance, since the fields are static; the plugin keeps no state of
     * its own in them.
     */
    protected static ParameterReaderServiceImpl parameterReaderService = new ParameterReaderServiceImpl();
    protected static ParameterWriterServiceImpl parameterWriterService = new ParameterWriterServiceImpl();
    protected static Log log = LogFactory.getLog(AbstractParamConsolePlugin.class);
    protected static final String LAST_SELECTED_PARAM = "last_selected_param";
    protected static final String PARAM_TYPE = "paramType";
    protected static final String SELECTED_NODE_ID = "selectedNodeId";

    @Override
    public void initialize() {
        // Registers one listener on the toolbar control, so all toolbar buttons arrive in
        // itemClick and are told apart by item key.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    /**
     * Supplied by the subclass; the refresh button uses it, and a null return makes refresh do
     * nothing.
     */
    abstract TreeView getTreeView();

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The item keys are distinct constants, so at most one of the three independent if blocks
        // below acts on a click.
        String itemKey = evt.getItemKey();
        if(BTNSAVE.equals(itemKey)){
            //check save permission
            if (!checkPermission("3J6/+NF038+5", this.getView().getEntityId())) {
                // The caption comes from the form configuration, so the message names the console
                // the user actually opened.
                String msg = String.format(ResManager.loadKDString("无“%s”的“保存”权限，请联系管理员。", "AbstractParamConsolePlugin_2", BOS_PARAMETER), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            // TX.required joins a running transaction or starts one. Any exception from save marks
            // it for rollback before being rethrown, so a partial write is not committed when the
            // handle closes.
            try (TXHandle tx = TX.required()) {
                try {
                    save();
                } catch (Exception e1) {
                    log.error(e1);
                    tx.markRollback();
                    throw e1;
                }
            }
        }
        if ("refresh".equals(itemKey)) {
            TreeView treeView = this.getTreeView();
            if (treeView == null) {
                return;
            }
            // Refresh needs a focused node; with no tree or no focus it returns silently instead
            // of reporting an error.
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (focusNode == null) {
                return;
            }
            Object id = focusNode.get("id");
            Object parentid = focusNode.get("parentid");
            // Replays a click on the focused node so the subclass's tree-click handling reloads
            // its parameter page. A node with no parentid entry is passed the string "null".
            treeView.treeNodeClick(String.valueOf(parentid), String.valueOf(id));
        }

        if (BT_GROUP_CTRL.equals(itemKey)) {
            if (!checkPermission("3J60C32DLPMD", this.getView().getEntityId())) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“集团管控”权限，请联系管理员。", "AbstractParamConsolePlugin_1", BOS_PARAMETER), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            this.showGroupControlView();
        }
    }

    boolean checkPermission(String permItem, String entityId){
        // Checks the current user against the app id of the shown form, the given entity and a
        // permission item; both toolbar gates go through here.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), entityId, permItem);
    }

    /**
     * Opens the group-control console in a new main tab. The first call stores the new page id in
     * the page cache, and later calls reuse it, so the same tab is targeted instead of a new one
     * each time.
     */
    private void showGroupControlView(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_PARAM_GC_CONSOLE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (this instanceof AppParamConsolePlugin) {
            // 应用“集团管控”传递应用ID
            parameter.setCustomParam("appId", getPageCache().get(CACHE_CUR_APP_NODE));
        }
        String gcPageId = getPageCache().get(OPEN_GC_PAGEID);
        if (StringUtils.isNotBlank(gcPageId)) {
            parameter.setPageId(gcPageId);
        } else {
            getPageCache().put(OPEN_GC_PAGEID, parameter.getPageId());
        }
        getView().showForm(parameter);
    }

    /**
     * Each call deserializes a fresh TabStatus from the page cache. A caller that changes it must
     * call cacheStatus afterwards, or the change is lost. The setters and tab switches below all
     * follow that read, mutate and write-back order.
     */
    protected TabStatus getStatus() {
        // 获取当前tabStatus，页面缓存中没有时新建并缓存
        String currStatusKey = "currStatus";
        String currStatusJson = this.getPageCache().get(currStatusKey);
        if(StringUtils.isBlank(currStatusJson)){
            TabStatus tabStatus = new TabStatus();
            cacheStatus(tabStatus);
            return tabStatus;
        }
        return SerializationUtils.fromJsonString(currStatusJson, TabStatus.class);
    }

    /**
     * Writes the whole status as JSON under the same key getStatus reads, replacing the previous
     * value.
     */
    protected void cacheStatus(TabStatus tabStatus) {
        String currStatusKey = "currStatus";
        this.getPageCache().put(currStatusKey, SerializationUtils.toJsonString(tabStatus));
    }

    protected void setAppParamPageId(ParameterShowParameter parameter) {
        TabStatus tabStatus = getStatus();
        tabStatus.setAppParamPageId(parameter.getPageId());
        cacheStatus(tabStatus);
    }

    protected void setSysParamPageId(FormShowParameter showParameter) {
        TabStatus tabStatus = getStatus();
        tabStatus.setSysParamPageId(showParameter.getPageId());
        cacheStatus(tabStatus);
    }

    protected void setCustomPageId(FormShowParameter showParameter) {
        TabStatus tabStatus = getStatus();
        tabStatus.setCustomPageId(showParameter.getPageId());
        cacheStatus(tabStatus);
    }

    protected void changeSysTob() {
        TabStatus tabStatus = getStatus();
        tabStatus.changeSysTob();
        cacheStatus(tabStatus);
    }

    protected void changeToAppTob() {
        TabStatus tabStatus = getStatus();
        tabStatus.changeToAppTob();
        cacheStatus(tabStatus);
    }

    protected void changeToBaseTob() {
        TabStatus tabStatus = getStatus();
        tabStatus.changeToBaseTob();
        cacheStatus(tabStatus);
    }

    protected void changeToCustomTob() {
        TabStatus tabStatus = getStatus();
        tabStatus.changeToCustomTob();
        cacheStatus(tabStatus);
    }

    /**
     * Called by itemClick inside the transaction after the save permission passes; throwing from
     * it rolls the transaction back.
     */
    abstract void save();

    /**
     * The order matters. The old values are read before the write and read again after it, so
     * addLog can diff them. The MQ notice carries the same map that was written.
     */
    protected void saveAppParam(IDataModel dataModel) {
        DynamicObject dataEntity = dataModel.getDataEntity();
        Map<String, Object> jsonStringMap = getJsonStringMap(dataEntity);
        String jsonString = SerializationUtils.toJsonString(jsonStringMap);
        IParameterModel model = (IParameterModel) dataModel;
        AppParam appParam = this.buildAppParam(model);
        // Snapshot taken before saving; it is the "before" side of the operation log.
        Map<String, Object> preDataMap = getDataMap(appParam);
        // A fresh AppParam with the same cloud, app, view type, organization and account books is
        // written, with the form id copied over as well.
        AppParam param = new AppParam(appParam.getCloudId(), appParam.getAppId(),appParam.getViewType(),
                appParam.getOrgId(), appParam.getActBookId(), appParam.getAcctingBookId());
        param.setFormId(appParam.getFormId());
        parameterWriterService.saveSystemParameter(param, jsonString);
        // 保存参数的时候需要刷新缓存
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        // Only a save for the root organization clears the tenant's common-parameter entry, whose
        // key is the account id followed by "_commonparameters".
        if(null != model.getOrgId() && model.getOrgId().equals(rootOrgId)){
            // 根组织参数 直接删掉当前租户的公共配置缓存
            LocalCacheUtils.remove(RequestContext.get().getAccountId()+COMMON_PARAMETERS);
        }
        //消息队列通知
        sendMqMessage(model, appParam, jsonStringMap);
        // 操作日志
        Map<String, Object> currDataMap = getDataMap(appParam);
        addLog(preDataMap, currDataMap);
    }

    /**
     * Serializes every property, not only the stored ones, without complex properties, then fills
     * gaps. For example, a boolean field with default true that is missing from the JSON is added
     * as true. A combo or text field with a default value but no value is added with an explicit
     * null, so the key still exists.
     */
    protected Map<String, Object> getJsonStringMap(DynamicObject dataEntity) {
        //  防止prop为空时 无法存入缓存中
        ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        String jsonString = jser.serializeToString(dataEntity, null);
        Map<String, Object>  jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // The default is only applied when the serialized map lacks a value, so a value the
            // user set is never overwritten.
            if(property instanceof BooleanProp && ((BooleanProp) property).getDefValue() != null &&jsonStringMap.get(property.getName()) == null){
                if ((boolean) ((BooleanProp) property).getDefValue()) {
                    jsonStringMap.put(property.getName(), Boolean.TRUE);
                } else {
                    jsonStringMap.put(property.getName(), Boolean.FALSE);

                }
            }
            if (property instanceof ComboProp || property instanceof TextProp) {
                setNullValue(jsonStringMap, property);
            }
        }
        return jsonStringMap;
    }

    /**
     * 下拉或者text字段有默认值但未取到值时，显式存入空值
     * @param jsonStringMap
     * @param p
     */
    private void setNullValue(Map<String, Object> jsonStringMap, IDataEntityProperty p) {
        // Applies only when the property is a FieldProp with a non-null default; otherwise the map
        // is left unchanged.
        if(p instanceof FieldProp && ((FieldProp) p).getDefValue() != null &&jsonStringMap.get(p.getName()) == null){
            jsonStringMap.put(p.getName(), null);
        }
    }

    /**
     * The system console reads the public parameters of a form-scoped parameter by form id. Every
     * other case reads system parameters by cloud, app, view type, organization and account books.
     */
    private Map<String, Object> getDataMap(AppParam appParam) {
        Map<String, Object> dataMap;
        if(this instanceof SysParamConsolePlugin && StringUtils.isNotBlank(appParam.getFormId())){
            dataMap = parameterReaderService.loadPublicParameterFromCache(appParam.getFormId());
        }else{
            dataMap = parameterReaderService.loadSystemParameterFromCache(appParam);
        }
        return dataMap;
    }

    /**
     * Compares the string forms of each value in the current map with the same key in the previous
     * map. A change of "enable" from false to true appends "enable:false-->true". Only keys of the
     * current map are compared, and a save with no changes logs the plain success text.
     */
    protected void addLog(Map<String, Object> preDataMap, Map<String, Object> currDataMap) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : currDataMap.entrySet()) {
            String key = entry.getKey();
            String currValue = String.valueOf(entry.getValue());
            String preValue = String.valueOf(preDataMap.get(key));
            if(!currValue.equals(preValue)){
                builder.append(key).append(":").append(preValue).append("-->").append(currValue);
            }
        }
        if(builder.length() == 0){
            builder.append(ResManager.loadKDString("保存成功。","ParameterConsolePlugin_2",BOS_PARAMETER));
        }
        ParamOpLogUtils.addLog(getView(), BTNSAVE, new MultiLangEnumBridge(
                "保存", "AbstractParamConsolePlugin_0", BOS_PARAMETER).getDescription(), builder.toString());
    }

    /**
     * Same diff as addLog, but for custom parameters, with its own operation key and success text.
     */
    protected void addCustomLog(Map<String,String> preDataMap, Map<String,String> currDataMap){
        StringBuilder builder = new StringBuilder();
        //前后数据对比得出变化项
        for (Map.Entry<String, String> entry : currDataMap.entrySet()) {
            String key = entry.getKey();
            String currValue = String.valueOf(entry.getValue());
            String preValue = String.valueOf(preDataMap.get(key));
            if(!currValue.equals(preValue)){
                builder.append(key).append(":").append(preValue).append("-->").append(currValue);
            }
        }
        if(builder.length() == 0){
            builder.append(ResManager.loadKDString("保存自定义参数成功。","AbstractParamConsolePlugin_4",BOS_PARAMETER));
        }
        ParamOpLogUtils.addLog(getView(), "saveCustomParam", new MultiLangEnumBridge("保存自定义参数",
                "AbstractParamConsolePlugin_5",BOS_PARAMETER).getDescription(), builder.toString());
    }

    /**
     * When the model names neither cloud nor app and is a ParameterModel, the parameter is scoped
     * to the form: view type "0", zero organization and account books, and the main entity name as
     * form id. Otherwise it takes the model's cloud, app, view type and organization, with zero
     * account books.
     */
    protected AppParam buildAppParam(IParameterModel model){
        String cloudId = model.getParamCloudId();
        String appId = model.getParamAppId();
        if(StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)
                && model instanceof ParameterModel){
            ParameterModel parameterModel = (ParameterModel) model;
            MainEntityType mainEntityType = parameterModel.getMainEntityType();
            String mainEntityTypeName = mainEntityType.getName();
            // 未指定云和应用时按表单存储参数
            AppParam appParam = new AppParam(cloudId, appId, "0", 0L, 0L, 0L);
            appParam.setFormId(mainEntityTypeName);
            return appParam;
        }
        return new AppParam(cloudId, appId, model.getViewType(), model.getOrgId(), 0L, 0L);
    }

    /**
     * Only publishes when the saved data itself holds both an MQ region and a queue value. Any
     * failure is logged and swallowed, so a messaging problem never aborts or rolls back the save.
     */
    private void sendMqMessage(IParameterModel model, AppParam appParam, Map<String, Object> jsonStringMap) {
        String cloudId = appParam.getCloudId();
        String appId = appParam.getAppId();
        try {
            Object region = jsonStringMap.get("kdsysparametermqregion");
            Object queue = jsonStringMap.get("kdsysparametermqqueue");
            if(region != null && queue != null){
                MessagePublisher mq = MQFactory.get().createSimplePublisher(region.toString(),queue.toString());
                Map<String, Object> systemParameter = new HashMap<>();
                // 将配置项参数信息发送到MQ
                systemParameter.put("cloudId",cloudId);
                systemParameter.put("appId",appId);
                systemParameter.put("viewType", model.getViewType());
                systemParameter.put("orgId", appParam.getOrgId());
                systemParameter.put("acctBookId", appParam.getActBookId());
                systemParameter.put("acctingBookId", appParam.getAcctingBookId());
                systemParameter.put("data", SerializationUtils.toJsonString(jsonStringMap));
                // The publisher is closed in finally, so a failed publish still releases it before
                // the outer catch logs the error.
                try {
                    mq.publish(systemParameter);
                } finally {
                    mq.close();
                }
                log.info("MQ发送系统参数消息：" + SerializationUtils.toJsonString(systemParameter));
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Runs the "donothing" operation to trigger the form's validation rules, then collects
     * required fields left empty. Field tips are shown before either failure check. Missing
     * required fields are reported first, and the operation result is only examined when none are
     * missing.
     */
    protected boolean validate(IFormView parameterView, DynamicObject dataEntity, IDataModel model){
        //基础数据校验
        OperationResult result = parameterView.invokeOperation("donothing");
        List<FieldTip> fieldKeys = getMustInputKey(dataEntity, model);
        parameterView.showFieldTips(fieldKeys);
        getView().sendFormAction(parameterView.getParentView());
        // The count drives both the number of placeholders and the number of names, so the format
        // arguments line up with the text.
        int errotNum = fieldKeys.size();
        if (errotNum != 0) {
            StringBuilder describ = new StringBuilder().append(ResManager.loadKDString("请按要求填写", "ParameterConsolePlugin_13", BOS_PARAMETER));
            // 解决多语 需要国际化的内容的多语lable
            List<String> emptyFieldNames = new ArrayList<>(16);
            // One placeholder per missing field, the last ending the sentence. Two fields give
            // "“%s”,“%s”。", filled from emptyFieldNames in the same order.
            for (int i = 0; i < errotNum; i++) {
                if (i == errotNum - 1) {
                    describ.append("“%s”。");
                } else {
                    describ.append("“%s”,");
                }
                String paramKey = fieldKeys.get(i).getFieldKey();
                String paramName = matchParamName(paramKey);
                // matchParamName returns the key itself when it has no fixed label, which signals
                // that the property's localized display name must be used instead.
                if (paramName.equals(paramKey)) {
                    // 非固定字段需要获取多语的lablel,如果是自定义的第三方参数则获取动态对象的字段lable
                    paramName = dataEntity.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
                }
                emptyFieldNames.add(paramName);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString(describ.toString(), "Save_10", BOS_PARAMETER),emptyFieldNames.toArray()));
            return false;
        }
        if (!result.isSuccess()) {
            // Shows only the first message of the first failed validation. When none is available,
            // it falls back to the result's overall message.
            List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
            if (validateErrors != null && !validateErrors.isEmpty()) {
                List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
                if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
                    this.getView().showTipNotification(allErrorInfo.get(0).getMessage());
                    return false;
                }
            }
            this.getView().showTipNotification(result.getMessage());
            return false;
        }
        return true;
    }

    /**
     * An empty entry grid passes without any checks. Otherwise it runs, in order, the
     * required-field and rule validation, a duplicate-name check, then a name-format check, and
     * stops at the first failure.
     */
    protected boolean checkCustomParams(IFormView customView){
        IDataModel customModel = customView.getService(IDataModel.class);
        DynamicObjectCollection entryentity = customModel.getEntryEntity("entryentity");
        if (entryentity.isEmpty()) {
            return true;
        }
        // 保存前校验参数是否必填和支持规则校验
        if(!this.validate(customView, customModel.getDataEntity(), customModel)){
            return false;
        }
        // dynamicObjectCollection  key去重
        Set<String> keys = entryentity.stream().map(e -> e.getString("key"))
                .collect(Collectors.toSet());
        // 存在了重复的自定义参数的名字，直接提示 - 名称存在重复
        if(keys.size() < entryentity.size()){
            this.getView().showTipNotification(ResManager.loadKDString("自定义参数名称存在重复。", "ParameterConsolePlugin_22", BOS_PARAMETER), 3000);
            return false;
        }
        // 校验去重之后的key-是否符合规则
        for (String key : keys) {
            // 校验输入的key为英文、数字或者下划线组成
            if (!Pattern.matches(CUSTOM_KEY_CHECK_REGEX , key)) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义参数名称必须由英文、数字或下划线组成。", "ParameterConsolePlugin_23", BOS_PARAMETER), 3000);
                return false;
            }
        }
        return true;
    }

    /**
     * 日志封装
     */
    protected AppLogInfo buildLogInfo(String msg, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        String bizApppnumber = this.getView().getFormShowParameter().getAppId();
        String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizApppnumber);
        logInfo.setBizAppID(bizAppid);
        logInfo.setBizObjID(this.getView().getEntityId());
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存", "ParameterConsolePlugin_10", BOS_PARAMETER));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 获取必填未填的字段 填写校验提示
     * @param dataEntity
     * @param model
     * @return
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity, IDataModel model) {
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        List<FieldTip> keys = new ArrayList<>();
        // 仅处理主实体
        if(type instanceof MainEntityType){
            for (IDataEntityProperty prop : props) {
                // 跳过boolean类型字段
                if (prop instanceof BooleanProp) {
                    // A boolean field always carries true or false, so it can never count as
                    // unfilled.
                    continue;
                }
                if(prop instanceof AttachmentProp){
                    boolean mustInput = FieldRuleHelper.isMustInput((MainEntityType) type, dataEntity, prop.getName());
                    Object col =  dataEntity.get(prop.getName());
                    if(mustInput && col instanceof Collection
                            && CollectionUtils.isEmpty((Collection)col)){
                        keys.add(new FieldTip(FieldTip.FieldTipType.Error,prop.getName(),ResManager.loadKDString("附件不能为空。", "ParameterConsolePlugin_26", BOS_PARAMETER)));
                    }
                }else{
                    boolean mustInput = FieldRuleHelper.isMustInput((MainEntityType) type, dataEntity, prop.getName());
                    if(mustInput && StringUtils.isBlank(dataEntity.get(prop.getName()))){
                        keys.add(new FieldTip(FieldTip.FieldTipType.Error,prop.getName(), ResManager.loadKDString("值不能为空。", "ParameterConsolePlugin_4", BOS_PARAMETER)));
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 参数配置入参转换 命名转换
     * @param paramKey
     * @return
     */
    private static String matchParamName(String paramKey) {
        String paramName;
        switch (paramKey){
            case "yzjurl" :
                paramName = ResManager.loadKDString("云之家地址", "ParameterConsolePlugin_15", BOS_PARAMETER);
                break;
            case "eid" :
                paramName = ResManager.loadKDString("工作圈EID", "ParameterConsolePlugin_16", BOS_PARAMETER);
                break;
            case "readkey" :
                paramName = ResManager.loadKDString("只读秘钥", "ParameterConsolePlugin_17", BOS_PARAMETER);
                break;
            case "yzjkey" :
                paramName = ResManager.loadKDString("系统集成秘钥", "ParameterConsolePlugin_18", BOS_PARAMETER);
                break;
            case "imservicekey" :
                paramName = ResManager.loadKDString("IM服务秘钥", "ParameterConsolePlugin_19", BOS_PARAMETER);
                break;
            case "git_url" :
                paramName = ResManager.loadKDString("默认git地址", "ParameterConsolePlugin_20", BOS_PARAMETER);
                break;
            default:
                paramName = paramKey;
        }
        return paramName;
    }

    /**
     * Builds a parameter form shown inside the given panel container. The organization, account
     * books, cloud, app and view type are passed as custom parameters for the parameter model to
     * load. A null view type becomes "15", and the form is marked as already having access rights.
     */
    protected ParameterShowParameter getAppParameterFormShowParameter(String panel, String formId, long orgId,
                                                           long acctBookId, long acctingBookId, String viewType,
                                                           String cloudId, String appId) {
        ParameterShowParameter showParameter = new ParameterShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panel);
        showParameter.setFormId(formId);
        // 加载动态参数模型
        showParameter.setCustomParam("orgid", orgId);
        showParameter.setCustomParam("acctbookid", acctBookId);
        showParameter.setCustomParam("acctingbookid", acctingBookId);
        showParameter.setCustomParam("paramcloudid", cloudId);
        showParameter.setCustomParam("paramappid", appId);
        showParameter.setCustomParam("viewtype", viewType == null ? "15" : viewType);
        showParameter.setHasRight(true);
        return showParameter;
    }
}
