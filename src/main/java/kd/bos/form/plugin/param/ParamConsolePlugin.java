/*
 * A parameter console form with a system tab and an application tab, which hands most lifecycle
 * and UI events to a delegate plugin chosen from the tab key held in the page cache. The delegate
 * is built in initialize and rebuilt whenever the tab changes or a jump needs a particular tab;
 * each new delegate gets the view before it is used. The console itself handles several things:
 * the tips panel, whose collapsed state is kept per user in user settings; quick-link buttons that
 * jump to system parameter tree nodes; the confirmed "sync to subordinates" flow; and opening the
 * parameter copy forms after permission checks. Page cache keys tabKey, systemNodes and
 * copyParamPageId carry state between requests.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 系统和应用的的整合
 */
public class ParamConsolePlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener {
    /**
     * Current delegate, replaced by initialize and tabSelected; registerListener, propertyChanged
     * and closedCallBack dereference it, so initialize must have run before them.
     */
    private AbstractParamConsolePlugin paramConsolePlugin;
    /**
     * Page cache key for the selected tab; "tabpageapp" means the application tab, and any other
     * value, or no value, is treated as the system tab.
     */
    private static final String TAB_KEY = "tabKey";
    private static final String BT_SYNC_PARAMS = "syncparams";
    /**
     * User setting key whose value "close" means the user collapsed the tips panel; click clears
     * it again when the panel is reopened.
     */
    private static final String CACHE_KEY_CLOSE_TYPE = "CACHE_KEY_CLOSE_TYPE";
    // 参数复制、参数复制结果按钮
    private static final String BT_PARAM_COPY = "paramcopy";
    private static final String BT_PARAM_COPY_RESULT = "paramcopy_result";
    private static final String BOS_PARAMETER = "bos-parameter";
    private static final Log log = LogFactory.getLog(ParamConsolePlugin.class);
    private static final String LAST_SELECTED_PARAM = "last_selected_param";
    private static final String PARAM_TYPE = "paramType";

    /**
     * Picks the delegate from the cached tab key, then gives it the view before calling its
     * initialize, because the delegate works through that view.
     */
    @Override
    public void initialize() {
        if (isSysPanel()) {
            this.paramConsolePlugin = new SysParamConsolePlugin();
        } else {
            this.paramConsolePlugin = getAppPlugin();
        }
        // Both trees report node clicks to this plugin, whichever tab is active.
        TreeView tree = getControl("systreeviewap");
        tree.addTreeNodeClickListener(this);
        tree = getControl("apptreeviewap");
        tree.addTreeNodeClickListener(this);
        this.paramConsolePlugin.setView(this.getView());
        this.paramConsolePlugin.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getView().getControl("tabgroupap");
        tab.addTabSelectListener(this);
        this.paramConsolePlugin.registerListener(e);
        // goto1 to goto5 are resolved through getItemMap in click, and opentips and closetips
        // toggle the tips panel.
        super.addClickListeners("goto1", "goto2", "goto3", "goto4", "goto5", "opentips", "closetips");
        super.addItemClickListeners("toolbarap");
    }

