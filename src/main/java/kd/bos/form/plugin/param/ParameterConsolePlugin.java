/*
 * Drives a system parameter console. A left tree lists clouds and apps, plus a public-parameter
 * node. A header holds the view type, organization and book fields, and a child parameter form is
 * opened in the settingspanel container. Clicks and searches on the tree go through treeNodeClick
 * and showView, which find the form bound to the node, set the view type, pick an org the user may
 * use and open the child form; changing the org or a book field reopens it with the new keys. Save
 * serializes the child form's data, fills in missing Boolean defaults, writes it through
 * ParameterWriter and may publish it to a message queue. State between requests lives in the page
 * cache: the node id, the tree JSON, the view type, the permitted org ids, the picked books and
 * the child page id.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamDcBinder;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 系统参数配置台--插件
 */
public class ParameterConsolePlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, BeforeF7SelectListener, SearchEnterListener {

	private static final String TREEKEY = "paratree";
	private static final String HEADPANEL = "headpanel";
	private static final String SPLITCONTAINER = "splitcontainerap";
	protected static final String BtnGroupCtl = "groupcontrol";
	private static final String BTNSAVE = "save";
	private static final String FIELD_VIEWTYPE = "viewtype";
	private static final String FIELD_ACTBOOK = "acctbook";
	private static final String FIELD_ACCTINGBOOK = "acctingbook";
	private static final String SELECTED_ACCT_BOOK = "selectedAcctBook";
	private static final String SELECTED_ACCTING_BOOK = "selectedAcctingBook";
	private static final String FIELD_ORG = "orgfield";
	private static final String FIELD_ORG_LIST = "orgfieldlist";
	/**
	 * View type used whenever the page cache holds none; initialize skips setting an org function
	 * on the F7 field when the cached type equals this value.
	 */
	private static final String DEFAULTVIEWTYPE = "15";
	/**
	 * Page-cache key for the view type of the current app node, written by setViewTypeData and
	 * read by item clicks, org changes and showParameterForm.
	 */
	private static final String CACHEKEY_VIEWTYPE = "orgF7SelViewTreeType";
	/**
	 * Set to "true" only when an app record supplies its own orgfunc and never removed afterwards;
	 * initialize checks it to decide whether the org field gets an org function.
	 */
	private static final String HASVIEWTYPE = "hasViewType";
	private static final String DISMENSIONSETFORM = "bos_param_dimensionset";
	/**
	 * Id of the node that getCloudAndAppTree inserts as the first child of the root;
	 * filterCloudAndApp skips it, and queryBindParameter binds every parameter with neither cloud
	 * nor app to it.
	 */
	private static final String PUBLICPARAMETERID = "public_parameter";
	/**
	 * App id that selects the full-console layout in clickFirstCloudNode: for it the tree stays
	 * open and its first child is clicked, while any other app goes straight to its own node.
	 */
	private static final String FULL_CONFIG_APP = "18XR3MJ0W0ET";
	private static final String VISIBLE = "visible";
	private static final String DEPLOYSTATUS = "deploystatus";
	/**
	 * Page-cache key for the JSON of the whole tree; each click deserializes it, and showView
	 * writes it back after binding parameter data to a node.
	 */
	private static final String TREENODECACHE = "treenodecache";
	private static final String COMMON_PARAMETERS = "_commonparameters";
	private static final String CLOUD = "CLOUD";
	private static final String CLOUD_L_CASE = "cloud";
	/**
	 * Page-cache key for the page id of the child parameter form now shown; closeParameterForm
	 * closes that page and removes the key.
	 */
	private static final String TABPARASETTINGS_PAGEID = "TabParaSettings_PageId";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String BOS_PARAMETER = "bos-parameter";
	private static final String CLOUDID = "cloudId";
	private static final String APPID = "appId";
	private static final String APP_U_CASE = "APP";
	private static final String APP_L_CASE = "app";
	private static final String SUCCESS = "success";
	private static final String HAS_FORM_PERM = "hasFormPerm";
	private static final String FNAME = "FNAME";
	private static final String FNUMBER = "FNUMBER";
	private static final String PARAM_FORM_ID = "paramFormId";
	/**
	 * Page-cache key for the JSON list of org ids the user may use, built by getFirstPermOrg and
	 * read by the flat org combo and the F7 filter.
	 */
	private static final String PERM_ORG_IDS = "permOrgIds";

	private static Log log = LogFactory.getLog(ParameterConsolePlugin.class);

	/*
	 * 超级管理员取参数根组织，其他用户取组织体系根组织
	 */
	private long getRootOrgId() {
		// Cached per page as a decimal string, so the admin checks and the org lookup run only
		// once per page.
		String rootOrgIdStr = this.getView().getPageCache().get("rootOrgId");
		if (StringUtils.isNotBlank(rootOrgIdStr)) {
			return Long.parseLong(rootOrgIdStr);
		}
		long rootOrgId;
		// Only users who pass both checks in isSuperAdminUser get the parameter root org; everyone
		// else gets the root of the org system.
		if (!this.isSuperAdminUser()) {
			rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		} else {
			rootOrgId = this.getRealRootOrgId();
		}
		this.getView().getPageCache().put("rootOrgId", String.valueOf(rootOrgId));
		return rootOrgId;
	}

	/*
	 * 获取真正的根组织
	 */
	private long getRealRootOrgId() {
		// Kept under its own key, apart from rootOrgId, because save compares the edited org with
		// this id for every user, not only super admins.
		String rootOrgIdStr = this.getView().getPageCache().get("realRootOrgId");
		if (StringUtils.isNotBlank(rootOrgIdStr)) {
			return Long.parseLong(rootOrgIdStr);
		}
		long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
		this.getView().getPageCache().put("realRootOrgId", String.valueOf(rootOrgId));
		return rootOrgId;
	}

	/*
	 * 同时是administrator分组管理员和super分组管理员
	 */
	private boolean isSuperAdminUser() {
		// Both admin kinds are required; a user who is only one of them is treated as an ordinary
		// user by getRootOrgId, the org combo and the warning in showParameterForm.
		long userId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
		boolean superAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		return adminUser && superAdmin;
	}

	private void setSingleOrgView(boolean visible) {
		// The single-org context is created only for tree-shaped org setups; for flat setups this
		// call does nothing.
		if (ParameterOrgUtils.isTreeOrg()) {
			SingleOrgContextHelper.createSystemParamSingleOrgContext(getView(), visible);
		}
	}

	/*
	 * 根据是否树形 决定是否显示树形OrgF7还是平铺的下拉框
	 */
	private String getShowOrgKey() {
		// Tree setups use the F7 org field and flat setups use the combo field; getHiddenOrgKey
		// returns the other key, so the two methods always name different fields.
		if (ParameterOrgUtils.isTreeOrg()) {
			return FIELD_ORG;
		}
		return FIELD_ORG_LIST;
	}

	// 需要隐藏的字段
	private String getHiddenOrgKey() {
		if (!ParameterOrgUtils.isTreeOrg()) {
			return FIELD_ORG;
		}
		return FIELD_ORG_LIST;
	}

	/**
	 * Gives 0 when a flat combo is blank, but null in tree mode when the F7 field is empty.
	 */
	private Long getSelectedOrgId() {
		return getSelectedOrgId(0L);
	}

	/**
	 * In tree mode the masterid of the org object in the F7 field is used, and a masterid that is
	 * not a Long keeps the default. In flat mode the combo value is the org id as a string, so
	 * "100" gives 100, and a blank value keeps the default.
	 */
	private Long getSelectedOrgId(long defaultOrgId) {
		long orgId = defaultOrgId;
		if (ParameterOrgUtils.isTreeOrg()) {
			DynamicObject orgObj = (DynamicObject) this.getModel().getDataEntity().get(getShowOrgKey());
			if (orgObj == null) {
				return null;
			}
			Object masterid = orgObj.get("masterid");
			if (masterid instanceof Long) {
				orgId = (Long) masterid;
			}
		} else {
			String orgIdStr = this.getModel().getDataEntity().getString(getShowOrgKey());
			if (StringUtils.isNotBlank(orgIdStr)) {
				orgId = Long.parseLong(orgIdStr);
			}
		}
		return orgId;
	}

