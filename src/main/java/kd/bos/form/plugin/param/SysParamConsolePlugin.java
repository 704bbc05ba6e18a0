/*
 * Runs the system-parameter side of a parameter console: a tree of enabled parameter groups on the
 * left and the parameter form of the selected group in the right panel. When data is created, the
 * groups are read, cached in the page cache as JSON, and the first group is opened. Tree clicks
 * and a switch back to the system tab reopen a form by node id, recording the node in
 * CACHE_CUR_NODE and the opened page through setSysParamPageId. save then finds that page's view.
 * It either validates and stores the view's model as ordinary parameters, or replaces the group's
 * custom parameters with the rows of its entry.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 系统参数控制台.
 *
 */
public class SysParamConsolePlugin extends AbstractParamConsolePlugin {

    /**
     * Page-cache key of the tree nodes serialized as JSON; buildTreeNode writes it and
     * treeNodeClick reads it.
     */
    private static final String TREENODE_CACHEKEY = "sysparam_treeNode";

    /**
     * Page-cache key of the id of the group whose form is open; saveCustomParams parses it as a
     * long.
     */
    private static final String CACHE_CUR_NODE = "sys_curNodeId";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getControl(SYS_TREEKEY);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    protected TreeView getTreeView() {
        return this.getControl(SYS_TREEKEY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏应用参数相关
        this.getView().setVisible(Boolean.FALSE, APP_LEFT_PANEL, APP_RIGHT_PANEL);
        // 加载树形控件
        List<TreeNode> treeNodes = this.buildTreeNode();
        TreeView tree = this.getView().getControl(SYS_TREEKEY);
        tree.addNodes(treeNodes);

        // 默认选择第一个节点
        TreeNode firstNode = treeNodes.get(0);
        tree.focusNode(firstNode);
        this.treeNodeClick(firstNode.getId());
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 选择系统参数
        if (TabStatus.SYS_APP_TAB[0].equals(tabKey)) {
            this.changeSysTob();
            this.getView().setVisible(Boolean.TRUE, SYS_LEFT_PANEL, SYS_RIGHT_PANEL);
            this.getView().setVisible(Boolean.FALSE, APP_LEFT_PANEL, APP_RIGHT_PANEL);
            // Reopens the group last opened on this page, so the right panel matches the tree
            // after switching tabs.
            String curNodeId = this.getPageCache().get(CACHE_CUR_NODE);
            this.treeNodeClick(curNodeId);
        }
    }

    @Override
    protected void save() {
        String msg = "";
        TabStatus tabStatus = this.getStatus();
        String sysParamPageId = tabStatus.getSysParamPageId();
        IFormView parameterView = this.getSysView(sysParamPageId);
        // Both a recorded page id and a reachable view are needed; otherwise the failure
        // notification below is shown.
        if (sysParamPageId != null && parameterView != null) {

            IDataModel dataModel = parameterView.getService(IDataModel.class);
            DynamicObject dataEntity = dataModel.getDataEntity();
            // An IParameterModel marks an ordinary parameter form, and any other model is handled
            // as the custom-parameter form, with its own checks and save path. When a check fails
            // the method returns without the success message.
            if (dataModel instanceof IParameterModel) {
                // 非自定义参数
                if (!this.validate(parameterView, dataEntity, dataModel)) {
                    return;
                }
            } else {
                // 自定义参数 检查 key值和名称
                if (!this.checkCustomParams(parameterView)) {
                    return;
                }
            }
            if (dataModel instanceof IParameterModel) {
                super.saveAppParam(dataModel);
            } else {
                // 自定义参数 额外存储方式
                this.saveCustomParams(dataModel);
            }
            // 保存成功
            msg = ResManager.loadKDString("保存成功。", "ParameterConsolePlugin_2", BOS_PARAMETER);
            this.getView().showSuccessNotification(msg);
            return;
        }
        // 保存失败：请检查是否打开参数表单或检查 操作权限。
        msg = ResManager.loadKDString("保存失败：请检查是否打开参数表单或检查操作权限。", "ParameterConsolePlugin_3", BOS_PARAMETER);
        this.getView().showErrorNotification(msg);
    }

    /**
     * Looks up the open view of the parameter page. An exception is logged and treated like a
     * missing view, and getViewNoPlugin is then tried as a fallback; the result can still be null.
     */
    private IFormView getSysView(String sysParamPageId) {
        IFormView view = null;
        try {
            view = this.getView().getView(sysParamPageId);
        } catch (Exception e) {
            log.error(e);
        }
        if (view == null) {
            ParameterLog.info("view=null");
            view = this.getView().getViewNoPlugin(sysParamPageId);
        }
        return view;
    }

    /**
     * Replaces all custom parameters of the current group with the rows of "entryentity". Each row
     * becomes a new bos_customparam object with a freshly generated number, status "C", enable "1"
     * and the group id parsed from CACHE_CUR_NODE. The group's existing rows are deleted before
     * the new ones are saved, so the stored set matches the form, including rows the user removed.
     * The values read before and after the save are passed to addCustomLog.
     */
    private void saveCustomParams(IDataModel dataModel) {
        // 保存前的参数
        Map<String, String> preCustomMap = parameterReaderService.loadCustomParameterFromCache(new CustomParam());
        // 参数表单中的值
        DynamicObjectCollection entryentity = dataModel.getEntryEntity("entryentity");
        String nodeId = this.getPageCache().get(CACHE_CUR_NODE);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_customparam");
        List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(10);

        for (DynamicObject dyObj : entryentity) {
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("key", dyObj.get("key"));
            dynamicObject.set("number", ID.genStringId());
            dynamicObject.set("name", dyObj.get("name"));
            dynamicObject.set("value", dyObj.get("value"));
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            dynamicObject.set("group", Long.parseLong(nodeId));
            saveObjs.add(dynamicObject);
        }
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_customparam", "id",
            new QFilter[] {new QFilter("group", "=", Long.parseLong(nodeId))});
        Object[] pkIds = dynamicObjectMap.keySet().toArray(new Object[0]);
        DeleteServiceHelper.delete(dataEntityType, pkIds);
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        // Drops the thread-cached custom parameters so the following load reads the values just
        // saved rather than the old ones.
        ThreadCache.remove("parameterCustom");
        // 保存后的参数
        Map<String, String> currCustomMap = parameterReaderService.loadCustomParameterFromCache(new CustomParam());
        this.addCustomLog(preCustomMap, currCustomMap);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        this.treeNodeClick(nodeId);
    }