    /**
     * Reselecting the current tab returns early and keeps the existing delegate; a real change
     * discards it and builds a fresh one for the new tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String oldTabKey = this.getPageCache().get(TAB_KEY);
        if (StringUtils.equals(tabKey, oldTabKey)) {
            return;
        }
        this.getView().getPageCache().put(TAB_KEY, tabKey);
        // The application tab gets a tree-org or flat-org delegate from getAppPlugin; every other
        // tab key gets the system delegate.
        if ("tabpageapp".equals(tabKey)) {
            this.paramConsolePlugin = getAppPlugin();
        } else {
            this.paramConsolePlugin = new SysParamConsolePlugin();
        }
        this.paramConsolePlugin.setView(getView());
        this.paramConsolePlugin.tabSelected(tabSelectEvent);
    }

    /**
     * Sets up the console's own panels first and forwards to the delegate last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 右上角加载的内容是-- 给出提示，第一次加载显示，点击关闭后不再显示（用户配置）
        // --  第二次加载显示时，只显示右侧的点击可查看更多一级菜单的按钮，点击弹出tips
        // 首先获取当前用户的关闭状态配置
        String closeType = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CACHE_KEY_CLOSE_TYPE);
        // 是关闭状态,那么就隐藏关闭状态按钮展示打开按钮，其他逻辑不用处理
        if ("close".equals(closeType)) {
            // Collapsed state: the content and its close button are hidden and only the open
            // button shows.
            this.getView().setVisible(Boolean.FALSE, "tipscontent", "closetips");
            this.getView().setVisible(Boolean.TRUE, "opentips");
        } else {
            // 否则的话 说明没关闭，正常展示内容，同时隐藏打开按钮
            this.getView().setVisible(Boolean.FALSE, "opentips");
        }

        // 非树形组织时隐藏同步下级和集团管控按钮
        if (!ParameterOrgUtils.isTreeOrg()) {
            // The sync and group control buttons only make sense for a tree organisation, which is
            // also the only case where getAppPlugin returns the delegate that can sync.
            this.getView().setVisible(Boolean.FALSE, BT_SYNC_PARAMS, "groupcontrol");
        }
        // 初装版本隐藏左侧面板
        boolean initailVersion = InitailVersionServiceHelper.isInitailVersion(6);
        if (initailVersion) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
        }
        this.paramConsolePlugin.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.paramConsolePlugin.propertyChanged(e);
    }

    /**
     * Only the optional switch to the application tab happens here; the delegate is not called.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.switchToCustomApp();
    }

    /**
     * 支持默认切换到应用 并且选择对应节点
     */
    private void switchToCustomApp() {
        // Any non-blank value of switchToApp triggers the switch; the value itself is not read.
        Object switchToApp = this.getView().getFormShowParameter().getCustomParam("switchToApp");
        if (StringUtils.isNotBlank(switchToApp)) {
            Tab tab = this.getView().getControl("tabgroupap");
            tab.selectTab(TabStatus.SYS_APP_TAB[1]);
            tab.activeTab(TabStatus.SYS_APP_TAB[1]);
            // The app tab is cached and initialize is called, so the delegate matches the app tab
            // even where selectTab did not reach tabSelected.
            this.getPageCache().put(TAB_KEY, TabStatus.SYS_APP_TAB[1]);
            // Rebuilds the delegate from the cached key just written, and registers the tree
            // listeners again.
            initialize();
        }
    }