	/*
	 * 非树形组织时，按有权组织填充组织下拉框
	 */
	private void setOrgListCombo() {
		// Fills the flat org combo from the cached permitted ids; when no ids are cached the combo
		// keeps its old items.
		ORM orm = ORM.create();
		String ids = getPageCache().get(PERM_ORG_IDS);
		List<Long> orgIds = null;
		if (StringUtils.isNotBlank(ids)) {
			orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
			QFilter orgFilter = new QFilter("id", "in", orgIds);
			ComboEdit orgfieldlist = this.getView().getControl(getShowOrgKey());

			List<ComboItem> comboItems = new ArrayList<>(10);
			// Super users get the virtual root as the first item, ahead of the orgs read from the
			// database.
			if (isSuperAdminUser()) {
				// 如果是super分组管理员 组织下拉框里有-虚拟根组织选项
				ComboItem comboItem = new ComboItem(new LocaleString(ParameterOrgUtils.getVirtualRootOrg().getName()),
						String.valueOf(ParameterOrgUtils.getVirtualRootOrg().getOrgId()));
				comboItems.add(comboItem);
			}
			// try-with-resources closes the DataSet even if reading a row throws; rows come back
			// sorted by number ascending, which sets the combo order.
			try (DataSet bosOrgDataSet = orm.queryDataSet("param.queryorg", "bos_org", "id,name,number",
					new QFilter[] { orgFilter }, "number asc")) {
				while (bosOrgDataSet.hasNext()) {
					Row next = bosOrgDataSet.next();
					Long id = next.getLong("id");
					String name = next.getString("name");
					ComboItem comboItem = new ComboItem(new LocaleString(name), String.valueOf(id));
					comboItems.add(comboItem);
				}
			}
			// Replaces every item at once, then updateView sends the new list to the client.
			orgfieldlist.setComboItems(comboItems);
			getView().updateView(getShowOrgKey());
		}
	}

