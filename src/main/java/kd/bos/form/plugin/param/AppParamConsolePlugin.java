/*
 * Runs the application parameter console: it builds a tree of clouds and applications, keeps only
 * deployed applications with enabled parameter forms, and stores the tree as JSON in the page
 * cache. Clicking a node loads that node's bound parameter form and the custom parameter page into
 * container panels. The organization field, the view type and the two book fields decide which
 * stored parameter record the embedded form shows, and changing any of them reopens the form with
 * the new keys. Selected book rows stay in the page cache until buildAppParam reads them for
 * saving. save writes the application parameters and then the custom parameters. syncParam copies
 * flagged field values into the stored data of subordinate organizations with a batch update, then
 * evicts the parameter caches.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.param.groupcontrol.SelectParamConfig;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamOpLogUtils;
import kd.bos.param.ParameterCache;
import kd.bos.param.ParameterLog;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * Constants such as APP_TREEKEY and APP_RIGHT_PANEL, and the parameterReaderService and log
 * members, are not declared here and are inherited. Most state lives in the page cache under the
 * keys below, because the plugin instance does not keep fields between requests.
 */
public class AppParamConsolePlugin extends AbstractParamConsolePlugin implements TreeNodeClickListener, BeforeF7SelectListener, SearchEnterListener {

    private static final String HEADPANEL = "headpanel";
    private static final String SPLITCONTAINER = "splitcontainerap";

    private static final String BTNSAVE = "save";
    private static final String FIELD_VIEWTYPE = "viewtype";
    protected static final String FIELD_ACTBOOK = "acctbook";
    protected static final String FIELD_ACCTINGBOOK = "acctingbook";
    /**
     * Page cache keys holding the JSON of the last ListSelectedRow chosen in the account book type
     * list and in the accounting book list. propertyChanged and buildAppParam read them back for
     * the primary key; a node click or an organization change removes them.
     */
    private static final String SELECTED_ACCT_BOOK = "selectedAcctBook";
    private static final String SELECTED_ACCTING_BOOK = "selectedAcctingBook";
    /**
     * View type used whenever the page cache has no value under CACHEKEY_VIEWTYPE or viewTypeId.
     */
    private static final String DEFAULTVIEWTYPE = "15";
    /**
     * Written by setViewTypeData when an application is focused, and read by initialize,
     * propertyChanged, afterOrgPropChage and showParameterForm to choose the parameter record.
     */
    private static final String CACHEKEY_VIEWTYPE = "orgF7SelViewTreeType";
    /**
     * Set to "true" once an application with a non-blank orgfunc is focused, and never cleared in
     * this class; initialize applies a cached non-default view type to the organization field only
     * while it is set.
     */
    private static final String HASVIEWTYPE = "hasViewType";
    /**
     * Id of the tree node for public parameters. filterCloudAndApp skips it and keeps it, and
     * queryBindParameter attaches unscoped parameter objects to it.
     */
    private static final String PUBLICPARAMETERID = "public_parameter";
    private static final String FULL_CONFIG_APP = "18XR3MJ0W0ET";
    protected static final String VISIBLE = "visible";
    protected static final String DEPLOYSTATUS = "deploystatus";
    /**
     * The whole tree is kept here as JSON. checkIsAppNode, search and treeNodeClick all rebuild
     * the tree from this cache, and showView writes it back after loading a node's bound form
     * data.
     */
    protected static final String TREENODECACHE = "treenodecache";

    private static final String COMMON_PARAMETERS = "_commonparameters";
    private static final String CLOUD = "CLOUD";
    private static final String CLOUD_L_CASE = "cloud";
    private static final String TAB_CUSTOM_PAGE_ID = "TAB_CUSTOM_PAGE_ID";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_PARAMETER = "bos-parameter";
    private static final String ORGFIELD_ID = "orgField_id";
    private static final String CLOUDID = "cloudId";
    private static final String APPID = "appId";
    private static final String APP_U_CASE = "APP";
    private static final String APP_L_CASE = "app";
    private static final String SUCCESS = "success";
    private static final String HAS_FORM_PERM = "hasFormPerm";
    private static final String FNAME = "FNAME";
    private static final String FNUMBER = "FNUMBER";
    /**
     * Form id of the parameter form shown last. Only showParameterForm sets it, so beforeF7Select
     * filters nothing before a form has been opened.
     */
    protected static final String PARAM_FORM_ID = "paramFormId";
    /**
     * JSON list of organization ids the user may choose, computed in getFirstPermOrg and used as
     * the "id in" filter of the organization F7 list.
     */
    protected static final String PERM_ORG_IDS = "permOrgIds";
    private static final String FIELD_ID = "id";
    private static final String TREEVIEW_CONSOLE = "apptreeviewap";

    /**
     * Container that the parameter form opens into. It is protected and not final, so a subclass
     * can assign another panel.
     */
    protected String TARGET_PANEL_KEY = "appcontenpanel";

    private static final String BT_GROUP_CTRL = "groupcontrol";

    private static final String BT_SYNC_PARAMS = "syncparams";

    private static final String BOS_PARAM_GC_CONSOLE = "bos_param_gc_console";
    private static final String OPEN_GC_PAGEID = "openGcPageid";

    /**
     * Runs on every request, so the listeners are registered again each time. It also restores the
     * organization field's view type: without HASVIEWTYPE the org function is cleared; with it, a
     * cached non-default view type is applied; a cached default leaves the field unchanged.
     */
    @Override
    public void initialize() {
        TreeView tree = getControl(APP_TREEKEY);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners(FIELD_ACTBOOK);
        addClickListeners(FIELD_ACCTINGBOOK);
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);