    /**
     * Tips toggles are checked first, then quick links; any other control key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 右侧内容开关判断
        if ("opentips".equals(key)) {
            // 说明是展开状态
            this.getView().setVisible(Boolean.TRUE, "tipscontent", "closetips");
            // 隐藏展开按钮
            this.getView().setVisible(Boolean.FALSE, "opentips");
            // 并且需要移除缓存
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), CACHE_KEY_CLOSE_TYPE);
            return;
        }
        if ("closetips".equals(key)) {
            // 说明是展开状态，隐藏需要隐藏的内容
            this.getView().setVisible(Boolean.FALSE, "tipscontent", "closetips");
            // 展示出展开的按钮
            this.getView().setVisible(Boolean.TRUE, "opentips");
            // 并且往缓存中增加属性 标识现在是关闭展开状态  这里直接存个人缓存
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), CACHE_KEY_CLOSE_TYPE, "close");
            return;
        }
        // The map is rebuilt on each click; a key such as goto3 gives "loginparam", which gotoNode
        // looks up by node number.
        Map<String, String> itemMap = getItemMap();
        if (itemMap.containsKey(key)) {
            // 需要定位到系统参数对应的节点
            String text = itemMap.get(key);
            gotoNode(text);
            return;
        }
    }

    /**
     * Forwarded to whichever delegate is current when the child form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        paramConsolePlugin.closedCallBack(closedCallBackEvent);
    }

    /**
     * Runs the sync only for the syncparams callback with a Yes result; any other callback,
     * including syncparams with another result, goes to the delegate if one exists.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BT_SYNC_PARAMS.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 此处将集团管控处理进行收敛,只处理集团管控
            if (!(paramConsolePlugin instanceof AppParamConsolePlugin)) {
                return;
            }
            AppParamConsolePlugin appParamConsolePlugin = (AppParamConsolePlugin) paramConsolePlugin;
            TabStatus tabStatus = appParamConsolePlugin.getStatus();
            String appParamPageId = tabStatus.getAppParamPageId();
            // The parameter form is looked up by the page id kept in the delegate's tab status; if
            // either is missing, an error notice is shown instead of syncing.
            IFormView parameterView = this.getView().getViewNoPlugin(appParamPageId);

            if (appParamPageId == null || parameterView == null) {
                String msg = ResManager.loadKDString("同步失败：请检查是否打开参数表单或检查操作权限。", "AppParamConsolePlugin_0", BOS_PARAMETER, new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            IDataModel dataModel = parameterView.getService(IDataModel.class);
            DynamicObject dataEntity = dataModel.getDataEntity();
            // Permission is checked again here because the confirm dialog may have stayed open
            // while the context changed; each failed check ends the flow with a notice and no
            // save.
            if (!appParamConsolePlugin.checkPermission(ParamPermItem.ITEM_SYNC, this.getView().getEntityId())) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“同步下级”权限，请联系管理员。", "AbstractParamConsolePlugin_3", BOS_PARAMETER, new Object[0]), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            if (!appParamConsolePlugin.validate(parameterView, dataEntity, dataModel)) {
                return;
            }
            // 保存数据确保所有的控件的值都填充到了model中
            appParamConsolePlugin.saveAppParam(dataModel);
            // The parameter view's data model is cast to IParameterModel, which syncParam needs;
            // the save just before it makes sure the entity holds the current field values.
            appParamConsolePlugin.syncParam((IParameterModel) dataModel, dataEntity);
        } else {
            if (this.paramConsolePlugin != null) {
                paramConsolePlugin.confirmCallBack(messageBoxClosedEvent);
            }
        }
    }

    /**
     * For sync, this only validates the delegate, the selected node and the permission, then asks
     * for confirmation; the actual sync runs in confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BT_SYNC_PARAMS.equals(itemKey)) {
            // 此处将集团管控处理进行收敛,只处理集团管控
            if (!(this.paramConsolePlugin instanceof AppParamConsolePlugin)) {
                String msg = ResManager.loadKDString("请选择对应的应用节点进行同步下级操作。", "AppParamConsolePlugin_4", BOS_PARAMETER, new Object[0]);
                this.getView().showTipNotification(msg, 3000);
                return;
            }
            AppParamConsolePlugin appParamConsolePlugin = (AppParamConsolePlugin) this.paramConsolePlugin;
            if (!appParamConsolePlugin.checkIsAppNode()) {
                String msg = ResManager.loadKDString("请选择对应的应用节点进行同步下级操作。", "AppParamConsolePlugin_4", BOS_PARAMETER, new Object[0]);
                this.getView().showTipNotification(msg, 3000);
                return;
            }
            if (!appParamConsolePlugin.checkPermission(ParamPermItem.ITEM_SYNC, this.getView().getEntityId())) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“同步下级”权限，请联系管理员。", "AbstractParamConsolePlugin_3", BOS_PARAMETER, new Object[0]), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            // 只有树形组织才会有集团管控
            String confirmTip = ResManager.loadKDString("当前组织在集团管控中设置包含下级的参数值将同步至下级组织，确定要同步至下级吗？", "ParamGroupControlPluginNew_2", BOS_PARAMETER, new Object[0]);
            // The callback id syncparams is what routes the dialog result back into the sync path
            // of confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BT_SYNC_PARAMS, this);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, confirmCallBacks);
        } else if (BT_PARAM_COPY.equals(itemKey)) {
            // 参数复制按钮
            if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),
                    ParamPermItem.ITEM_PARAM_COPY)) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“参数复制”权限，请联系管理员。", "ParamConsolePlugin_0", BOS_PARAMETER, new Object[0]), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            // 跳转对应的视图
            this.showParamCopyView();
        }
        // A separate if rather than else-if, but the three keys differ, so only one branch matches
        // a click.
        if (BT_PARAM_COPY_RESULT.equals(itemKey)) {
            // 参数复制结果按钮
            if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),
                    ParamPermItem.ITEM_PARAM_COPY_RES)) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“参数复制结果”权限，请联系管理员。", "ParamConsolePlugin_1", BOS_PARAMETER, new Object[0]), this.getView().getFormShowParameter().getFormConfig().getCaption());
                this.getView().showErrorNotification(msg);
                return;
            }
            // 跳转对应列表视图
            this.showCopyRes();
        }
    }

    // 跳转复制结果列表视图
    private void showCopyRes() {
        ListShowParameter paramCopyResShow = new ListShowParameter();
        // 基础参数复制结果标识
        paramCopyResShow.setBillFormId("bos_svc_paramcopy_result");
        paramCopyResShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(paramCopyResShow);
    }

    /**
     * Each new copy form is marked with isFromSettingForm, and the form id depends on whether the
     * organisation is a tree.
     */
    private void showParamCopyView() {
        FormShowParameter paramCopyShow = new BillShowParameter();
        paramCopyShow.setCustomParam("isFromSettingForm", "true");
        boolean treeOrg = ParameterOrgUtils.isTreeOrg();
        if (treeOrg) {
            paramCopyShow.setFormId("bos_svc_parametercopy");
        } else {
            paramCopyShow.setFormId("bos_svc_parametercopy_xk");
        }
        paramCopyShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The first call caches the generated page id; later calls pass that id again, so repeated
        // clicks show that one page instead of opening new ones.
        String copyPageId = this.getPageCache().get("copyParamPageId");
        if (StringUtils.isNotBlank(copyPageId)) {
            paramCopyShow.setPageId(copyPageId);
        } else {
            this.getPageCache().put("copyParamPageId", paramCopyShow.getPageId());
        }
        this.getView().showForm(paramCopyShow);
    }