    /**
     * 切换树形节点
     *
     * @param nodeId
     */
    private void treeNodeClick(String nodeId) {
        // The cached list comes back as plain maps, so ids are compared through String.valueOf and
        // the data map is read by key. findAny().get() throws NoSuchElementException when no node
        // has this id.
        String treeNodeStr = this.getPageCache().get(TREENODE_CACHEKEY);
        List<Map<String, Object>> treeNodeList = SerializationUtils.fromJsonString(treeNodeStr, List.class);
        Map<String, Object> treeNode = treeNodeList.stream().filter(item -> StringUtils.equals(nodeId, String.valueOf(item.get("id")))).findAny().get();
        Map<String, Object> data = (Map<String, Object>) treeNode.get("data");
        String formId = (String) data.get("formId");
        // 构建 IFormShowParameter
        FormShowParameter showParameter = getFormShowParameter(nodeId, data, formId);
        // 记录 系统参数pageId
        this.setSysParamPageId(showParameter);
        // Recorded here so that tabSelected and saveCustomParams work on the node just opened.
        this.getPageCache().put(CACHE_CUR_NODE, nodeId);
        this.getView().showForm(showParameter);
    }

    /**
     * Chooses how the group's form opens. A form whose bos_formmeta modeltype is DynamicFormModel
     * gets a plain parameter with only groupId and isSys set. Otherwise the form is built by the
     * app-parameter builder when its id is in getAppFormIdSet, or as a ParameterShowParameter when
     * it is not. Both of these get the root org id, groupId, the group's plugins and its
     * pluginparam.
     */
    private FormShowParameter getFormShowParameter(String nodeId, Map<String, Object> data, String formId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_formmeta", "bizappid,modeltype", new QFilter[] {new QFilter("number", "=", formId)});
        if ("DynamicFormModel".equals(dynamicObject.getString("modeltype"))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(SYS_RIGHT_PANEL);
            showParameter.setCustomParam("groupId", nodeId);
            showParameter.setFormId(formId);
            showParameter.setCustomParam("isSys", "true");
            showParameter.setHasRight(true);
            return showParameter;
        }
        FormShowParameter showParameter;
        Set<String> appFormIdSet = this.getAppFormIdSet();
        if (appFormIdSet.contains(formId)) {
            String bizappid = dynamicObject.getString("bizappid");
            ORM orm = ORM.create();
            QFilter qFilter = new QFilter("id", "=", bizappid);
            DynamicObject bizApp = orm.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[] {qFilter});
            String viewType = bizApp.getString("orgfunc");
            // A blank orgfunc falls back to "15" as the view type.
            viewType = StringUtils.isBlank(viewType) ? "15" : viewType;
            showParameter = this.getAppParameterFormShowParameter(SYS_RIGHT_PANEL, formId, ParameterOrgUtils.getParamRootOrgId(), 0L, 0L, viewType, "", bizappid);
        } else {
            showParameter = new ParameterShowParameter();
        }

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SYS_RIGHT_PANEL);
        showParameter.setFormId(formId);
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        showParameter.setCustomParam("orgid", rootOrgId);
        showParameter.setCustomParam("groupId", nodeId);
        // plugins is a semicolon-separated list; for example "a.P1;b.P2" adds two custom plugins.
        String plugins = String.valueOf(data.get("plugins"));
        if (StringUtils.isNotBlank(plugins)) {
            String[] split = plugins.split(";");
            for (String plugin : split) {
                showParameter.addCustPlugin(plugin);
            }
        }
        Object pluginParam = data.get("pluginparam");
        // Passed on as "pluginParam", which SysParameterViewPlugin parses as JSON to show or hide
        // panels.
        if (pluginParam != null && StringUtils.isNotBlank(pluginParam.toString())) {
            showParameter.setCustomParam("pluginParam", pluginParam.toString());
        }
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * Form ids that are opened through the app-parameter builder rather than as a plain
     * ParameterShowParameter.
     */
    private Set<String> getAppFormIdSet() {
        Set<String> appFormIdSet = new HashSet<>(3);
        appFormIdSet.add("bos_base_parameter");
        appFormIdSet.add("isc_parasetting");
        appFormIdSet.add("bos_devp_paramconfig");
        appFormIdSet.add("kapiparameter");
        return appFormIdSet;
    }

    private List<TreeNode> buildTreeNode() {
        List<TreeNode> treeNodeList = this.getTreeNodesFromDB();
        // The JSON copy lets later requests on this page find a node's data without reading the
        // database again.
        this.getView().getPageCache().put(TREENODE_CACHEKEY, SerializationUtils.toJsonString(treeNodeList));
        return treeNodeList;
    }

    /**
     * Loads groups with status "C", requested in ascending sort order. Each group becomes a
     * root-level tree node whose id is the group id as a string and whose data holds formId,
     * plugins and pluginparam.
     */
    private List<TreeNode> getTreeNodesFromDB() {
        Map<Object, DynamicObject> bosSysparamGroup = BusinessDataServiceHelper.loadFromCache("bos_sysparam_group", "id,number,name,param_formid,plugins,pluginparam",
            new QFilter[] {new QFilter("status", "=", "C")}, "sort asc");
        List<TreeNode> treeNodeList = new ArrayList<>(bosSysparamGroup.size());
        for (DynamicObject dyObj : bosSysparamGroup.values()) {
            String paramFormId = dyObj.getString("param_formid");
            // In an OEM environment the isc_parasetting group is left out of the tree.
            if (DevVerifyServiceHelper.isOEMEnv() && "isc_parasetting".equals(paramFormId)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("formId", paramFormId);
            data.put("plugins", dyObj.getString("plugins"));
            data.put("pluginparam", dyObj.getString("pluginparam"));
            TreeNode treeNode = new TreeNode("", String.valueOf(dyObj.getLong("id")), dyObj.getString("name"), data);
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

}