	@Override
	public void initialize() {
		// Registers the listeners for the tree, toolbar, book fields and search box, then sets up
		// the org F7 field from the cached view type.
		TreeView tree = this.getControl(TREEKEY);
		tree.addTreeNodeClickListener(this);

		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] { FIELD_ACTBOOK });
		this.addClickListeners(new String[] { FIELD_ACCTINGBOOK });
		Search search = this.getView().getControl("searchap");
		search.addEnterListener(this);

		IPageCache pageCache = getPageCache();
		// Without hasViewType the org function is cleared; with it the cached view type is applied
		// unless it equals the default.
		final String hasViewType = pageCache.get(HASVIEWTYPE);
		String viewType = pageCache.get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
				: pageCache.get(CACHEKEY_VIEWTYPE);
		String viewTypeId = pageCache.get("viewTypeId");
		if (ParameterOrgUtils.isTreeOrg()) {
			OrgEdit edit = this.getControl(getShowOrgKey());
			edit.addBeforeF7SelectListener(this);
			// Passes the cached view type id so the F7 picker uses the same type as the header
			// field.
			edit.setViewTypeCache(viewTypeId);
			if (StringUtils.isNotBlank(hasViewType)) {
				if (!viewType.equals(DEFAULTVIEWTYPE)){
					edit.setOrgFunc(viewType);
				}
			} else {
				edit.setOrgFunc(null);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Limits the org F7 list to the cached permitted ids; nothing is filtered until
		// showParameterForm has cached a parameter form id.
		FormShowParameter showparam = event.getFormShowParameter();
		if (showparam instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) showparam;
			Object paramFormId = getPageCache().get(PARAM_FORM_ID);
			if (paramFormId == null) {
				return;
			}
			String ids = getPageCache().get(PERM_ORG_IDS);
			List<Long> orgIds = null;
			if (StringUtils.isNotBlank(ids)) {
				orgIds = SerializationUtils.fromJsonStringToList(ids, Long.class);
			}
			QFilter f = new QFilter("id", "in", orgIds);
			listShowParameter.getListFilterParameter().setFilter(f);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Seeds the level, visibility and deploy-status filters with their broadest values before
		// the tree is built.
		String level = "unit";
		String visible = "all";
		String deploystatus = "all";
		IPageCache pageCache = this.getPageCache();
		pageCache.put("level", level);
		pageCache.put(VISIBLE, visible);
		pageCache.put(DEPLOYSTATUS, deploystatus);
		// buildRootNode returns null when the app tree service yields no root; then no tree is
		// added, nothing is cached and no node is clicked.
		TreeNode root = buildRootNode();
		if (root != null) {
			pageCache.put(TREENODECACHE, SerializationUtils.toJsonString(root));
			TreeView tree = this.getView().getControl(TREEKEY);
			tree.addNode(root);
			// isInit must be set before the first click, since setViewTypeName writes the header
			// field only once it is "true".
			pageCache.put("isInit", "true");
			clickFirstCloudNode(root);
			setSingleOrgView(false);
		}
	}

	/*
	 * 检查两个按钮的可用性
	 */
	private void checkButtonEnable(String paramFormId) {
		// Both the console form and the parameter form need modify permission on the current org;
		// if either check fails, save and grouping are both disabled. On the public-parameter node
		// only save is enabled, and grouping keeps its current state.
		Map<String, Object> consolePermResult = checkPermission("modify", this.getView().getFormShowParameter().getFormId());
		Map<String, Object> permResult = checkPermission("modify", paramFormId);
		if (Boolean.TRUE.equals(consolePermResult.get(SUCCESS)) && Boolean.TRUE.equals(permResult.get(SUCCESS))) {
			String nodeID = this.getPageCache().get("nodeId");
			if (PUBLICPARAMETERID.equals(nodeID)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { BTNSAVE });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { BTNSAVE, BtnGroupCtl });
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { BTNSAVE, BtnGroupCtl });
		}

	}

	@Override
	public void click(EventObject evt) {
		// Both book fields open a single-select list whose close callback is keyed by the field
		// name, so closedCallBack knows which field to fill.
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (source.getKey().equalsIgnoreCase(FIELD_ACTBOOK)) {
			ListShowParameter para = ShowFormHelper.createShowListForm("bd_accountbookstype", true);
			para.setMultiSelect(false);
			CloseCallBack callback = new CloseCallBack(this, FIELD_ACTBOOK);
			para.setCloseCallBack(callback);
			getView().showForm(para);
		} else if (source.getKey().equalsIgnoreCase(FIELD_ACCTINGBOOK)) {
			ListShowParameter para = ShowFormHelper.createShowListForm("gl_accountbook", true);
			para.setMultiSelect(false);
			CloseCallBack callback = new CloseCallBack(this, FIELD_ACCTINGBOOK);
			para.setCloseCallBack(callback);
			getView().showForm(para);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (FIELD_ACTBOOK.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// A cancelled picker returns null or an empty collection; the field then keeps its
			// value.
			if (rows == null || rows.isEmpty()) {
				return;
			}
			StringBuilder bookNames = new StringBuilder();
			// The loop handles several rows even though the list is single-select: names are
			// joined by spaces and the cache keeps only the last row, whose primary key later
			// becomes the book id.
			for (ListSelectedRow row : rows) {
				bookNames.append(row.getName()).append(' ');
				this.getPageCache().put(SELECTED_ACCT_BOOK, SerializationUtils.toJsonString(row));
			}
			// Setting the value raises propertyChanged, which reads the row cached above to reopen
			// the child form with this book.
			this.getModel().setValue(FIELD_ACTBOOK, bookNames.toString().trim());
		} else if (FIELD_ACCTINGBOOK.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			StringBuilder bookNumbers = new StringBuilder();
			// Same as the account book branch, but it joins book numbers instead of names and
			// caches under the accounting-book key.
			for (ListSelectedRow row : rows) {
				bookNumbers.append(row.getNumber()).append(' ');
				this.getPageCache().put(SELECTED_ACCTING_BOOK, SerializationUtils.toJsonString(row));
			}
			this.getModel().setValue(FIELD_ACCTINGBOOK, bookNumbers.toString().trim());
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Delegates to the string overload, which search also calls directly.
		treeNodeClick(evt.getNodeId().toString());
	}

	/*
	 * 设置视图类型内容
	 */
	private void setViewTypeAndOrgStatus(String cloudId, String appId, boolean visible) {
		// A node without an app id, such as a cloud node or the public node, hides the header and
		// disables grouping. An app node shows the view type and the matching org field and
		// enables grouping.
		IFormView formView = this.getView();
		if (StringUtils.isBlank(appId)) {
			// 不允许修改视图类型
			formView.setVisible(Boolean.FALSE, new String[] { HEADPANEL });
			// 分组(设置分组)状态
			formView.setEnable(Boolean.FALSE, new String[] { BtnGroupCtl });
		} else {
			// 可维护
			formView.setEnable(Boolean.TRUE, new String[] { BtnGroupCtl });
			// 视图类型可用
			formView.setVisible(Boolean.TRUE, new String[] { FIELD_VIEWTYPE, getShowOrgKey(), HEADPANEL });
			// 如果要展示的字段不是树对应类型，就把另外一个字段隐藏掉
			formView.setVisible(Boolean.FALSE, new String[] { getHiddenOrgKey() });
			// The book field is shown only when the form model has it; visible is the book-enabled
			// flag bound to the node.
			DynamicProperty acctbook = this.getModel().getDataEntityType().getProperty(FIELD_ACTBOOK);
			if (acctbook != null) {
				formView.setVisible(visible, new String[] { FIELD_ACTBOOK });
			}
		}
	}

	/**
	 * 关闭参数表单并释放对应页面
	 */
	private void closeParameterForm() {
		// Sends a client closeWindow action for the child page and drops its id, so later steps
		// see no open parameter form; with no cached id nothing is sent.
		String pageId = getPageCache().get(TABPARASETTINGS_PAGEID);
		if (pageId != null) {
			Map<String, Object> arg = new HashMap<>();
			arg.put("pageId", pageId);
			IClientViewProxy iClientViewProxy = getView().getService(IClientViewProxy.class);
			iClientViewProxy.addAction("closeWindow", arg);
			getPageCache().remove(TABPARASETTINGS_PAGEID);
		}
	}

	/*
	 * 设置视图类型初始值和视图类型显示
	 */
	private boolean setViewTypeData(String cloudId, String appId) {
		// Returns whether the cached view type changed, which showParameterForm uses to decide
		// whether to rebuild the flat org combo. Example: with "15" cached and an app whose
		// orgfunc is "20", the cache becomes "20" and the result is true; clicking the same app
		// again gives false.
		String viewType = DEFAULTVIEWTYPE;
		IPageCache pageCache = getPageCache();
		String oldViewType = pageCache.get(CACHEKEY_VIEWTYPE);
		boolean viewTypeChange = false;
		// With neither id, as on the public node, the cached type or the default is reused and
		// only the header name is refreshed.
		if (StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)) {
			if (pageCache.get(CACHEKEY_VIEWTYPE) != null) {
				viewType = pageCache.get(CACHEKEY_VIEWTYPE);
			}
		} else {
			// A cloud node returns false at once and leaves both the cache and the header field
			// unchanged.
			if (StringUtils.isNotBlank(cloudId) && StringUtils.isBlank(appId)) {
				// 云节点则不修改viewType 取上一次值
				return viewTypeChange;
			}
			ORM orm = ORM.create();
			QFilter qFilter = new QFilter("id", "=", appId);
			DynamicObject bizApp = orm.queryOne(BOS_DEVPORTAL_BIZAPP, new QFilter[] { qFilter });
			// An app with no record or a blank orgfunc falls back to the default type, and
			// hasViewType is left as it was.
			if (bizApp != null && StringUtils.isNotBlank(bizApp.get("orgfunc"))) {
				// 查到了下级应用 且能查到orgfunc的话 就用查到的值 其他则是给缺省值
				viewType = bizApp.get("orgfunc").toString();
				pageCache.put(HASVIEWTYPE, "true");
			}
			pageCache.put(CACHEKEY_VIEWTYPE, viewType);
			// 可以修改视图类型时判断视图类型是否修改过
			viewTypeChange = !StringUtils.equals(oldViewType, viewType);
		}
		this.setViewTypeName(viewType);
		return viewTypeChange;
	}

	// 根据视图类型id，获得视图类型中文名称,缓存视图类型id
	private void setViewTypeName(String viewType) {
		// Before isInit is set this does nothing, not even caching viewTypeId.
		if ("true".equals(getPageCache().get("isInit"))) {
			this.getModel().setValue(FIELD_VIEWTYPE, ParameterUtils.getViewTypeName(viewType));
			this.getPageCache().put("viewTypeId", viewType);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Grouping and save need an open child form; refresh also runs when none is open.
		IPageCache pageCache = getPageCache();
		String cachedType = pageCache.get(CACHEKEY_VIEWTYPE);
		String viewType = cachedType != null ? cachedType : DEFAULTVIEWTYPE;
		IFormView parameterView = this.getView().getViewNoPlugin(pageCache.get(TABPARASETTINGS_PAGEID));
		String itemKey = evt.getItemKey();
		if (parameterView != null || "refresh".equals(itemKey)) {
			if (BtnGroupCtl.equals(itemKey)) {
				String paramFormId = pageCache.get(PARAM_FORM_ID);
				if (paramFormId == null) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择参数单。", "ParameterConsolePlugin_0", BOS_PARAMETER));
					return;
				}
				// A flat combo with no value reads as 0 here.
				if (getSelectedOrgId() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "ParameterConsolePlugin_1", BOS_PARAMETER));
					return;
				}
				// Opens the dimension-set form in a new main tab, passing the form id, the org,
				// the view type and, when the child form has one, its gcLockFieldKey.
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId(DISMENSIONSETFORM);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setCustomParam(PARAM_FORM_ID, paramFormId);
				parameter.setCustomParam("orgId", getSelectedOrgId());
				parameter.setCustomParam("viewTreeType", viewType);
				if (parameterView == null) {
					return;
				}
				IPageCache parameterPageCache = parameterView.getService(IPageCache.class);
				String cache = parameterPageCache.get("gcLockFieldKey");
				if (cache != null) {
					parameter.setCustomParam("gcLockFieldKey", cache);
				}
				// paramId is taken from the parameter object bound to the focused tree node,
				// looked up by its cloud or app id.
				Map<String, String> ids = getCloudAndAppId();
				ParamPublishObject param = ParameterReader.getParameterObject(ids.get(CLOUDID), ids.get(APPID));
				parameter.setCustomParam("paramId", param.getId());
				this.getView().showForm(parameter);
			} else if (BTNSAVE.equals(itemKey)) {
				ILogService logService = ServiceFactory.getService(ILogService.class);
				String msg = "";
				String pageId = pageCache.get(TABPARASETTINGS_PAGEID);
				// Both the cached page id and a live child view are needed; otherwise the
				// save-failed message is shown and still logged below.
				if (pageId != null && parameterView != null) {
					IDataModel parameterModel = parameterView.getService(IDataModel.class);

					DynamicObject dataEntity = parameterModel.getDataEntity();
					// 参数单据权限校验
					Map<String, Object> permResult = checkPermission("modify", dataEntity.getDataEntityType().getName());
					if (Boolean.FALSE.equals(permResult.get(SUCCESS))) {
						this.getView().showTipNotification(permResult.get("msg").toString());
						return;
					}
					// 参数配置台权限校验
					permResult = checkPermission("modify", this.getView().getFormShowParameter().getFormId());
					if (Boolean.FALSE.equals(permResult.get(SUCCESS))) {
						this.getView().showTipNotification(permResult.get("msg").toString());
						return;
					}
					// The binder includes properties that are not stored in the database, and
					// complex properties are left out of the JSON.
					ParamDcBinder binder = new ParamDcBinder(dataEntity.getDynamicObjectType());
					binder.setOnlyDbProperty(false);
					DcJsonSerializer jser = new DcJsonSerializer(binder);
					jser.setSerializeComplexProperty(false);
					// Runs the donothing operation on the child form to get its UI validation
					// result; that result is checked only after the must-input check.
					OperationResult result = parameterView.invokeOperation("donothing");
					// 必填校验
					List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
					// The tips are shown on the child form, and sendFormAction passes the child's
					// parent view actions on to the client.
					parameterView.showFieldTips(fieldKeys);
					this.getView().sendFormAction(parameterView.getParentView());
					int errotNum = fieldKeys.size();

					// The message template gets one quoted %s per empty field, with a comma
					// between them and a full stop at the end; two empty fields give "“%s”,“%s”。",
					// which String.format then fills with their names.
					if (errotNum != 0) {
						StringBuilder describ = new StringBuilder(
								ResManager.loadKDString("请按要求填写", "ParameterConsolePlugin_13", BOS_PARAMETER)); 
						List<String> emptyFieldNames = new ArrayList<>(16);
						for (int i = 0; i < errotNum; i++) {
							if (i == errotNum - 1) {
								describ.append("“%s”。");
							} else {
								describ.append("“%s”,");
							}
							String paramKey = fieldKeys.get(i).getFieldKey();
							// matchParamName returns the key unchanged when it has no special
							// name; in that case the property's display name is used.
							String paramName = matchParamName(paramKey);
							if (paramName.equals(paramKey)) {
								paramName = dataEntity.getDataEntityType().getProperties()
										.get(paramKey).getDisplayName().getLocaleValue();
							}
							emptyFieldNames.add(paramName);
						}
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString(describ.toString(), "Save_10", BOS_PARAMETER),
								emptyFieldNames.toArray()));
						return;
					}
					// Shows only the first error of the first validate result, or the operation's
					// general message when there are no error details.
					if (!result.isSuccess()) {
						// UI校验失败
						List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
						if (validateErrors != null && !validateErrors.isEmpty()) {
							List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
							if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
								this.getView().showTipNotification(allErrorInfo.get(0).getMessage());
								return;
							}
						}
						this.getView().showTipNotification(result.getMessage());
						return;
					}
					// 获取要保存的json数据
					String jsonString = jser.serializeToString(dataEntity, null);

					// 序列化结果中缺失的Boolean属性按其默认值补全
					Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);

					// Properties without a default are skipped; a missing key gets the property's
					// default. For example, a BooleanProp whose default is true and that is absent
					// from the JSON is stored as true.
					DataEntityPropertyCollection prop = dataEntity.getDynamicObjectType().getProperties();
					for (IDataEntityProperty p : prop) {
						if (p instanceof BooleanProp) {
							if (((BooleanProp) p).getDefValue() == null) {
								continue;
							}
							if (jsonStringMap.get(p.getName()) == null){
								if((Boolean) ((BooleanProp) p).getDefValue()){
									jsonStringMap.put(p.getName(), true);
								} else {
									jsonStringMap.put(p.getName(), false);
								}
							}

						}

					}
					jsonString = SerializationUtils.toJsonString(jsonStringMap);

					// The child model is cast to IParameterModel to read its cloud, app, view
					// type, org and book ids.
					IParameterModel model = (IParameterModel) parameterModel;
					String cloudId = model.getParamCloudId();
					String appId = model.getParamAppId();
					long acctBookId;
					// When the bound parameter object has books disabled, the account book id is
					// forced to 0; otherwise a book picked in this session overrides the model's
					// id.
					if (!enableAcctBook(cloudId, appId)) {
						acctBookId = 0L;
					} else {
						acctBookId = model.getAcctBookId();
						String selectAcctbook = pageCache.get(SELECTED_ACCT_BOOK);
						if (StringUtils.isNotBlank(selectAcctbook)) {
							ListSelectedRow selectedRow = SerializationUtils.fromJsonString(selectAcctbook,
									ListSelectedRow.class);
							Object acctBookObj = selectedRow.getPrimaryKeyValue();
							if (acctBookObj != null) {
								acctBookId = (Long) acctBookObj;
							}
						}
					}

					// The accounting book is not gated by the book flag: a cached pick always
					// overrides the model's id.
					long acctingBookId = model.getAcctingBookId();
					String seleAcctingBook = pageCache.get(SELECTED_ACCTING_BOOK);
					if (StringUtils.isNotBlank(seleAcctingBook)) {
						ListSelectedRow selectedRow = SerializationUtils.fromJsonString(seleAcctingBook,
								ListSelectedRow.class);
						Object acctingBookObj = selectedRow.getPrimaryKeyValue();
						if (acctingBookObj != null) {
							acctingBookId = (Long) acctingBookObj;
						}
					}

					// AppParam bundles the cloud, app, view type, org and both book ids with the
					// parameter form id for ParameterWriter.
					AppParam appParam = new AppParam(cloudId, appId, model.getViewType(), model.getOrgId(),
							acctBookId, acctingBookId);
					appParam.setFormId(dataEntity.getDataEntityType().getName());

					ParameterWriter.saveSystemParameter(appParam, jsonString);

					// 参数组织为根组织时，清除公共参数缓存
					if (null != model.getOrgId() && model.getOrgId().equals(this.getRealRootOrgId())) {
						// The cache key is the account id followed by _commonparameters.
						LocalCacheUtils.remove(RequestContext.get().getAccountId() + COMMON_PARAMETERS);
					}

					msg = ResManager.loadKDString("保存成功。", "ParameterConsolePlugin_2", BOS_PARAMETER);
					this.getView().showSuccessNotification(msg);
					// Publishing happens only when the saved data holds both
					// kdsysparametermqregion and kdsysparametermqqueue. Any failure here is only
					// logged, since the save and its success message are already done.
					try {
						Object region = jsonStringMap.get("kdsysparametermqregion");
						Object queue = jsonStringMap.get("kdsysparametermqqueue");
						if (region != null && queue != null) {
							MessagePublisher mq = MQFactory.get().createSimplePublisher(region.toString(),
									queue.toString());
							Map<String, Object> systemParameter = new HashMap<>();
							systemParameter.put(CLOUDID, cloudId);
							systemParameter.put(APPID, appId);
							systemParameter.put("viewType", model.getViewType());
							systemParameter.put("orgId", model.getOrgId());
							systemParameter.put("acctBookId", acctBookId);
							systemParameter.put("acctingBookId", acctingBookId);
							systemParameter.put("data", jsonString);
							// The message carries the same keys as AppParam together with the
							// saved JSON.
							mq.publish(systemParameter);
							// 参数数据可能含密钥，日志中不输出
							log.info("MQ发送系统参数消息：cloudId=" + cloudId + ", appId=" + appId + ", orgId="
									+ model.getOrgId());
						}
					} catch (Exception e) {
						log.error(e);
					}
				} else {
					msg = ResManager.loadKDString("保存失败：请检查是否打开参数表单或检查操作权限。",
							"ParameterConsolePlugin_3", BOS_PARAMETER);
					this.getView().showErrorNotification(msg);
				}
				// Runs after both success and the failure message, but not after the early returns
				// for permission or validation; the org logged is the request's org, not the
				// parameter org.
				AppLogInfo logInfo = buildLogInfo(msg, RequestContext.get().getOrgId());
				logService.addLog(logInfo);
			} else if ("refresh".equals(itemKey)) {
				// 刷新
				closeParameterForm();
				// The old tree is read only to find the focused node before it is rebuilt; the
				// lookup searches up to depth 10.
				String nodeID = this.getPageCache().get("nodeId");
				TreeNode root = SerializationUtils
						.fromJsonString(this.getPageCache().get(TREENODECACHE), TreeNode.class);

				// 重新定位节点
				TreeNode checkedNode = root.getTreeNode(nodeID, 10);

				TreeView tree = this.getControl(TREEKEY);

				// The tree is rebuilt from the services and replaces the cache, and any stored
				// book picks are dropped.
				root = buildRootNode();
				pageCache.put(TREENODECACHE, SerializationUtils.toJsonString(root));
				pageCache.remove(SELECTED_ACCT_BOOK);
				pageCache.remove(SELECTED_ACCTING_BOOK);
				tree.deleteAllNodes();
				tree.addNode(root);

				// The node is refocused only when it still exists in the new tree and is not the
				// root; otherwise the first node is clicked, as when the console first opens.
				if (checkedNode != null && root != null && root.getTreeNode(nodeID, 10) != null
						&& !root.getId().equalsIgnoreCase(nodeID)) {
					tree.focusNode(checkedNode);
					tree.expand(checkedNode.getParentid());
					showView(nodeID, root, checkedNode);
				} else {
					if (root != null) {
						clickFirstCloudNode(root);
					}
					setSingleOrgView(false);
				}
			}
		}
	}

	// 收集必填但值为空的字段提示
	private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
		// Only must-input FieldProp and BasedataProp values are checked, and Boolean properties
		// are skipped first; a value counts as empty when StringUtils.isBlank says so. The tips
		// keep property order, which sets the order of names in the save message.
		IDataEntityType type = dataEntity.getDataEntityType();
		DataEntityPropertyCollection props = type.getProperties();
		List<FieldTip> keys = new ArrayList<>();
		for (IDataEntityProperty prop : props) {
			if (prop instanceof BooleanProp) {
				continue;
			} else if (prop instanceof FieldProp) {
				FieldProp fieldProp = (FieldProp) prop;
				if (fieldProp.isMustInput()) {
					if (StringUtils.isBlank(dataEntity.get(fieldProp.getName()))) {
						keys.add(new FieldTip(FieldTip.FieldTipType.Error, fieldProp.getName(),
								new LocaleString(ResManager.loadKDString("值不能为空。", "ParameterConsolePlugin_4", BOS_PARAMETER))
							.getLocaleValue()));
					}
				}
			} else if (prop instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) prop;
				if (basedataProp.isMustInput()) {
					if (StringUtils.isBlank(dataEntity.get(basedataProp.getName()))) {
						keys.add(new FieldTip(FieldTip.FieldTipType.Error, basedataProp.getName(),
								new LocaleString(ResManager.loadKDString("值不能为空。", "ParameterConsolePlugin_4", BOS_PARAMETER))
							.getLocaleValue()));
					}
				}
			}
		}
		return keys;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String paramFormId = getPageCache().get(PARAM_FORM_ID);
		// Handles both the tree-org F7 field, through its OrgProp type, and the flat combo,
		// through its name.
		if (property instanceof OrgProp || FIELD_ORG_LIST.equals(property.getName())) {
			// OrgEdit控件属性变化，则获取选择组织
			Object newOrg = e.getChangeSet()[0].getNewValue();
			Object oldOrg = e.getChangeSet()[0].getOldValue();
			long orgId;
			// An emptied org is put back to its old value, whose form is still shown.
			if (newOrg == null) {
				// 选择的组织为空时，恢复为原来的组织值
				this.getModel().setValue(getShowOrgKey(), oldOrg);
				return;
			} else if (oldOrg == null) {
				return;
			} else if (newOrg instanceof String) {
				// 下拉框切换
				orgId = Long.parseLong(newOrg.toString());
				// 如果改变一样，不做处理
				if (orgId == Long.parseLong(oldOrg.toString())) {
					return;
				}
			} else if (newOrg instanceof Long) {
				// 下拉框切换
				orgId = (Long) newOrg;
				// 如果改变一样，不做处理
				if (orgId == ((Long) oldOrg).longValue()) {
					return;
				}
			} else {
				// Otherwise both values are org objects, and getLong(0) reads the first property
				// of each as the id to compare.
				DynamicObject newOrgObj = (DynamicObject) newOrg;
				orgId = newOrgObj.getLong(0);
				// 如果改变一样，不做处理
				if (orgId == ((DynamicObject) oldOrg).getLong(0)) {
					return;
				}
			}

			// View permission on the new org is required; on failure both buttons are disabled and
			// the child form is closed.
			Map<String, Object> result = checkPermission("view", paramFormId);
			if (Boolean.FALSE.equals(result.get(SUCCESS))) {
				this.getView().setEnable(Boolean.FALSE, new String[] { BTNSAVE, BtnGroupCtl });
				this.getView().showTipNotification(result.get("msg").toString());
				closeParameterForm();
				return;
			}
			this.checkButtonEnable(paramFormId);
			String viewType = getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
					: getPageCache().get(CACHEKEY_VIEWTYPE);

			Map<String, String> ids = getCloudAndAppId();

			// The book ids are passed as 0, so the child form opens for the new org without books.
			ParameterShowParameter parameter = this.getFormShowParameter(paramFormId, orgId, 0L, 0L, viewType,
					ids.get(CLOUDID), ids.get(APPID));
			if (parameter != null) {
				this.getView().showForm(parameter);
				// The new page id replaces the cached one, so later saves and closes act on this
				// child form.
				this.getPageCache().put(TABPARASETTINGS_PAGEID, parameter.getPageId());
			}
			// 如果组织发生变化则将账簿清空
			if (enableAcctBook(ids.get(CLOUDID), ids.get(APPID))) {
				this.getModel().setValue(FIELD_ACTBOOK, null);
			}
			this.getModel().setValue(FIELD_ACCTINGBOOK, null);
			this.getPageCache().remove(SELECTED_ACCT_BOOK);
			this.getPageCache().remove(SELECTED_ACCTING_BOOK);
		} else if (property instanceof TextProp
				&& (FIELD_ACTBOOK.equals(property.getName()) || FIELD_ACCTINGBOOK.equals(property.getName()))) {
			// When no org can be read, flat mode falls back to the root org, while tree mode
			// returns null for an empty F7 field.
			Long orgId = getSelectedOrgId(this.getRootOrgId());
			if (orgId == null) {
				return;
			}

			Object newAcctBook = e.getChangeSet()[0].getNewValue();
			Object oldAcctBook = e.getChangeSet()[0].getOldValue();
			String pName = e.getProperty().getName();
			// Clearing a field to null does nothing here.
			if (newAcctBook == null) {
				return;
			}
			String newAcctBookStr = null;
			// Values that are not strings skip the same-value check.
			if (newAcctBook instanceof String) {
				newAcctBookStr = (String) newAcctBook;
				if (newAcctBookStr.equals(oldAcctBook)) {
					return;
				}
			}
			long acctBookId = 0L;
			String selectAcctbook = this.getPageCache().get(SELECTED_ACCT_BOOK);
			if (StringUtils.isNotBlank(selectAcctbook)) {
				// Blank text in the account book field drops its cached pick, so id 0 is used.
				if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACTBOOK.equals(pName)) {
					this.getPageCache().remove(SELECTED_ACCT_BOOK);
					selectAcctbook = this.getPageCache().get(SELECTED_ACCT_BOOK);
				}
				// A remaining pick supplies the id; for example, a cached row whose key is 42
				// gives acctBookId 42.
				if (null != selectAcctbook) {
					ListSelectedRow selectedRow = SerializationUtils.fromJsonString(selectAcctbook,
							ListSelectedRow.class);
					Object acctBookObj = selectedRow.getPrimaryKeyValue();
					if (acctBookObj != null) {
						acctBookId = (Long) acctBookObj;
					}
				}
			}

			long acctingBookId = 0L;
			String seleAcctingBook = this.getPageCache().get(SELECTED_ACCTING_BOOK);
			if (StringUtils.isNotBlank(seleAcctingBook)) {
				// Same rule for the accounting book: blank text in that field drops its pick, and
				// a remaining pick supplies the id.
				if (StringUtils.isBlank(newAcctBookStr) && FIELD_ACCTINGBOOK.equals(pName)) {
					this.getPageCache().remove(SELECTED_ACCTING_BOOK);
					seleAcctingBook = this.getPageCache().get(SELECTED_ACCTING_BOOK);
				}
				if (null != seleAcctingBook) {
					ListSelectedRow selectedRow = SerializationUtils.fromJsonString(seleAcctingBook,
							ListSelectedRow.class);
					Object acctingBookObj = selectedRow.getPrimaryKeyValue();
					if (acctingBookObj != null) {
						acctingBookId = (Long) acctingBookObj;
					}
				}
			}

			// Unlike an org change, a failed check here leaves the buttons as they are.
			Map<String, Object> result = checkPermission("view", paramFormId);
			if (Boolean.FALSE.equals(result.get(SUCCESS))) {
				this.getView().showTipNotification(result.get("msg").toString());
				closeParameterForm();
				return;
			}

			String viewType = getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
					: getPageCache().get(CACHEKEY_VIEWTYPE);

			Map<String, String> ids = getCloudAndAppId();
			ParameterShowParameter parameter = this.getFormShowParameter(paramFormId, orgId, acctBookId, acctingBookId,
					viewType, ids.get(CLOUDID), ids.get(APPID));
			if (parameter != null) {
				this.getView().showForm(parameter);
				this.getPageCache().put(TABPARASETTINGS_PAGEID, parameter.getPageId());
			}
		}
	}

	/**
	 * With a focused node, parent nodes count as clouds and leaves as apps, and the other id is
	 * null. With no focused node, the app id comes from the appId custom parameter resolved as an
	 * app number, or from the form's own app.
	 */
	private Map<String, String> getCloudAndAppId() {
		TreeView treeView = this.getControl(TREEKEY);
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		Map<String, String> result = new HashMap<>();
		if (focusNode != null) {
			// 云节点
			if (Boolean.TRUE.equals(focusNode.get("isParent"))) {
				result.put(CLOUDID, focusNode.get("id").toString());
				result.put(APPID, null);
			} else {
				// 应用节点
				result.put(CLOUDID, null);
				result.put(APPID, focusNode.get("id").toString());
			}
		} else {
			// 无选中节点时按应用编码取应用id
			result.put(CLOUDID, null);
			String appnumber = (String) this.getView().getFormShowParameter().getCustomParam(APPID);

			if (StringUtils.isNotBlank(appnumber)) {
				AppInfo app = AppMetadataCache.getAppInfo(appnumber);
				result.put(APPID, app.getAppId());
			} else {
				appnumber = this.getView().getFormShowParameter().getAppId();
				AppInfo app = AppMetadataCache.getAppInfo(appnumber);
				result.put(APPID, app.getId());
			}
		}

		return result;
	}

	/**
	 * Returns at once when the node has no bound form. Otherwise it picks the first usable org,
	 * sets the header values, checks view permission, then opens the child form and caches its
	 * page id.
	 */
	private void showParameterForm(String formId, String cloudId, String appId, boolean isViewTypeChange) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		IDataModel model = this.getModel();
		// getFirstPermOrg also caches the permitted ids that setOrgListCombo reads below, so it
		// must run first.
		long orgId = getFirstPermOrg(formId);
		model.beginInit();
		// The flat combo is rebuilt only when the view type changed; the warning for users who are
		// not super admins is shown only on the first rebuild, guarded by isInitComBo.
		if (isViewTypeChange && !ParameterOrgUtils.isTreeOrg()) {
			// 如果视图类型有变化 且不是树形类型 重新拿活着的组织
			String isInitComBo = this.getView().getPageCache().get("isInitComBo");
			if (isInitComBo == null){
				if (!isSuperAdminUser()) {
					// 非超级管理员提示无数据中心级参数修改权限
					String msg = ResManager.loadKDString("当前用户是非administrator分组管理员，无数据中心级参数修改权限。","ParameterConsolePlugin_24",BOS_PARAMETER);
					this.getView().showConfirm(msg, MessageBoxOptions.OK);
				}
			}
			setOrgListCombo();
			this.getView().getPageCache().put("isInitComBo","1");
		}
		model.setValue(getShowOrgKey(), orgId);

		// 根据appId,cloudId获取单据设置的账簿类型
		DynamicProperty acctbook = model.getDataEntityType().getProperty(FIELD_ACTBOOK);
		Object storedAcctBookId = null;
		Object storedAcctingBookId = null;
		if (enableAcctBook(cloudId, appId) ) {
			//有账簿类型的字段 且开启账簿范围
			if (acctbook != null) {
				String viewTypeId = this.getPageCache().get("viewTypeId");
				storedAcctBookId = ParameterReader.queryAcctBookId(cloudId, appId, viewTypeId, orgId);
				// The book field gets the list of enabled type names for the stored id, or null
				// when none match.
				Object acctBookTypeNames = querryAcctBookStype(storedAcctBookId);
				model.setValue(FIELD_ACTBOOK, acctBookTypeNames);
			}
		}
		// Only for this one app id is the stored accounting book loaded and its enabled numbers
		// shown.
		if ("83bfebc8000017ac".equals(appId)) {
			String viewTypeId = this.getPageCache().get("viewTypeId");
			AppParam queryParam = new AppParam(cloudId, appId, viewTypeId, orgId, 0L, 0L);
			Map<String, Long> abMap = ParameterReader.queryAcctBook(queryParam);
			if (null != abMap) {
				storedAcctingBookId = abMap.get("FACCTINGBOOKID");
				List<String> acctingBook = querryAcctingBooks(abMap.get("FACCTINGBOOKID"));
				model.setValue(FIELD_ACCTINGBOOK, acctingBook);
			}
		}
		model.endInit();
		this.getView().updateView(getShowOrgKey());
		this.getView().updateView(FIELD_ACTBOOK);
		this.getView().updateView(FIELD_ACCTINGBOOK);
		// 把formId缓存起来,修改初始化组织时，以后更新时判断
		this.getPageCache().put(PARAM_FORM_ID, formId);
		// 权限校验
		Map<String, Object> result = checkPermission("view", formId);
		if (Boolean.FALSE.equals(result.get(SUCCESS))) {
			this.getView().setEnable(Boolean.FALSE, new String[] { BTNSAVE, BtnGroupCtl });
			this.getView().showTipNotification(result.get("msg").toString());
			return;
		}

		String viewTye = getPageCache().get(CACHEKEY_VIEWTYPE) == null ? DEFAULTVIEWTYPE
				: getPageCache().get(CACHEKEY_VIEWTYPE);
		// Null stored ids become 0; otherwise the stored object is unboxed to long.
		long accountBookId = storedAcctBookId == null ? 0 : (long) storedAcctBookId;
		long acctingBookId = storedAcctingBookId == null ? 0 : (long) storedAcctingBookId;
		ParameterShowParameter showParameter = getFormShowParameter(formId, orgId, accountBookId, acctingBookId,
				viewTye, cloudId, appId);
		// checkButtonEnable runs after the form is shown and may enable buttons that an earlier
		// failure disabled.
		this.getView().showForm(showParameter);
		this.checkButtonEnable(formId);
		this.getPageCache().put(TABPARASETTINGS_PAGEID, showParameter.getPageId());
	}

	private long getFirstPermOrg(String formId) {
		// Starts from the root org, which is also returned when the permission service gives no
		// result.
		long orgId = this.getRootOrgId();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		// If the app number cannot be resolved, the entity's own app id is used; a blank number
		// leaves appid null.
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}
		}
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, formId,
				"47150e89000000ac");
		if (result == null) {
			return orgId;
		}
		String cacheViewType = getPageCache().get("viewTypeId");
		String useOrgFunc = StringUtils.isBlank(cacheViewType) ? DEFAULTVIEWTYPE : cacheViewType;
		IOrgService orgService = ServiceFactory.getService(IOrgService.class);
		// Permitted ids are the orgs of the cached view type, or of the default one, that the user
		// has rights to. They are cached as JSON for the drop-down and the F7 filter.
		List<Long> permOrgIds = orgService.getAllOrg(useOrgFunc);
		// Users with rights on all orgs keep every org of the view type; others keep the
		// intersection, in the order the org service returned.
		if (!result.hasAllOrgPerm()) {
			permOrgIds.retainAll(result.getHasPermOrgs());
		}
		getPageCache().put(PERM_ORG_IDS, SerializationUtils.toJsonString(permOrgIds));

		// A virtual-root start is returned even when it is not in the permitted list.
		if (orgId == ParameterOrgUtils.getVirtualRootOrg().getOrgId()) {
			return orgId;
		}
		// 根组织不在组织列表中时，取列表中的第一个组织
		if (!permOrgIds.isEmpty() && !permOrgIds.contains(orgId)) {
			// Example: root 1 with permitted [5, 7] gives 5, with [1, 5] gives 1, and with an
			// empty list gives 1.
			return permOrgIds.get(0);
		}
		return orgId;
	}

	// 构造打开页面的ParameterShowParameter
	private ParameterShowParameter getFormShowParameter(String formId, long orgId, long acctBookId, long acctingBookId,
			String viewType, String cloudId, String appId) {
		// The child form opens inside this form's settingspanel container; its custom params carry
		// the org, book, cloud, app and view type keys.
		ParameterShowParameter showParameter = new ParameterShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("settingspanel");

		showParameter.setFormId(formId);
		showParameter.setCustomParam("orgid", orgId);
		showParameter.setCustomParam("acctbookid", acctBookId);
		showParameter.setCustomParam("acctingbookid", acctingBookId);
		showParameter.setCustomParam("paramcloudid", cloudId);
		showParameter.setCustomParam("paramappid", appId);
		// 视图类型不能为空
		showParameter.setCustomParam("viewtype", viewType == null ? DEFAULTVIEWTYPE : viewType);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Only Administrator-type admins get setHasRight(true); for other users it is left unset.
		if (PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
			showParameter.setHasRight(true);
		}
		return showParameter;
	}

	/**
	 * Indexes the node and its descendants, to depth 10, by id, then attaches [formId,
	 * bookEnabled] to the node each parameter names: app nodes by app id, cloud nodes by cloud id,
	 * and any other node type binds to the public node.
	 */
	private void queryBindParameter(final TreeNode node) {
		final Map<String, TreeNode> nodeIds = new HashMap<>();
		node.iterate(10, n -> {
			nodeIds.put(n.getId(), n);
		});

		if (APP_U_CASE.equalsIgnoreCase(node.getType())) {
			List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, node.getId());
			if (params != null && !params.isEmpty()) {
				for (ParamPublishObject param : params) {
					// Each parameter's app id picks its node; when several parameters share an id,
					// the last one wins.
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
			List<ParamPublishObject> params = ParameterReader.getParameterObjects(null, null);
			if (params != null && !params.isEmpty()) {
				for (ParamPublishObject param : params) {
					nodeIds.get(PUBLICPARAMETERID).setData(Arrays.asList(param.getFormId(), param.isActBookEnable()));
				}
			}
		}
	}

	/**
	 * Takes the service tree, renames its root to /biz and prunes it to clouds and apps that have
	 * enabled console rows; apps must also have deploystatus 2.
	 */
	private TreeNode buildRootNode() {
		TreeNode root = getCloudAndAppTree();
		if (root != null) {
			root.setId("/biz");
			root.setText(ResManager.loadKDString("分类", "ParameterConsolePlugin_5", BOS_PARAMETER));
			root.setParentid("");
			root.setIsOpened(true);

			List<String> clouds = getExistCloudApps(true);
			List<String> apps = getExistCloudApps(false);

			// loadFromCache returns the app records keyed by id; only their primary keys are kept,
			// as strings, for the filter.
			Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZAPP,
					new QFilter[] { new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2")) });
			Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
			List<String> realApps = new ArrayList<>(10);
			while (it.hasNext()) {
				DynamicObject app = it.next().getValue();
				realApps.add(app.getPkValue().toString());
			}
			filterCloudAndApp(root, clouds, realApps);
		}
		return root;
	}

	/**
	 * Removes apps not in the list, then drops a cloud left with no apps unless the cloud itself
	 * has an enabled row; the public node is skipped. Iterator.remove lets children be dropped
	 * while the list is being walked.
	 */
	private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
		if (root.getChildren() != null) {
			Iterator<TreeNode> cloudit = root.getChildren().iterator();
			while (cloudit.hasNext()) {
				TreeNode cloud = cloudit.next();
				if (cloud.getId().equalsIgnoreCase(PUBLICPARAMETERID)) {
					continue;
				}
				Iterator<TreeNode> appit = cloud.getChildren().iterator();
				while (appit.hasNext()) {
					TreeNode app = appit.next();
					if (!apps.contains(app.getId())) {
						appit.remove();
					}
				}
				if (cloud.getChildren().isEmpty()) {
					if (!clouds.contains(cloud.getId())) {
						cloudit.remove();
					}
				}
			}
		}
	}

	private List<String> getExistCloudApps(boolean isCloud) {
		List<String> result = new ArrayList<>();
		String field = "FCLOUDID";
		if (!isCloud) {
			field = "FAPPID";
		}
		// The column name is one of two constants chosen by the flag, and distinct keeps each id
		// once.
		String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";

		DynamicObjectCollection systems = SingleORM.query(null, sql, null);

		// 支持SQL查询结果为空的情况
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

	private void clickFirstCloudNode(final TreeNode root) {
		// Does nothing when the console has no parent view.
		TreeView tree = this.getView().getControl(TREEKEY);
		IFormView pView = this.getView().getParentView();
		String nodeId = null;
		if (pView != null) {
			// The app id comes from the parent's appid custom param, or else from this form's app;
			// with neither, the user is told to open the console from an app and both buttons are
			// disabled.
			String appId = (String) pView.getFormShowParameter().getCustomParam("appid");
			if (StringUtils.isBlank(appId)) {
				appId = this.getView().getFormShowParameter().getAppId();
			}
			if (StringUtils.isBlank(appId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请在应用中打开参数配置。", "ParameterConsolePlugin_7", BOS_PARAMETER));
				this.getView().setEnable(Boolean.FALSE, new String[] { BTNSAVE, BtnGroupCtl });
				return;
			}
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			// Any app other than the full-config one is clicked by its own app id as the node id.
			if (!FULL_CONFIG_APP.equalsIgnoreCase(app.getId())) {
				nodeId = app.getId();
				// 非完整配置台收起左侧树
				SplitContainer sc = this.getView().getControl(SPLITCONTAINER);
				sc.changeFlexStatus(SplitDirection.left, Boolean.TRUE);
				tree.treeNodeClick(root.getId(), nodeId);
			} else {
				// Full console: focuses and clicks the first child, which is the public-parameter
				// node inserted at index 0 and never pruned.
				TreeNode firstNode = root.getChildren().get(0);
				tree.focusNode(firstNode);
				tree.treeNodeClick(root.getId(), firstNode.getId());
			}
		}
	}

	/**
	 * Recursive depth-first walk that collects nodes with no child list, keyed by id; a node with
	 * an empty child list is not collected.
	 */
	private void getLeafNodes(final Map<String, TreeNode> map, final TreeNode node) {
		if (node.getChildren() != null) {
			Iterator<TreeNode> it = node.getChildren().iterator();
			while (it.hasNext()) {
				TreeNode childNode = it.next();
				getLeafNodes(map, childNode);
			}
		} else {
			map.put(node.getId(), node);
		}
	}

	/**
	 * The result map always holds success, and holds msg only when a check fails.
	 */
	private Map<String, Object> checkPermission(String permItem, String entityId) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		long orgId = this.getSelectedOrgId();
		// With no selected org, the root org is checked instead.
		if (orgId == 0) {
			orgId = this.getRootOrgId();
		}
		Map<String, Object> result = new HashMap<>();
		result.put(SUCCESS, Boolean.TRUE);

		String orgName = "";
		// 虚拟根组织不做权限校验
		if (orgId == ParameterOrgUtils.getVirtualRootOrg().getOrgId()) {
			return result;
		}
		// The org name is read before the admin check so that failure messages can name it.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		orgName = org.getLocaleString("name").toString();
		// Any admin user passes without a per-form check.
		if (PermissionServiceHelper.isAdminUser(userId)) {
			return result;
		}
		// The permission dimension comes from the entity's permission control type.
		PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityId);
		String curDim = permControl.getDimension();
		int permCheckResult;
		switch (permItem) {
		case "modify": {
			permCheckResult = PermissionServiceHelper.checkPermission(userId, curDim, orgId,
					this.getView().getFormShowParameter().getAppId(), entityId, "4715a0df000000ac");
			// A check result of 0 means denied; any other value passes.
			if (permCheckResult == 0) {
				result.put(SUCCESS, Boolean.FALSE);
				// The public parameter template gets its own message, which names the root org
				// instead of the current org.
				if ("bos_publicparametertpl".equals(entityId)) {
					result.put("msg", ResManager.loadKDString("当前用户在根组织下没有公共参数的修改权限，请联系管理员处理。",
							"ParameterConsolePlugin_12", BOS_PARAMETER));// 公共参数特殊提示
				} else {
					result.put("msg", String.format(ResManager.loadKDString("用户没有当前组织的参数修改权限，组织名称：%s。",
							"ParameterConsolePlugin_8", BOS_PARAMETER), orgName));
				}
			}
			break;
		}
		case "view": {
			permCheckResult = PermissionServiceHelper.checkPermission(userId, curDim, orgId,
					this.getView().getFormShowParameter().getAppId(), entityId, "47150e89000000ac");
			if (permCheckResult == 0) {
				result.put(SUCCESS, Boolean.FALSE);
				if ("bos_publicparametertpl".equals(entityId)) {
					result.put("msg", ResManager.loadKDString("当前用户在根组织下没有公共参数的查看权限，请联系管理员处理。",
							"ParameterConsolePlugin_11", BOS_PARAMETER));
				} else {
					result.put("msg", String.format(ResManager.loadKDString("用户没有当前组织的参数查看权限，组织名称：%s。",
							"ParameterConsolePlugin_9", BOS_PARAMETER), orgName));
				}
			}
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Records the save as operation save with the message as its description; the business app id
	 * is resolved from the form's app number.
	 */
	protected AppLogInfo buildLogInfo(String msg, Long orgId) {
		OpLogAppInfo logInfo = new OpLogAppInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		String bizApppnumber = this.getView().getFormShowParameter().getAppId();
		String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizApppnumber);
		logInfo.setBizAppID(bizAppid);
		logInfo.setBizObjID(this.getView().getEntityId());
		logInfo.setOrgID(orgId);
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName("save", "");
		logInfo.setOpDescription(msg);
		return logInfo;
	}

	/**
	 * 获取云-应用树
	 */

	private TreeNode getCloudAndAppTree() {
		// The public node is inserted at index 0 with parent /biz; when the service returns null,
		// null is returned and the node is discarded.
		TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);

		TreeNode commonNode = new TreeNode();
		commonNode.setId(PUBLICPARAMETERID);
		commonNode.setText(ResManager.loadKDString("公共参数", "ParameterConsolePlugin_6", BOS_PARAMETER));
		commonNode.setParentid("/biz");
		commonNode.setIsOpened(true);
		if (treeRoot != null) {
			treeRoot.addChild(0, commonNode);
		}
		return treeRoot;

	}

	/**
	 * 根据账簿类型id 查询账簿名称
	 *
	 * @param acctBookId
	 *            账簿类型id
	 * @return List 账簿名称
	 */

	private List<String> querryAcctBookStype(Object acctBookId) {
		// Returns null for a null id or when no enabled row matches. The id is parsed from its
		// string form, so a Long, Integer or numeric string id all work.
		if (acctBookId == null) {
			return null;
		}
		String sql = "SELECT FNAME FROM T_BD_ACCOUNTBOOKSTYPE WHERE FENABLE='1' AND FID=?";
		List<SqlParameter> params = new ArrayList<>();
		params.add(new SqlParameter(":FID", java.sql.Types.BIGINT,
				Long.parseLong(String.valueOf(acctBookId))));
		// Runs on the fi route with the id bound as a BIGINT parameter.
		List<String> resultList = DB.query(DBRoute.of("fi"), sql, params.toArray(new SqlParameter[params.size()]),
				e -> {
					List<String> returnList = new ArrayList<>(8);
					while (e.next()) {
						returnList.add(e.getString(FNAME));
					}
					if (returnList.size() == 0) {
						return null;
					}
					return returnList;
				});
		return resultList;
	}

	/**
	 * 根据账簿id 查询账簿编码
	 * 
	 * @param acctingBookId
	 *            账簿id
	 * 
	 * @return List 账簿编码
	 */
	private List<String> querryAcctingBooks(Long acctingBookId) {
		// Returns null for a null id or when no enabled book matches; otherwise the matching book
		// numbers.
		if (null == acctingBookId) {
			return null;
		}
		String sql = "SELECT FNUMBER FROM T_BD_ACCOUNTBOOKS WHERE FENABLE='1' AND FID=?";
		List<SqlParameter> params = new ArrayList<>();
		params.add(new SqlParameter(":FID", java.sql.Types.BIGINT, acctingBookId));
		return DB.query(DBRoute.of("fi"), sql, params.toArray(new SqlParameter[params.size()]),
				e -> {
					List<String> numberList = new ArrayList<>(8);
					while (e.next()) {
						numberList.add(e.getString(FNUMBER));
					}
					if (CollectionUtils.isEmpty(numberList)) {
						return null;
					}
					return numberList;
				});
	}

	// 必填提示中部分参数的国际化名称
	private static String matchParamName(String paramKey) {
		// Keys with no case come back unchanged, which save detects by comparing for equality.
		String paramName;
		switch (paramKey) {
		case "yzjurl":
			// 云之家地址
			paramName = ResManager.loadKDString("云之家地址", "ParameterConsolePlugin_15", BOS_PARAMETER);
			break;
		case "eid":
			// 工作圈EID
			paramName = ResManager.loadKDString("工作圈EID", "ParameterConsolePlugin_16", BOS_PARAMETER);

			break;
		case "readkey":
			// 只读密钥
			paramName = ResManager.loadKDString("只读密钥", "ParameterConsolePlugin_17", BOS_PARAMETER);
			break;
		case "yzjkey":
			// 系统集成密钥
			paramName = ResManager.loadKDString("系统集成密钥", "ParameterConsolePlugin_18", BOS_PARAMETER);

			break;
		case "imservicekey":
			// IM服务密钥
			paramName = ResManager.loadKDString("IM服务密钥", "ParameterConsolePlugin_19", BOS_PARAMETER);

			break;
		case "git_url":
			// 默认git地址
			paramName = ResManager.loadKDString("默认git地址", "ParameterConsolePlugin_20", BOS_PARAMETER);
			break;
		default:
			paramName = paramKey;
			break;
		}
		return paramName;
	}

	private boolean enableAcctBook(String cloudId, String appId) {
		// Reads the book flag from the parameter object bound to this cloud or app.
		ParamPublishObject publishObject = ParameterReader.getParameterObject(cloudId, appId);
		return publishObject.isActBookEnable();
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		TreeView treeView = this.getControl(TREEKEY);
		String searchText = searchEnterEvent.getText();
		String searchTextFormCache = this.getPageCache().get("searchText");
		int searchTextTime;
		String searchTextTimeString = this.getPageCache().get("searchText_time");
		searchTextTime = 1;
		if (StringUtils.isNotBlank(searchTextTimeString)) {
			searchTextTime = Integer.parseInt(searchTextTimeString);
		}

		String treeNodeFromCache = this.getPageCache().get(TREENODECACHE);
		TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
		List<TreeNode> cloudNode = root.getChildren();
		List<TreeNode> appNode = new ArrayList<>();
		// Only the root, the clouds and their direct apps are searched, two levels deep.
		for (TreeNode tn : cloudNode) {
			if (tn.getChildren() != null) {
				appNode.addAll(tn.getChildren());
			}
		}
		List<TreeNode> allNode = new ArrayList<>();
		allNode.add(root);
		allNode.addAll(cloudNode);
		allNode.addAll(appNode);

		if (searchText.equals(searchTextFormCache)) {
			String searchDataString = this.getPageCache().get("searchData");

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
			List<TreeNode> list = new ArrayList<>();
			for (TreeNode node : allNode) {
				// A match is a case-sensitive substring of the node text.
				if (node.getText().contains(searchText)) {
					list.add(node);
				}
			}
			// With no match a message is shown and the previous search cache is kept.
			if (list.isEmpty()) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据。",
						"ParameterDimenSetPlugin_4", BOS_PARAMETER), searchText));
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
	 * Every click closes the child form and clears the book picks before the node is resolved.
	 */
	private void treeNodeClick(String nodeId) {
		if ("/biz".equals(nodeId)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { HEADPANEL });
		}
		closeParameterForm();
		getPageCache().remove(SELECTED_ACCT_BOOK);
		getPageCache().remove(SELECTED_ACCTING_BOOK);
		getPageCache().put("nodeId", nodeId);
		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREENODECACHE),
				TreeNode.class);
		// Clicking the root only stores its id and hides the header; nothing opens.
		if(!root.getId().equalsIgnoreCase(nodeId)){
			TreeNode checkedNode = root.getTreeNode(nodeId, 10);
			TreeView tree = this.getControl(TREEKEY);
			tree.focusNode(checkedNode);
			// A node missing from the cached tree disables both buttons.
			if (checkedNode == null) {
				this.getView().setEnable(Boolean.FALSE, new String[] { BTNSAVE, BtnGroupCtl });
				return;
			}
			showView(nodeId, root, checkedNode);
		}
	}

	private void showView(String nodeId, TreeNode root, TreeNode checkedNode) {
        // 节点数据填充
		Object nodeData = checkedNode.getData();
		// Unbound nodes have null data or a "cloud"/"app" marker in their data. The marker moves
		// to the type, the parameters are bound, and the updated tree is cached so later clicks
		// skip this step.
		if (null == nodeData || (nodeData.equals(CLOUD_L_CASE)) || (nodeData.equals(APP_L_CASE))) {
			if (null != nodeData) {
                checkedNode.setType((String) checkedNode.getData());
                checkedNode.setData(null);
            }
			queryBindParameter(checkedNode);
            getPageCache().put(TREENODECACHE,
                    SerializationUtils.toJsonString(root));
		}
		// Bound data is [formId, bookEnabled]; an unbound node gives no form and false.
		List<Object> datas = (List) checkedNode.getData();
		String formId = datas == null ? null : datas.get(0).toString();
		Boolean visible = datas == null ? Boolean.FALSE : (Boolean) datas.get(1);

		String cloudId = null;
		String appId = null;
		if (CLOUD.equalsIgnoreCase(checkedNode.getType())) {
			cloudId = checkedNode.getId();
		} else if (APP_U_CASE.equalsIgnoreCase(checkedNode.getType())) {
			if (!PUBLICPARAMETERID.equals(nodeId)) {
				// 当前应用绑定的参数是否已经切换(因为动态切换的绑定参数不生效)
				ParamPublishObject param = ParameterReader.getParameterObject(null, nodeId);
				if (null == param) {
					return;
				}
				String paraObjNumber = param.getFormId();
				// If the app's current parameter form differs from the one cached on the node, the
				// user is told to reopen the console.
				if (!paraObjNumber.equals(formId)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前应用配置参数已经切换，请重新进入系统参数。",
							"ParameterConsolePlugin_14", BOS_PARAMETER));
					return;
				}
			}
			appId = checkedNode.getId();
		}

		// Order matters: setViewTypeData updates the cached view type that setViewTypeAndOrgStatus
		// and showParameterForm then rely on.
		boolean isViewTypeChange = this.setViewTypeData(cloudId, appId);
		this.setViewTypeAndOrgStatus(cloudId, appId, visible);
		this.showParameterForm(formId, cloudId, appId, isViewTypeChange);
		setSingleOrgView(visible);
	}

}