    /**
     * 点击item对应的表单节点的映射
     */
    private static Map<String, String> getItemMap() {
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("goto1", "portal");
        itemMap.put("goto2", "thirdappparam");
        itemMap.put("goto3", "loginparam");
        itemMap.put("goto4", "baseservice");
        itemMap.put("goto5", "bos_fileserverconfig");
        return itemMap;
    }

    // 定位到对应的节点
    private void gotoNode(String text) {
        Map<String, String> treeNodeMap = getTreeNodeMapFromCache();
        if (!treeNodeMap.containsKey(text)) {
            return;
        }
        String nodeJson = treeNodeMap.get(text);
        TreeNode treeNode = SerializationUtils.fromJsonString(nodeJson, TreeNode.class);
        Tab tab = this.getView().getControl("tabgroupap");
        // 点击的是系统参数那么就要向系统参数那边靠拢
        tab.selectTab(TabStatus.SYS_APP_TAB[0]);
        tab.activeTab(TabStatus.SYS_APP_TAB[0]);
        this.initialize();
        TreeView tree = this.paramConsolePlugin.getControl("systreeviewap");
        tree.focusNode(treeNode);
        // Simulates a click on the node using its stored parent id, which is always empty for
        // these cached nodes, and its id.
        tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 是否是系统参数面板
     */
    private boolean isSysPanel() {
        String tabKey = this.getPageCache().get(TAB_KEY);
        // 不是应用参数那么久认可为系统参数
        if ("tabpageapp".equals(tabKey)) {
            return false;
        }
        return true;
    }


    /**
     * 获取系统参数树的内容转为TreeNode的map，使用时再对象化
     */
    private Map<String, String> getTreeNodeMapFromCache() {
        String cacheKey = "systemNodes";
        IPageCache pageCache = this.getPageCache();
        String cacheJson = pageCache.get(cacheKey);
        if (StringUtils.isNotBlank(cacheJson)) {
            return SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        Map<Object, DynamicObject> bosSysparamGroup = BusinessDataServiceHelper.loadFromCache("bos_sysparam_group",
                "id,number,name,param_formid,plugins,pluginparam", new QFilter[]{new QFilter("status", "=", "C")},
                "sort asc");
        Map<String, String> treeNodeMap = new HashMap<>(bosSysparamGroup.size());
        for (DynamicObject dyObj : bosSysparamGroup.values()) {
            Map<String, Object> data = new HashMap<>();
            data.put("formId", dyObj.getString("param_formid"));
            data.put("plugins", dyObj.getString("plugins"));
            data.put("pluginparam", dyObj.getString("pluginparam"));
            TreeNode treeNode = new TreeNode("", String.valueOf(dyObj.getLong("id")), dyObj.getString("number"), data);
            treeNodeMap.put(treeNode.getText(), SerializationUtils.toJsonString(treeNode));
        }
        pageCache.put(cacheKey, SerializationUtils.toJsonString(treeNodeMap));
        return treeNodeMap;
    }

    /**
     * 根据是否为树形组织选择使用的应用参数实例
     */
    private AbstractParamConsolePlugin getAppPlugin() {
        if (ParameterOrgUtils.isTreeOrg()) {
            return new AppParamConsolePlugin();
        } else {
            return new FlatOrgAppParamConsolePlugin();
        }
    }
}