        IPageCache pageCache = getPageCache();
        String hasViewType = pageCache.get(HASVIEWTYPE);
        String viewType = pageCache.get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
                : pageCache.get(CACHEKEY_VIEWTYPE);
        String viewTypeId = pageCache.get("viewTypeId");
        OrgEdit edit = getControl(getShowOrgKey());
        edit.addBeforeF7SelectListener(this);
        // viewTypeId is the value setViewTypeName stored; the edit uses it as its view type cache
        // even when it is null.
        edit.setViewTypeCache(viewTypeId);
        if (StringUtils.isNotBlank(hasViewType)) {
            if (!viewType.equals(DEFAULTVIEWTYPE)) {
                edit.setOrgFunc(viewType);
            }
        } else {
            edit.setOrgFunc(null);
        }
    }

    /**
     * The tab listener is added only when the form has an apptabap control, so forms without that
     * tab skip tabSelected.
     */
    @Override
    public void registerListener(EventObject event) {
        Tab tab = getView().getControl("apptabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // saving is only allowed while an application node is focused
        if (BTNSAVE.equals(itemKey) && !checkIsAppNode()) {
            return;
        }
        super.itemClick(evt);
    }

    /**
     * Returns true only when the focused node, looked up in the cached tree, has type "app". It
     * returns false when no tree is cached or the focus id is not in the tree, so cloud nodes, the
     * root and an empty tree all block saving. The type is the one showView set from the node
     * data, compared case-sensitively.
     */
    boolean checkIsAppNode() {
        TreeView treeView = getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        String rootJson = getPageCache().get(TREENODECACHE);
        if (StringUtils.isBlank(rootJson)) {
            return false;
        }
        TreeNode cloudAndAppTree = SerializationUtils.fromJsonString(rootJson, TreeNode.class);
        TreeNode treeNode = cloudAndAppTree.getTreeNode(focusNodeId);
        if (treeNode == null) {
            return false;
        }
        return APP_L_CASE.equals(treeNode.getType());
    }

    /**
     * Limits the organization F7 list to the ids that getFirstPermOrg cached. It only acts on
     * list-style pickers and after a parameter form has been shown, because PARAM_FORM_ID is set
     * only then.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;

            Object cachedId = getPageCache().get(PARAM_FORM_ID);
            if (cachedId == null) {
                return;
            }

            String ids = getPageCache().get(PERM_ORG_IDS);
            List<Long> orgIds = null;
            if (StringUtils.isNotBlank(ids)) {
                orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
            }
            QFilter f = new QFilter(FIELD_ID, "in", orgIds);
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    @Override
    protected TreeView getTreeView() {
        return getView().getControl(APP_TREEKEY);
    }

    /**
     * Saves in a fixed order. First the app parameter view is resolved and checked with validate,
     * then checkCustomParams, then the app parameters are written, then the custom parameters. The
     * success notice appears only after both writes have been called. Any failed check returns
     * early, and nothing is written.
     */
    protected void save() {
        String msg = "";
        TabStatus tabStatus = getStatus();
        String appParamPageId = tabStatus.getAppParamPageId();
        String customPageId = tabStatus.getCustomPageId();
        IFormView parameterView = getAppView(appParamPageId);
        IFormView customView = getAppView(customPageId);
        // A null page id, or a page that getAppView cannot resolve, ends with an error
        // notification before any model is touched.
        if (appParamPageId == null || parameterView == null) {
            msg = ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff1a\u8bf7\u68c0\u67e5\u662f\u5426\u6253\u5f00\u53c2\u6570\u8868\u5355\u6216\u68c0\u67e5\u64cd\u4f5c\u6743\u9650\u3002", "ParameterConsolePlugin_3", BOS_PARAMETER, new Object[0]);
            getView().showErrorNotification(msg);
            return;
        }
        IDataModel dataModel = parameterView.getService(IDataModel.class);
        DynamicObject dataEntity = dataModel.getDataEntity();
        if (!validate(parameterView, dataEntity, dataModel)) {
            return;
        }
        // A false result from checkCustomParams returns without saving either part, so app and
        // custom parameters are never saved separately from here.
        if (checkCustomParams(customView)) {
            IDataModel customModel = customView.getService(IDataModel.class);
            saveAppParam(dataModel);
            saveCustomParams(customModel);
        } else {
            return;
        }
        msg = ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ParameterConsolePlugin_2", BOS_PARAMETER, new Object[0]);
        getView().showSuccessNotification(msg);
    }

    /**
     * Rebuilds every custom parameter row of the focused application from the entry grid. Each row
     * gets a freshly generated number, its row index as sort, status "C" and enable "1". For
     * example, a grid of three rows becomes three records with sort 0, 1 and 2, whatever their
     * earlier order.
     */
    private void saveCustomParams(IDataModel dataModel) {
        DynamicObjectCollection entryentity = dataModel.getEntryEntity("entryentity");
        TreeView tree = getView().getControl(APP_TREEKEY);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // The earlier values are read before the delete so that addCustomLog can compare the old
        // map with the new one.
        Map<String, String> preCusTomMap = parameterReaderService.loadAppCustomParameterFromCache(new AppCustomParam(focusNodeId));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_customparam_app");
        List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(10);
        for (int index = 0; index < entryentity.size(); index++) {
            DynamicObject dyObj = entryentity.get(index);
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("key", dyObj.get("key"));
            dynamicObject.set("number", ID.genStringId());
            dynamicObject.set("name", dyObj.get("name"));
            dynamicObject.set("value", dyObj.get("value"));
            dynamicObject.set("appid", focusNodeId);
            dynamicObject.set("sort", index);
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            saveObjs.add(dynamicObject);
        }
        // replace all custom parameters of the application
        DeleteServiceHelper.delete("bos_customparam_app", new QFilter[]{new QFilter("appid", "=", focusNodeId)});
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        // The thread cache entry for this application is removed before the values are read again
        // for the log.
        ThreadCache.remove("parameterAppCustom." + focusNodeId + ".");
        Map<String, String> nextCusTomMap = parameterReaderService.loadAppCustomParameterFromCache(new AppCustomParam(focusNodeId));
        addCustomLog(preCusTomMap, nextCusTomMap);
    }

    /**
     * The application tab switches the panels and the tree and returns at once. The base and
     * custom tab keys only call their switching helpers. Any other key does nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpageapp".equals(tabKey)) {
            changeToAppTob();
            switchToAppTree();
            return;
        }
        if ("baseparamtab".equals(tabKey)) {
            changeToBaseTob();
        }
        if ("customparamtab".equals(tabKey)) {
            changeToCustomTob();
        }
    }

    /**
     * Opens bos_customparam_view inside customparamfpanel for the focused application id. Edit
     * rights are set only for administrator users; other users keep the show parameter's default.
     * The page id is recorded through setCustomPageId so that save and closeParameterForm can find
     * the page again.
     */
    private void showCustomPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("customparamfpanel");
        showParameter.setFormId("bos_customparam_view");
        TreeView tree = getView().getControl(APP_TREEKEY);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        showParameter.setCustomParam(APPID, focusNodeId);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
            showParameter.setHasRight(true);
        }
        getView().showForm(showParameter);
        setCustomPageId(showParameter);
    }

    /**
     * On the first visit there is no cached tree, so it stores the default filters, builds and
     * caches the tree, adds it to the view and auto-clicks a node. Later visits reuse the cached
     * tree and only hide the right panel when nothing is focused or the focused node is a parent.
     */
    private void switchToAppTree() {
        String treeNodeCache = getPageCache().get(TREENODECACHE);
        getView().setVisible(Boolean.TRUE, APP_LEFT_PANEL, APP_RIGHT_PANEL);
        getView().setVisible(Boolean.FALSE, SYS_LEFT_PANEL, SYS_RIGHT_PANEL);
        if (StringUtils.isBlank(treeNodeCache)) {
            String level = "unit";
            String visible = "all";
            String deploystatus = "all";
            IPageCache pageCache = getPageCache();
            pageCache.put("level", level);
            pageCache.put(VISIBLE, visible);
            pageCache.put(DEPLOYSTATUS, deploystatus);
            TreeNode treeNode = buildRootNode();

            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u6388\u6743\u542b\u53c2\u6570\u7684\u5e94\u7528\uff0c\u8bf7\u6388\u6743\u540e\u91cd\u65b0\u6253\u5f00\u3002",
                        "AppParamConsolePlugin_5", BOS_PARAMETER, new Object[0]));
            }

            getPageCache().put(TREENODECACHE, SerializationUtils.toJsonString(treeNode));
            // isInit must be "true" before clickFirstCloudNode runs, because setViewTypeName
            // writes the view type name and viewTypeId only after this flag is set.
            pageCache.put("isInit", "true");
            TreeView tree = getView().getControl(APP_TREEKEY);
            tree.addNode(treeNode);
            tree.addTreeNodeClickListener(this);

            clickFirstCloudNode(treeNode);

            // The single-organization context starts hidden. showView sets it again from the
            // clicked node's book flag.
            setSingleOrgView(false);
        } else {
            TreeNode treeNode = SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u6388\u6743\u542b\u53c2\u6570\u7684\u5e94\u7528\uff0c\u8bf7\u6388\u6743\u540e\u91cd\u65b0\u6253\u5f00\u3002",
                        "AppParamConsolePlugin_5", BOS_PARAMETER, new Object[0]));
            }

            Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
            if (focusNode == null) {
                getView().setVisible(Boolean.FALSE, APP_RIGHT_PANEL);
                return;
            }
            // A focus node without an isParent entry counts as a parent, so the right panel is
            // hidden in that case too.
            boolean isParent = Boolean.parseBoolean(String.valueOf(focusNode.getOrDefault("isParent", Boolean.TRUE)));
            if (isParent) {
                getView().setVisible(Boolean.FALSE, APP_RIGHT_PANEL);
            }
        }
    }

    /**
     * The two book fields act as buttons; their click listeners are added in initialize. Each
     * opens a single-select list, bd_accountbookstype or gl_accountbook, and uses the field key as
     * the callback action id so that closedCallBack can tell which list returned.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equalsIgnoreCase(FIELD_ACTBOOK)) {
            ListShowParameter para = ShowFormHelper.createShowListForm("bd_accountbookstype", true);
            para.setMultiSelect(false);
            CloseCallBack callback = new CloseCallBack("kd.bos.form.plugin.param.ParamConsolePlugin", FIELD_ACTBOOK);
            para.setCloseCallBack(callback);
            getView().showForm(para);
        } else if (source.getKey().equalsIgnoreCase(FIELD_ACCTINGBOOK)) {
            ListShowParameter para = ShowFormHelper.createShowListForm("gl_accountbook", true);
            para.setMultiSelect(false);
            CloseCallBack callback = new CloseCallBack("kd.bos.form.plugin.param.ParamConsolePlugin", FIELD_ACCTINGBOOK);
            para.setCloseCallBack(callback);
            getView().showForm(para);
        }
    }

    /**
     * Writes the chosen book back into its text field. The account book field shows row names, and
     * the accounting book field shows row numbers. Each row's JSON is cached for propertyChanged
     * and buildAppParam. The lists are single-select, so the loop normally sees one row; with
     * several rows the cache would hold the last one.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (FIELD_ACTBOOK.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            // A cancelled or empty selection changes neither the field nor the cache.
            if (rows != null && !rows.isEmpty()) {
                StringBuilder bookNames = new StringBuilder();
                for (ListSelectedRow row : rows) {
                    bookNames.append(row.getName()).append(' ');
                    getPageCache().put(SELECTED_ACCT_BOOK, SerializationUtils.toJsonString(row));
                }
                // The text value is set after the row is cached, so propertyChanged's TextProp
                // branch can read the new row's key when it reopens the form.
                getModel().setValue(FIELD_ACTBOOK, bookNames.toString().trim());
            }
        } else if (FIELD_ACCTINGBOOK.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            StringBuilder bookNumbers = new StringBuilder();
            for (ListSelectedRow row : rows) {
                bookNumbers.append(row.getNumber()).append(' ');
                getPageCache().put(SELECTED_ACCTING_BOOK, SerializationUtils.toJsonString(row));
            }
            getModel().setValue(FIELD_ACCTINGBOOK, bookNumbers.toString().trim());
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        treeNodeClick(evt.getNodeId().toString());
    }

    /**
     * A blank application id, as for a cloud or the root, hides the right panel. Otherwise the
     * view type field, the organization field and the head panel are shown. The account book field
     * follows the node's book flag, but only when the model has that property.
     */
    private void setViewTypeAndOrgStatus(String appId, boolean visible) {
        IFormView formView = this.getView();
        if (StringUtils.isBlank(appId)) {
            formView.setVisible(Boolean.FALSE, APP_RIGHT_PANEL);
        } else {
            formView.setVisible(Boolean.TRUE, new String[]{FIELD_VIEWTYPE, getShowOrgKey(), HEADPANEL});
            DynamicProperty acctbook = getModel().getDataEntityType().getProperty(FIELD_ACTBOOK);
            if (acctbook != null) {
                formView.setVisible(visible, FIELD_ACTBOOK);
            }
        }
    }

    /**
     * Closes the system, app and custom parameter pages by adding client closeWindow actions. Ids
     * that were never set are skipped in closePage.
     */
    private void closeParameterForm() {
        TabStatus tabStatus = this.getStatus();
        closePage(tabStatus.getSysParamPageId());
        closePage(tabStatus.getAppParamPageId());
        closePage(tabStatus.getCustomPageId());
    }

    private void closePage(String pageId) {
        if (pageId != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("pageId", pageId);
            this.getView().getService(IClientViewProxy.class).addAction("closeWindow", args);
        }
    }

    /**
     * Returns whether the cached view type changed for this node. With both ids blank, it only
     * displays the cached type or the default. With a cloud id only, it returns false and changes
     * nothing. For an application, it uses the bizapp orgfunc or the default. For example, an
     * empty cache and an app without orgfunc store DEFAULTVIEWTYPE, and the result is true because
     * null differs from the new value.
     */
    private boolean setViewTypeData(String cloudId, String appId) {
        String viewType = DEFAULTVIEWTYPE;
        IPageCache pageCache = getPageCache();
        String oldViewType = pageCache.get(CACHEKEY_VIEWTYPE);
        boolean viewTypeChange = false;
        if (StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)) {
            if (pageCache.get(CACHEKEY_VIEWTYPE) != null) {
                viewType = pageCache.get(CACHEKEY_VIEWTYPE);
            }
        } else {
            // a cloud node keeps the current view type
            if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) {
                return viewTypeChange;
            }

            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZAPP,
                    new QFilter[]{new QFilter(FIELD_ID, "=", appId)});
            if (bizApp != null && StringUtils.isNotBlank(bizApp.get("orgfunc"))) {
                viewType = bizApp.get("orgfunc").toString();
                pageCache.put(HASVIEWTYPE, "true");
            }
            // The view type is cached even when it equals the default, so the next comparison has
            // a stored old value.
            pageCache.put(CACHEKEY_VIEWTYPE, viewType);
            viewTypeChange = !StringUtils.equals(oldViewType, viewType);
        }
        setViewTypeName(viewType);
        return viewTypeChange;
    }

    /**
     * Does nothing until isInit is "true". After that it shows the view type name and stores
     * viewTypeId, which getTopOrgId, getFirstPermOrg and showParameterForm read.
     */
    private void setViewTypeName(String viewType) {
        if ("true".equals(getPageCache().get("isInit"))) {
            getModel().setValue(FIELD_VIEWTYPE, ParameterUtils.getViewTypeName(viewType));
            getPageCache().put("viewTypeId", viewType);
        }
    }


    /**
     * Reopens the embedded parameter form when the organization or one of the two book fields
     * really changes. Both branches read only the first entry of the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String paramFormId = getPageCache().get(PARAM_FORM_ID);

        if (property instanceof OrgProp) {

            Object newOrg = e.getChangeSet()[0].getNewValue();
            Object oldOrg = e.getChangeSet()[0].getOldValue();
            long orgId;
            if (newOrg == null) {
                // an emptied organization falls back to the previous one, whose form is still shown
                this.getModel().setValue(getShowOrgKey(), oldOrg);
                return;
            } else {
                // Filling an organization where there was none does not reopen the form.
                if (oldOrg == null) {
                    return;
                }
                // The new value can be a plain id or an organization object, and getLong(0) reads
                // the object's first property. The old value is assumed to have the same shape, so
                // choosing the same organization again returns without reopening.
                if (newOrg instanceof Long) {
                    orgId = (Long) newOrg;
                    if (orgId == (Long) oldOrg) {
                        return;
                    }
                } else {
                    DynamicObject obj = (DynamicObject) newOrg;
                    orgId = obj.getLong(0);
                    if (orgId == ((DynamicObject) oldOrg).getLong(0)) {
                        return;
                    }
                }
            }

            afterOrgPropChage(paramFormId, orgId);

        } else if (property instanceof TextProp) {
            if (property.getName().equals(FIELD_ACTBOOK) || property.getName().equals(FIELD_ACCTINGBOOK)) {
                Long orgId = getSelectedOrgId();
                if (orgId == null) {
                    return;
                }
                Object newAcctBook = e.getChangeSet()[0].getNewValue();
                Object oldAcctBook = e.getChangeSet()[0].getOldValue();
                String pName = e.getProperty().getName();
                if (newAcctBook == null) {
                    return;
                } else {
                    String newAcctBookStr = null;
                    // Only a String value is compared with the old one. Any other value leaves
                    // newAcctBookStr null, and the blank checks below then treat it as a cleared
                    // field.
                    if (newAcctBook instanceof String) {
                        newAcctBookStr = (String) newAcctBook;
                        if (newAcctBookStr.equals(oldAcctBook)) {
                            return;
                        }
                    }

                    long acctBookId = 0;
                    String selectAcctbook = getPageCache().get(SELECTED_ACCT_BOOK);
                    if (StringUtils.isNotBlank(selectAcctbook)) {
                        // Clearing the account book text drops its cached row, so the id below
                        // stays 0. A cleared accounting book field does not touch this cache.
                        if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACTBOOK.equals(pName)) {
                            getPageCache().remove(SELECTED_ACCT_BOOK);
                            selectAcctbook = getPageCache().get(SELECTED_ACCT_BOOK);
                        }
                        if (null != selectAcctbook) {
                            ListSelectedRow selectedRow = SerializationUtils.fromJsonString(selectAcctbook, ListSelectedRow.class);
                            Object acctBookObj = selectedRow.getPrimaryKeyValue();
                            if (acctBookObj != null) {
                                acctBookId = (long) acctBookObj;
                            }
                        }
                    }
                    long acctingBookId = 0;
                    String seleAcctingBook = getPageCache().get(SELECTED_ACCTING_BOOK);
                    if (StringUtils.isNotBlank(seleAcctingBook)) {
                        // This is the same rule for the accounting book field. Its cached row is
                        // removed only when that field itself was cleared.
                        if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACCTINGBOOK.equals(pName)) {
                            getPageCache().remove(SELECTED_ACCTING_BOOK);
                            seleAcctingBook = getPageCache().get(SELECTED_ACCTING_BOOK);
                        }

                        if (null != seleAcctingBook) {
                            ListSelectedRow selectedRow = SerializationUtils.fromJsonString(seleAcctingBook, ListSelectedRow.class);
                            Object acctingBookObj = selectedRow.getPrimaryKeyValue();
                            if (acctingBookObj != null) {
                                acctingBookId = (long) acctingBookObj;
                            }
                        }
                    }

                    String viewType = (getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
                            : getPageCache().get(CACHEKEY_VIEWTYPE));
                    Map<String, String> ids = getCloudAndAppId();
                    // The form is reopened for the selected organization with both book ids, where
                    // a book without a cached row gives 0. The cloud and app ids come from the
                    // focused tree node.
                    ParameterShowParameter parameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, paramFormId, orgId, acctBookId, acctingBookId, viewType, ids.get(CLOUDID), ids.get(APPID));

                    if (parameter != null) {
                        getView().showForm(parameter);
                        setAppParamPageId(parameter);
                    }
                }
            }
        }
    }

    /**
     * Reopens the parameter form for the new organization with both book ids set to 0. It then
     * clears the book fields and their cached rows, so the new organization starts with no book
     * selected. The account book field is cleared only when books are enabled for this cloud or
     * app.
     */
    protected void afterOrgPropChage(String paramFormId, long orgId) {
        String viewType = (getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
                : getPageCache().get(CACHEKEY_VIEWTYPE));
        Map<String, String> ids = getCloudAndAppId();
        ParameterShowParameter parameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, paramFormId, orgId, 0L, 0L, viewType, ids.get(CLOUDID), ids.get(APPID));

        if (parameter != null) {
            getView().showForm(parameter);
            setAppParamPageId(parameter);
        }
        if (enableAcctBook(ids.get(CLOUDID), ids.get(APPID))) {
            getModel().setValue(FIELD_ACTBOOK, null);
        }
        getModel().setValue(FIELD_ACCTINGBOOK, null);
        getPageCache().remove(SELECTED_ACCT_BOOK);
        getPageCache().remove(SELECTED_ACCTING_BOOK);
    }

    /**
     * A parent focus node gives a cloud id, and any other node gives an app id; the other entry is
     * always null. With no focus, the show parameter's appId custom parameter is treated as an app
     * number and resolved through AppMetadataCache. Without that parameter, the form's own app id
     * is used.
     */
    private Map<String, String> getCloudAndAppId() {
        TreeView treeView = this.getControl(APP_TREEKEY);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        Map<String, String> result = new HashMap<>();
        if (focusNode != null) {
            if (Boolean.TRUE.equals(focusNode.get("isParent"))) {
                result.put(CLOUDID, focusNode.get(FIELD_ID).toString());
                result.put(APPID, null);
            } else {
                result.put(CLOUDID, null);
                result.put(APPID, focusNode.get(FIELD_ID).toString());
            }
        } else {
            // no focused node: take the application from the show parameter
            result.put(CLOUDID, null);
            String appnumber = (String) getView().getFormShowParameter().getCustomParam(APPID);
            if (StringUtils.isNotBlank(appnumber)) {
                AppInfo app = AppMetadataCache.getAppInfo(appnumber);
                result.put(APPID, app.getAppId());
            } else {
                appnumber = getView().getFormShowParameter().getAppId();
                AppInfo app = AppMetadataCache.getAppInfo(appnumber);
                result.put(APPID, app.getId());
            }
        }
        return result;
    }

    /**
     * Does nothing for a blank form id. Otherwise it fills the organization field and, when books
     * are enabled and the fields exist, the stored account book type name and accounting book
     * numbers. It refreshes those fields, caches the form id, then opens the parameter form with
     * the stored book ids and finally the custom page.
     */
    private void showParameterForm(long orgId, String formId, String cloudId, String appId) {

        if (StringUtils.isBlank(formId)) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.setValue(getShowOrgKey(), orgId);
        DynamicProperty acctbook = model.getDataEntityType().getProperty(FIELD_ACTBOOK);
        DynamicProperty acctingbook = model.getDataEntityType().getProperty(FIELD_ACCTINGBOOK);

        Object storedAcctBookId = null;
        Object storedAcctingBookId = null;
        if (enableAcctBook(cloudId, appId) && (acctbook != null || null != acctingbook)) {
            String viewTypeId = getPageCache().get("viewTypeId");
            // The stored account book is looked up by cloud, app, cached view type and
            // organization. Its id is passed on to the form below, and the book type's name goes
            // into the field.
            storedAcctBookId = ParameterReader.queryAcctBookId(cloudId, appId, viewTypeId, orgId);
            Object acctBookTypeNames = querryAcctBookStype(storedAcctBookId);

            model.setValue(FIELD_ACTBOOK, acctBookTypeNames);
            AppParam queryParam = new AppParam(cloudId, appId, viewTypeId, orgId, 0L, 0L);
            // The accounting book is read from the stored parameter key at book ids 0, under the
            // FACCTINGBOOKID column; a null map leaves both the field and the id unset.
            Map<String, Long> abMap = ParameterReader.queryAcctBook(queryParam);
            if (null != abMap) {
                storedAcctingBookId = abMap.get("FACCTINGBOOKID");
                List<String> acctingBook = querryAcctingBooks(abMap.get("FACCTINGBOOKID"));
                model.setValue(FIELD_ACCTINGBOOK, acctingBook);
            }
        }
        model.endInit();
        getView().updateView(getShowOrgKey());
        getView().updateView(FIELD_ACTBOOK);
        getView().updateView(FIELD_ACCTINGBOOK);

        getPageCache().put(PARAM_FORM_ID, formId);
        String viewTye = getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
                : getPageCache().get(CACHEKEY_VIEWTYPE);
        // Stored ids arrive as objects, and null becomes 0. For example, no stored account book
        // but accounting book 500 opens the form with the keys (0, 500).
        long acctBookId = storedAcctBookId == null ? 0 : (long) storedAcctBookId;
        long acctingBookId = storedAcctingBookId == null ? 0 : (long) storedAcctingBookId;
        ParameterShowParameter showParameter = getAppParameterFormShowParameter(TARGET_PANEL_KEY, formId, orgId, acctBookId, acctingBookId, viewTye, cloudId, appId);
        getView().showForm(showParameter);
        setAppParamPageId(showParameter);
        showCustomPage();
    }

    /**
     * Hook called when the view type changes; subclasses may override.
     */
    protected void viewChange() {
    }

    /**
     * Picks the organization a parameter form opens with. It starts from the top organization of
     * the cached view type and asks for the user's permitted organizations on the form under a
     * fixed permission item. A null result keeps the top organization and caches no list.
     * Otherwise it caches the view type's organizations, narrowed to the permitted ones unless the
     * user may use all organizations.
     */
    protected long getFirstPermOrg(String formId) {
        long orgId = getTopOrgId();

        long userId = Long.parseLong(RequestContext.get().getUserId());

        MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            // If the app number cannot be resolved, the form entity's app id is used instead. A
            // blank number leaves appid null for the permission call.
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }

        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, formId, "47150e89000000ac");
        if (result == null) {
            return orgId;
        }
        String cacheViewType = getPageCache().get("viewTypeId");
        String useOrgFunc = StringUtils.isBlank(cacheViewType) ? DEFAULTVIEWTYPE : cacheViewType;
        List<Long> viewTypeAllOrgIds = OrgUnitServiceHelper.getAllOrg(useOrgFunc);
        if (!result.hasAllOrgPerm()) {
            viewTypeAllOrgIds.retainAll(result.getHasPermOrgs());
        }
        getPageCache().put(PERM_ORG_IDS, SerializationUtils.toJsonString(viewTypeAllOrgIds));
        // The virtual root is returned as it is, even when it is not in the permitted list.
        if (orgId == ParameterOrgUtils.getVirtualRootOrg().getOrgId()) {
            return orgId;
        }

        // The top organization is kept when it is permitted or when the list is empty; otherwise
        // the first permitted id is used. For example, top 100 and permitted [200, 300] give 200.
        return (!viewTypeAllOrgIds.isEmpty() && !viewTypeAllOrgIds.contains(orgId))
                ? viewTypeAllOrgIds.get(0) : orgId;

    }

    /**
     * Loads the published parameter objects for a node and stores [formId, actBookEnable] as the
     * data of the node they belong to. showView reads index 0 as the form id and index 1 as the
     * book flag. The node and its descendants are indexed to depth 10 first.
     */
    private void queryBindParameter(TreeNode node) {
        Map<String, TreeNode> nodeIds = new HashMap<>();
        node.iterate(10, n -> nodeIds.put(n.getId(), n));

        if (APP_U_CASE.equalsIgnoreCase(node.getType())) {
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, node.getId());
            if (params != null && !params.isEmpty()) {
                for (ParamPublishObject param : params) {
                    nodeIds.get(param.getAppId()).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        } else if (CLOUD.equalsIgnoreCase(node.getType())) {
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(node.getId(), null);
            if (params != null && !params.isEmpty()) {
                for (ParamPublishObject param : params) {
                    nodeIds.get(param.getCloudId()).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        } else {
            // Objects with neither a cloud nor an app scope all go to the public parameter node,
            // so when there are several, the last one wins.
            List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, null);
            if (params != null && !params.isEmpty()) {
                for (ParamPublishObject param : params) {
                    nodeIds.get(PUBLICPARAMETERID).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
                }
            }
        }
    }

    /**
     * Builds the cloud/application tree, keeping only deployed applications that have parameters.
     */
    protected TreeNode buildRootNode() {
        TreeNode root = getCloudAndAppTree();
        if (null == root) {
            return null;
        }

        // The root id "/biz" is what treeNodeClick checks to hide the right panel and skip loading
        // a form.
        root.setId("/biz");
        root.setText(ResManager.loadKDString("\u5206\u7c7b", "ParameterConsolePlugin_5", BOS_PARAMETER, new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        // Clouds and apps that have an enabled console row. Only apps with deploystatus 2 among
        // them are kept as real apps.
        List<String> clouds = getExistCloudApps(true);
        List<String> apps = getExistCloudApps(false);
        Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP,
                new QFilter[]{new QFilter(FIELD_ID, "in", apps).and(DEPLOYSTATUS, "=", "2")});
        Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
        List<String> realApps = new ArrayList<>(10);
        while (it.hasNext()) {
            DynamicObject app = it.next().getValue();
            realApps.add(app.getPkValue().toString());
        }
        filterCloudAndApp(root, clouds, realApps);
        return root;
    }

    /**
     * Removes applications without parameters or hidden ones, and clouds left empty without own parameters.
     */
    private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
        Set<String> hideAppIds = getHideAppIds();
        if (root.getChildren() != null) {
            Iterator<TreeNode> cloudit = root.getChildren().iterator();
            while (cloudit.hasNext()) {
                TreeNode cloud = cloudit.next();
                // The public parameter node is kept without checking its children.
                if (cloud.getId().equalsIgnoreCase(PUBLICPARAMETERID)) {
                    continue;
                }
                Iterator<TreeNode> appit = cloud.getChildren().iterator();
                while (appit.hasNext()) {
                    TreeNode app = appit.next();
                    if (!apps.contains(app.getId())) {
                        appit.remove();
                    } else if (hideAppIds.contains(app.getId())) {
                        appit.remove();
                    }
                }
                // A cloud left without apps stays only when it has an enabled console row of its
                // own.
                if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                    cloudit.remove();
                }
            }
        }
    }

    /**
     * Returns a new set on each call, so callers can change it freely. The listed ids are removed
     * from the tree in every environment.
     */
    public static Set<String> getHideAppIds() {
        Set<String> hideAppIds = new HashSet<>(3);
        hideAppIds.add("83bfebc8000037ac");
        hideAppIds.add("TV3/VDJ86RC");
        hideAppIds.add("83bfebc800003dac");
        hideAppIds.add("W3NF+MX967M");

        // one more application is hidden in an OEM environment
        if (DevVerifyServiceHelper.isOEMEnv()) {
            hideAppIds.add("198I/T67QJ+P");
        }
        return hideAppIds;
    }

    /**
     * Returns the ids of the clouds (or applications) that have enabled parameter forms.
     */
    private List<String> getExistCloudApps(boolean isCloud) {
        List<String> result = new ArrayList<>();
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }
        // The column comes from the flag: FCLOUDID for clouds, FAPPID for apps. Only rows with
        // FENABLED '1' count, and blank ids are skipped.
        String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (systems != null) {
            for (int i = 0; i < systems.size(); i++) {
                String system = systems.get(i).getString(0);
                if (StringUtils.isNotBlank(system)) {
                    result.add(system);
                }
            }
        }
        return result;
    }


    /**
     * Hides the right panel when the tree has no clouds. Otherwise it focuses the user's last node
     * or the first cloud, lets a switchToApp parameter override that choice, expands the node's
     * parent and asks the tree to raise a click for it.
     */
    protected void clickFirstCloudNode(TreeNode root) {
        TreeView tree = getView().getControl(APP_TREEKEY);
        List<TreeNode> cloudNodes = root.getChildren();
        if (CollectionUtils.isEmpty(cloudNodes)) {
            getView().setVisible(Boolean.FALSE, APP_RIGHT_PANEL);
            return;
        }
        TreeNode firstNode = getUserSelectedNode(root);
        firstNode = getCustomInitApp(root, firstNode);
        tree.focusNode(firstNode);
        tree.expand(firstNode.getParentid());
        tree.treeNodeClick(root.getId(), firstNode.getId());
    }

    /**
     * switchToApp is an app number. When its node is not in the tree, or the lookup fails, the
     * first cloud is used. The parameter is removed afterwards, so it only steers the first
     * opening.
     */
    private TreeNode getCustomInitApp(TreeNode root, TreeNode firstNode) {
        Object switchToApp = getView().getFormShowParameter().getCustomParam("switchToApp");
        if (StringUtils.isNotBlank(switchToApp)) {
            try {
                String bizAppId = BizAppServiceHelp.getAppIdByAppNumber((String) switchToApp);
                TreeNode appNode = root.getTreeNode(bizAppId);
                if (appNode != null) {
                    firstNode = appNode;
                } else {
                    firstNode = root.getChildren().get(0);
                }
            } catch (Exception e) {
                log.error(e);
                firstNode = root.getChildren().get(0);
            }
            getView().getFormShowParameter().getCustomParams().remove("switchToApp");
        }
        return firstNode;
    }

    /**
     * Returns the node the user selected last time, or the first cloud node.
     */
    private TreeNode getUserSelectedNode(TreeNode root) {
        String setting = UserConfigServiceHelper.getSetting(
                RequestContext.get().getCurrUserId(),
                LAST_SELECTED_PARAM);
        if (!StringUtils.isEmpty(setting)) {
            Map map = SerializationUtils.fromJsonString(setting, Map.class);
            Object type = map.get(PARAM_TYPE);
            Object nodeId = map.get(SELECTED_NODE_ID);
            // Only settings stored with type "app" are used. An id that is no longer in the tree,
            // searched to depth 10, falls back to the first cloud.
            if (type instanceof String && APP_L_CASE.equals(type) && null != nodeId) {
                String id = (String) nodeId;
                TreeNode node = root.getTreeNode(id, 10);
                if (null == node) {
                    return root.getChildren().get(0);
                }
                return node;
            }

        }
        return root.getChildren().get(0);
    }

    /**
     * Adds the book ids to the base AppParam used for saving. The account book is 0 when books are
     * disabled for this cloud or app; otherwise the model's value is replaced by a cached selected
     * row's key. The accounting book always takes the cached row's key when there is one. For
     * example, model value 0 and a cached row with key 123 give 123.
     */
    @Override
    protected AppParam buildAppParam(IParameterModel model) {
        AppParam appParam = super.buildAppParam(model);
        IPageCache pageCache = getPageCache();
        String cloudId = model.getParamCloudId();
        String appId = model.getParamAppId();
        long acctBookId;

        if (!enableAcctBook(cloudId, appId)) {
            acctBookId = 0L;
        } else {
            acctBookId = model.getAcctBookId();
            String selectAcctbook = pageCache.get(SELECTED_ACCT_BOOK);
            if (StringUtils.isNotBlank(selectAcctbook)) {
                ListSelectedRow selectedRow = SerializationUtils.fromJsonString(selectAcctbook, ListSelectedRow.class);
                Object acctBookObj = selectedRow.getPrimaryKeyValue();
                if (acctBookObj != null) {
                    acctBookId = (long) acctBookObj;
                }
            }
        }
        long acctingBookId = model.getAcctingBookId();
        String seleAcctingBook = pageCache.get(SELECTED_ACCTING_BOOK);
        if (StringUtils.isNotBlank(seleAcctingBook)) {
            ListSelectedRow selectedRow = SerializationUtils.fromJsonString(seleAcctingBook, ListSelectedRow.class);
            Object acctingBookObj = selectedRow.getPrimaryKeyValue();
            if (acctingBookObj != null) {
                acctingBookId = (long) acctingBookObj;
            }
        }
        appParam.setActBookId(acctBookId);
        appParam.setAcctingBookId(acctingBookId);
        return appParam;
    }

    /**
     * Starts from the subsystem tree of apps and applies TreeNodeFilter. buildRootNode then
     * removes apps without parameters.
     */
    private TreeNode getCloudAndAppTree() {
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, APP_L_CASE, true, true, true);
        filterCloudAndAppNodes(treeRoot);
        return treeRoot;
    }

    /**
     * Clouds are filtered first and then the apps under each cloud. Clouds without apps are kept
     * here, because filterCloudAndApp decides about them.
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        List<TreeNode> cloudNodes = root.getChildren();
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
        }
    }

    /**
     * Returns the account book type's name as a one-element list. A null id returns null, and a
     * missing record or name returns a list with a single blank entry.
     */
    private List<String> querryAcctBookStype(Object acctBookId) {
        if (acctBookId == null) {
            return null;
        }
        List<String> resultList = new ArrayList<>(1);
        QFilter f1 = new QFilter(FIELD_ID, "=", Long.parseLong(String.valueOf(acctBookId)));
        QFilter[] filters = new QFilter[]{f1};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "name", filters);
        if (null != dynamicObject && null != dynamicObject.get("name")) {
            resultList.add(dynamicObject.get("name").toString());
            return resultList;
        }

        return Stream.of("").collect(Collectors.toList());
    }

    /**
     * Reads the numbers of the enabled account book with this id on the "fi" route. A null id or
     * no matching row returns null; otherwise FID normally matches one row.
     */
    private List<String> querryAcctingBooks(Long acctingBookId) {
        if (null == acctingBookId) {
            return null;
        }
        String sql = "SELECT FNUMBER FROM T_BD_ACCOUNTBOOKS WHERE FENABLE='1' AND FID=?";

        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FID", java.sql.Types.BIGINT, acctingBookId));
        return DB.query(DBRoute.of("fi"), sql, params.toArray(new SqlParameter[params.size()]),
                resultSet -> {
                    List<String> numberList = new ArrayList<>(8);
                    while (resultSet.next()) {
                        numberList.add(resultSet.getString(FNUMBER));
                    }
                    if (CollectionUtils.isEmpty(numberList)) {
                        return null;
                    }
                    return numberList;
                });

    }

    /**
     * Books count as enabled only when a parameter object is published for this cloud or app and
     * has its book flag set.
     */
    private boolean enableAcctBook(String cloudId, String appId) {
        ParamPublishObject publishObject = ParameterReader.getParameterObject(cloudId, appId);
        return null != publishObject && publishObject.isActBookEnable();
    }

    /**
     * Searches only the clouds and their direct apps, with a case-sensitive contains on the node
     * text. The same text entered again moves through the cached matches. For example, with three
     * matches, the first search shows match 0 and stores 1; the next searches show matches 1 and 2
     * and store 2 and 3; the fourth finds 3 not above 3 and goes back to match 0 with 1 stored.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeView treeView = this.getControl(APP_TREEKEY);
        String searchText = searchEnterEvent.getText();
        String searchTextFormCache = getPageCache().get("searchText");
        String searchTextTimeString = getPageCache().get("searchText_time");
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String treeNodeFromCache = getPageCache().get(TREENODECACHE);
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList<>();
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);
        // the same text again moves on to the next cached match
        if (searchText.equals(searchTextFormCache)) {
            String searchDataString = getPageCache().get("searchData");
            List<TreeNode> listFormCache = null;
            if (searchDataString != null) {
                listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                if (!listFormCache.isEmpty()) {
                    if (listFormCache.size() > searchTextTime) {
                        TreeNode focusNode = listFormCache.get(searchTextTime);
                        treeView.focusNode(focusNode);
                        treeNodeClick(focusNode.getId());
                        treeView.expand(focusNode.getParentid());
                        getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        TreeNode focusNode = listFormCache.get(0);
                        treeView.focusNode(focusNode);
                        treeNodeClick(focusNode.getId());
                        treeView.expand(focusNode.getParentid());
                        getPageCache().put("searchText_time", "1");
                    }
                }
            }
        } else {
            // A new text replaces the cached matches and starts again at the first one. When
            // nothing matches, the cached text and matches stay as they were.
            List<TreeNode> list = new ArrayList<>();
            for (TreeNode node : allNode) {
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            if (list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("\u641c\u7d22\u4e0d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6570\u636e\u3002",
                        "ParameterConsolePlugin_25", BOS_PARAMETER, new Object[0]));
            } else {
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                getPageCache().put("searchText", searchText);
                getPageCache().put("searchText_time", "1");
                getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * Every click closes the open parameter pages and drops the cached book rows first. For the
     * root, it hides the right panel and stops there. For other ids it looks the node up in the
     * cached tree to depth 10 and shows it. The tab is switched and the node is stored as the
     * user's last selection only after showView returns normally.
     */
    private void treeNodeClick(String nodeId) {
        if ("/biz".equals(nodeId)) {
            getView().setVisible(Boolean.FALSE, APP_RIGHT_PANEL);
        }
        closeParameterForm();
        getPageCache().remove(SELECTED_ACCT_BOOK);
        getPageCache().remove(SELECTED_ACCTING_BOOK);
        getPageCache().put("nodeId", nodeId);
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREENODECACHE), TreeNode.class);
        if (!root.getId().equalsIgnoreCase(nodeId)) {
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            TreeView tree = getControl(APP_TREEKEY);
            tree.focusNode(checkedNode);
            if (checkedNode == null) {
                return;
            }
            try {
                showView(nodeId, root, checkedNode);
            } catch (KDException e) {
                // The saved last selection is cleared before rethrowing, so the next opening falls
                // back to the first cloud instead of the node that failed.
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM);

                throw e;
            }
            Tab tab = getView().getControl("apptabap");
            if (tab != null) {
                tab.activeTab(TabStatus.APP_CUSTOM_TAB[0]);
            }
            // remember the selected node for the next opening
            Map<String, String> map = new HashMap<>(2);
            map.put(PARAM_TYPE, APP_L_CASE);
            map.put(SELECTED_NODE_ID, checkedNode.getId());
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                    LAST_SELECTED_PARAM,
                    SerializationUtils.toJsonString(map)
            );

        }
    }

    /**
     * Loads a node's form binding lazily. Until then, the node data is null or its type string,
     * which is moved into the node type before queryBindParameter, and the updated tree is cached
     * again. The view type is set before getFirstPermOrg, which reads the viewTypeId that
     * setViewTypeName stored.
     */
    private void showView(String nodeId, TreeNode root, TreeNode checkedNode) throws KDException {
        getView().setVisible(Boolean.TRUE, APP_RIGHT_PANEL);
        Object nodeData = checkedNode.getData();
        if (null == nodeData || nodeData.equals(CLOUD_L_CASE) || nodeData.equals(APP_L_CASE)) {
            // the bound parameter form has not been loaded for this node yet
            if (null != nodeData) {
                checkedNode.setType((String) checkedNode.getData());
                checkedNode.setData(null);
            }
            queryBindParameter(checkedNode);
            getPageCache().put(TREENODECACHE, SerializationUtils.toJsonString(root));
        }
        // After loading, the data is [formId, book flag], or null when nothing is bound; null
        // means no form and a false flag.
        List<Object> datas = (List<Object>) checkedNode.getData();
        String formId = datas == null ? null : datas.get(0).toString();
        Boolean visible = datas == null ? Boolean.FALSE : (Boolean) datas.get(1);
        String cloudId = null;
        String appId = null;
        if (!APP_U_CASE.equalsIgnoreCase(checkedNode.getType())) {
            getPageCache().remove(CACHE_CUR_APP_NODE);
        }
        if (CLOUD.equalsIgnoreCase(checkedNode.getType())) {
            cloudId = checkedNode.getId();
        } else if (APP_U_CASE.equalsIgnoreCase(checkedNode.getType())) {
            // For an app other than the public node, the currently published form must still equal
            // the cached form id. Otherwise the user gets a tip and nothing is shown.
            if (!PUBLICPARAMETERID.equals(nodeId)) {
                ParamPublishObject param = ParameterReader.getParameterObject(null, nodeId);
                if (null == param) {
                    return;
                }
                String paraObjNumber = param.getFormId();
                if (!paraObjNumber.equals(formId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "\u5f53\u524d\u5e94\u7528\u914d\u7f6e\u53c2\u6570\u5df2\u7ecf\u5207\u6362\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u7cfb\u7edf\u53c2\u6570\u3002",
                                    "ParameterConsolePlugin_14",
                                    BOS_PARAMETER, new Object[0]));
                    return;
                }
            }
            appId = checkedNode.getId();
            getPageCache().put(CACHE_CUR_APP_NODE, nodeId);
        }
        boolean isViewTypeChange = setViewTypeData(cloudId, appId);
        setViewTypeAndOrgStatus(appId, visible);
        if (!StringUtils.isBlank(formId)) {
            long orgId = getFirstPermOrg(formId);
            if (isViewTypeChange) {
                viewChange();
            }
            showParameterForm(orgId, formId, cloudId, appId);
        }
        // The single-organization context follows the book flag, even when no form was opened.
        setSingleOrgView(visible);
    }

    /**
     * Copies selected field values from the current organization's parameters to all of its
     * subordinate organizations. The fields come from the group-control config (FPARAMCONFIG)
     * stored in the current record at book ids 0. No config, no flagged values or no subordinates
     * end with a default log entry and a success notice.
     */
    void syncParam(IParameterModel dataModel, DynamicObject currDynamicObject) {
        AppParam appParam = buildAppParam(dataModel);
        String viewType = appParam.getViewType();
        Long curOrgId = appParam.getOrgId();

        ParamPublishObject publishObject = parameterReaderService.getParameterObject(appParam.getCloudId(), appParam.getAppId());
        QFilter[] qFilters = new QFilter[6];
        qFilters[0] = new QFilter("FPARAMID", "=", publishObject.getId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        qFilters[4] = new QFilter("FORGID", "=", curOrgId);
        qFilters[5] = new QFilter("FPARAMCONFIG", "!=", null);

        DynamicObjectCollection param = QueryServiceHelper.query("bos_svc_sysparameter", "FPARAMCONFIG", qFilters);
        if (param.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u540c\u6b65\u7684\u53c2\u6570\uff0c\u8bf7\u524d\u5f80\u3010\u96c6\u56e2\u7ba1\u63a7\u3011\u8fdb\u884c\u8bbe\u7f6e\u3002",
                    "AppParamConsolePlugin_2", BOS_PARAMETER, new Object[0]));
            return;
        }
        DynamicObject dynamicObject = param.get(0);
        String fParamConfigJson = dynamicObject.getString("FPARAMCONFIG");
        if (StringUtils.isBlank(fParamConfigJson)) {
            getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u540c\u6b65\u7684\u53c2\u6570\uff0c\u8bf7\u524d\u5f80\u3010\u96c6\u56e2\u7ba1\u63a7\u3011\u8fdb\u884c\u8bbe\u7f6e\u3002",
                    "AppParamConsolePlugin_2", BOS_PARAMETER, new Object[0]));
            return;
        }
        SelectParamConfig selectParamConfig = SerializationUtils.fromJsonString(fParamConfigJson, SelectParamConfig.class);
        Map<String, Boolean> dbSyncParams = selectParamConfig.getSyncParams();

        Map<String, Object> syncParamValueMap = getSyncParamValueMap(currDynamicObject, dbSyncParams);
        if (syncParamValueMap.isEmpty()) {
            addDefaultSyncSubLog();
            getView().showSuccessNotification(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002",
                    "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
            return;
        }
        List<Long> searchParentIds = new ArrayList<>(1);
        searchParentIds.add(curOrgId);
        // The subordinate organizations are taken in the same view type as the current record.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, searchParentIds, false);

        if (CollectionUtils.isEmpty(orgIds)) {
            addDefaultSyncSubLog();
            getView().showSuccessNotification(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002",
                    "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
            return;
        }
        appParam.setParamId(publishObject.getId());
        int count = syncParamToSubOrg(currDynamicObject.getDataEntityType().getName(), appParam, syncParamValueMap, orgIds);
        // The notice appears only for a positive count. A zero count, where every child row had
        // blank data, shows nothing.
        if (count > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002",
                    "AppParamConsolePlugin_1", BOS_PARAMETER, new Object[0]));
        }
    }

    /**
     * Keys flagged false are skipped. A key that is a property copies its current value.
     * Otherwise, when the entity metadata field is a TimeRangeField, its start and end keys are
     * copied if they are properties. Any other key is dropped.
     */
    protected Map<String, Object> getSyncParamValueMap(DynamicObject currDynamicObject, Map<String, Boolean> dbSyncParams) {
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(currDynamicObject.getDataEntityType().getName(),
                MetaCategory.Entity), MetaCategory.Entity);

        DataEntityPropertyCollection properties = currDynamicObject.getDataEntityType().getProperties();
        Map<String, Object> syncParamValueMap = new HashMap<>(16);
        for (Map.Entry<String, Boolean> entry : dbSyncParams.entrySet()) {
            if (!entry.getValue()) {
                continue;
            }
            String fieldKey = entry.getKey();
            if (properties.containsKey(fieldKey)) {
                Object value = currDynamicObject.get(fieldKey);
                syncParamValueMap.put(fieldKey, value);
                continue;
            }
            Field<?> field = entityMetadata.getFieldByKey(fieldKey);
            if (!(field instanceof TimeRangeField)) {
                continue;
            }
            // a time range field is stored as its start and end date fields
            TimeRangeField timeRangeField = (TimeRangeField) field;
            String startDateFieldKey = timeRangeField.getStartDateFieldKey();
            String endDateFieldKey = timeRangeField.getEndDateFieldKey();
            if (properties.containsKey(startDateFieldKey)) {
                syncParamValueMap.put(startDateFieldKey, currDynamicObject.get(startDateFieldKey));
            }
            if (properties.containsKey(endDateFieldKey)) {
                syncParamValueMap.put(endDateFieldKey, currDynamicObject.get(endDateFieldKey));
            }

        }
        return syncParamValueMap;
    }

    /**
     * Writes the synchronized values into the parameter data of the subordinate organizations.
     */
    protected int syncParamToSubOrg(String paramFormId, AppParam appParam, Map<String, Object> syncParamValueMap, List<Long> orgIds) {
        // Only records for the listed organizations at book ids 0 with non-null data are updated,
        // matching the record the values came from.
        QFilter[] qFilters = new QFilter[6];
        qFilters[0] = new QFilter("FPARAMID", "=", appParam.getParamId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        qFilters[4] = new QFilter("FORGID", "in", orgIds);
        qFilters[5] = new QFilter("FDATA", "!=", null);

        DynamicObjectCollection children = QueryServiceHelper.query("bos_svc_sysparameter", "forgid,fdata", qFilters);
        // No stored child rows still returns 1, so the caller reports success after a default log
        // entry.
        if (CollectionUtils.isEmpty(children)) {
            addDefaultSyncSubLog();
            return 1;
        }
        List<Object[]> updateList = new ArrayList<>(16);
        String updateSql =
                "UPDATE T_BAS_SYSPARAMETER SET fdata=? WHERE fparamid=? AND fviewtypeid=? AND forgid=? AND facctbookid=? AND facctingbookid=? ";

        List<Long> subOrgIds = new ArrayList<>(children.size());
        for (DynamicObject child : children) {
            String fdataJson = child.getString("FDATA");
            // Children with blank data are neither updated nor listed in the log.
            if (StringUtils.isBlank(fdataJson)) {
                continue;
            }
            long forgid = child.getLong("forgid");
            subOrgIds.add(forgid);
            String syncStr = getNewSynValueData(paramFormId, syncParamValueMap, fdataJson);
            kd.bos.db.SqlParameter[] sqlParams = new kd.bos.db.SqlParameter[6];
            sqlParams[0] = new kd.bos.db.SqlParameter("fdata", java.sql.Types.VARCHAR, syncStr);
            sqlParams[1] = new kd.bos.db.SqlParameter("fparamid", java.sql.Types.VARCHAR, appParam.getParamId());
            sqlParams[2] = new kd.bos.db.SqlParameter("fviewtypeid", java.sql.Types.VARCHAR, appParam.getViewType());
            sqlParams[3] = new kd.bos.db.SqlParameter("forgid", java.sql.Types.BIGINT, forgid);
            sqlParams[4] = new kd.bos.db.SqlParameter("facctbookid", java.sql.Types.BIGINT, 0L);
            sqlParams[5] = new kd.bos.db.SqlParameter("facctingbookid", java.sql.Types.BIGINT, 0L);
            updateList.add(sqlParams);
        }
        // Each row is rewritten with its own merged JSON, keyed by the same six columns it was
        // read with.
        DB.executeBatch(DBRoute.basedata, updateSql, updateList);
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        // The account's common-parameter local cache is cleared only when the source organization
        // is the parameter root. Both parameter caches for this cloud and app are always cleared.
        if (null != appParam.getOrgId() && appParam.getOrgId().equals(rootOrgId)) {
            LocalCacheUtils.remove(RequestContext.get().getAccountId() +
                    COMMON_PARAMETERS);
        }
        ParameterCache.removeParameter(appParam.getCloudId(), appParam.getAppId());
        ParameterCache.removeBatchParameter(appParam.getCloudId(), appParam.getAppId());
        addSyncSubLog(appParam.getOrgId(), syncParamValueMap, subOrgIds);
        // Returns the number of updates sent, which is 0 when every child row had blank data.
        return updateList.size();
    }

    /**
     * Failures while logging are only written to the log, so the sync result and the notice do not
     * depend on them.
     */
    private void addDefaultSyncSubLog() {
        try {
            ParamOpLogUtils.addLog(getView(), BT_SYNC_PARAMS, new MultiLangEnumBridge("\u540c\u6b65\u4e0b\u7ea7",
                    "AppParamConsolePlugin_3", BOS_PARAMETER).getDescription(), "");
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The log detail looks like "crrOrgId:100 syncParams:{...} subOrgIds:[200,300]". Errors are
     * caught just as in addDefaultSyncSubLog.
     */
    private void addSyncSubLog(Long curOrgId, Map<String, Object> syncParamValueMap, List<Long> subOrgIds) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("crrOrgId:").append(curOrgId);
            builder.append(" syncParams:").append(SerializationUtils.toJsonString(syncParamValueMap));
            builder.append(" subOrgIds:").append(SerializationUtils.toJsonString(subOrgIds));

            ParamOpLogUtils.addLog(getView(), BT_SYNC_PARAMS, new MultiLangEnumBridge("\u540c\u6b65\u4e0b\u7ea7",
                    "AppParamConsolePlugin_3", BOS_PARAMETER).getDescription(), builder.toString());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Deserializes a child's stored JSON into an object of the parameter form and overwrites only
     * the synced keys. It then serializes the object back through getJsonStringMap, so all other
     * stored values stay as they were.
     */
    private String getNewSynValueData(String paramFormId, Map<String, Object> synValue, String jsonString) {
        DynamicObject dynamicObject = kd.bos.param.ParameterUtils.serializeToDataEntity(jsonString, paramFormId);
        for (Map.Entry<String, Object> entry : synValue.entrySet()) {
            dynamicObject.set(entry.getKey(), entry.getValue());
        }
        return SerializationUtils.toJsonString(getJsonStringMap(dynamicObject));
    }

    protected void setSingleOrgView(boolean visible) {
        SingleOrgContextHelper.createSystemParamSingleOrgContext(getView(), visible);
    }

    /**
     * Key of the organization field. Every access to that field in this class goes through this
     * method, so a subclass can change it here alone.
     */
    protected String getShowOrgKey() {
        return "orgfield";
    }

    /**
     * Finds the root organization of the view that matches the cached view type, or of the default
     * view type. When the service returns no root for that view, it falls back to the global root
     * organization.
     */
    protected long getTopOrgId() {
        String cacheViewType = getPageCache().get("viewTypeId");
        String useOrgFunc = StringUtils.isBlank(cacheViewType) ? DEFAULTVIEWTYPE : cacheViewType;

        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        long viewId = OrgUnitServiceHelper.getViewIdByType(useOrgFunc);
        List<Long> viewIds = new ArrayList<>(1);
        viewIds.add(viewId);
        Map<Long, Long> rootOrgIdMap = orgService.getRootOrgId(viewIds);
        Long rootOrg = rootOrgIdMap.get(viewId);
        if (rootOrg == null) {
            rootOrg = OrgUnitServiceHelper.getRootOrgId();
        }
        return rootOrg;
    }

    /**
     * Returns the master id of the selected organization. It is null when the field is empty or
     * the master id is not a Long.
     */
    protected Long getSelectedOrgId() {
        Long orgId = null;
        DynamicObject orgObj = (DynamicObject) getModel().getDataEntity().get(getShowOrgKey());
        if (orgObj == null) {
            return null;
        }
        Object masterId = orgObj.get("masterid");
        if (masterId instanceof Long) {
            orgId = (Long) masterId;
        }
        return orgId;
    }

    /**
     * Tries the full view first and logs any exception. When no view comes back, it falls back to
     * the view without plugins, which may still be null.
     */
    private IFormView getAppView(String pageId) {
        IFormView view = null;
        try {
            view = getView().getView(pageId);
        } catch (Exception e) {
            log.error(e);
        }
        if (view == null) {
            ParameterLog.info("view=null");
            view = getView().getViewNoPlugin(pageId);
        }
        return view;

    }

}
