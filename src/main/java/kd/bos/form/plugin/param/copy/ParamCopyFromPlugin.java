/*
 * Drives a parameter-copy form: the user picks apps and a source org, opens a modal selector to
 * choose parameters, and gets back a parameter entry filled with each chosen parameter's current
 * value in that source org. The page cache keeps the selector's app info list and checked node ids
 * between openings, so reopening it restores earlier choices for apps still selected. Changing the
 * source org re-reads the values in the entry, and removing apps drops their rows. After a save,
 * it either calls ParamCopyUtil.copy and shows a success notification, or opens the modal
 * bos_svc_paramcopying form when target orgs times apps reaches 100.
 */
package kd.bos.form.plugin.param.copy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.ParameterUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;

public class ParamCopyFromPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String PROJECT_NAME = "bos-parameter";

	private static final String APPID_PARAMID_KEY = "APPID_PARAMID_KEY";

	private static final String APPID_FORMID_KEY = "APPID_FORMID_KEY";

	private static final String SCOPE_KEY = "paramscope";

	private static final String SOURCE_ORG = "sourceorg";

	private static final String COPY_APP = "copyapp";

	private static final String BT_ADD_PARAM = "addparam";

	private static final String PARAM_ENTRY = "paramdetail";

	static final String APP_PARAM_INFO_LIST_KEY = "APP_PARAM_INFO_LIST_KEY";

	private static final ParameterReaderServiceImpl readerService = new ParameterReaderServiceImpl();

	private static final Log logger = LogFactory.getLog(ParamCopyFromPlugin.class);

	@Override
	public void registerListener(EventObject e) {

		addItemClickListeners("tbmain");
		addItemClickListeners("advcontoolbarap");

		// Only the copy-app field gets the F7 hook; beforeF7Select narrows its list to apps known
		// to ParamCopyUtil.getAppIdParamIdMap.
		BasedataEdit edit = this.getControl(COPY_APP);
		edit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-changes check, so closing the form does not prompt about edits.
		e.setCheckDataChange(false);
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent event) {

		String actionId = event.getActionId();
		// Only the selector opened by showSelectParamForm reports under this action id; a null
		// return means it closed without returning data, and the entry is left as it was.
		if (BT_ADD_PARAM.equals(actionId)) {

			@SuppressWarnings("unchecked")
			Map<String, String> returnData = (Map<String, String>) event.getReturnData();
			if (returnData == null) {
				return;
			}

			// The selector's app list and checked node ids are cached so the next itemClick
			// reopens it in the same state.
			String appInfosJson = returnData.get(APP_PARAM_INFO_LIST_KEY);
			getPageCache().put(APP_PARAM_INFO_LIST_KEY, appInfosJson);

			String checkNodesJson = returnData.get("CHECK_NODES_KEY");
			getPageCache().put("CHECK_NODES_KEY", checkNodesJson);

			// Values are read once per app for the current source org, keyed by app id and then
			// field key.
			Map<String, Map<String, Object>> paramDataMap = getParamDataMap();

			String checkFieldJson = returnData.get("CHECK_FIELD_KEY");
			List<ParamInfo> paramInfoList = SerializationUtils.fromJsonStringToList(checkFieldJson, ParamInfo.class);

			// The entry is rebuilt from scratch: old rows are dropped and the cache refreshed
			// before the batch insert, so the result holds exactly the rows the selector returned.
			getModel().deleteEntryData(PARAM_ENTRY);
			getModel().updateCache();

			// The field order here must match the order of values in each addRow array below.
			TableValueSetter tableValueSetter = new TableValueSetter();
			tableValueSetter.addField("id");
			tableValueSetter.addField("seq");
			tableValueSetter.addField("paramname");
			tableValueSetter.addField("paramvalue");
			tableValueSetter.addField("paramid");
			tableValueSetter.addField("paramfieldkey");
			tableValueSetter.addField("paramfieldapp");

			// seq starts at 1 and follows the order of paramInfoList.
			int index = 1;

			for (ParamInfo paramInfo : paramInfoList) {
				Map<String, Object> dataMap = paramDataMap.get(paramInfo.getAppId());
				String fieldKey = paramInfo.getFieldKey();
				Object paramValue = dataMap.get(fieldKey);
				// Both the value and the name are cut to 50 characters, so a 60-character value
				// keeps only its first 50.
				paramValue = getLimitLengthValue(paramValue, 50);

				String name = getLimitLengthValue(paramInfo.getName(), 50);

				tableValueSetter.addRow(
						new Object[] { DB.genGlobalLongId(), index, name, paramValue, paramInfo.getId(),
								fieldKey, paramInfo.getAppId() });
				index++;
			}

			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(PARAM_ENTRY, tableValueSetter);

			getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));

		}
	}

	// Truncates the text form of the value to the given length; empty values become "".
	private String getLimitLengthValue(Object value, int length) {
		
		// With length 3, the number 12345 becomes "123", while 7 stays "7".
		if (ObjectUtils.isEmpty(value)) {
			value = "";
		} else if (String.valueOf(value).length() > length) {
			value = String.valueOf(value).substring(0, length);
		}
		return String.valueOf(value);
		
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		// For the save button with scope "1" (the scope that also makes the copy-app field
		// mandatory), an empty parameter entry cancels the click with a tip.
		if ("bar_save".equals(evt.getItemKey())) {
			Object scope = getModel().getValue(SCOPE_KEY);
			// The entry cache is refreshed first so the emptiness check sees the current rows.
			getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));
			if ("1".equals(scope)) {
				if (getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY).isEmpty()) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u9700\u590d\u5236\u7684\u53c2\u6570\u3002", "ParamCopyFromPlugin_0", PROJECT_NAME));
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Save) {
			Object scope = getModel().getValue(SCOPE_KEY);
			// With scope "0", rows left in the parameter entry are removed before the save goes
			// on, so a scope "0" save never carries parameter rows.
			if ("0".equals(scope)
					&& !getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY).isEmpty()) {
				getModel().deleteEntryData(PARAM_ENTRY);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		if (BT_ADD_PARAM.equals(evt.getItemKey())) {

			DynamicObjectCollection copyAppCollection = getModel().getDataEntity()
					.getDynamicObjectCollection(COPY_APP);
			// Both apps and a source org must be set before the selector opens; each missing one
			// stops here with a tip.
			if (copyAppCollection.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u9700\u590d\u5236\u7684\u5e94\u7528\u3002", "ParamCopyFromPlugin_1", PROJECT_NAME));
				return;
			}
			long sourceOrgId = getSourceOrgId();
			if (0L == sourceOrgId) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u6e90\u7ec4\u7ec7\u3002", "ParamCopyFromPlugin_2",
								PROJECT_NAME));
				return;
			}

			String appParamInfoListJson = getAppParamInfoListJson(copyAppCollection);
			showSelectParamForm(appParamInfoListJson);
		}
	}

	// Without a tree org structure the source org is picked from the "sourceorglist" field instead.
	private long getSourceOrgId() {
		// A result of 0 means no org was found: in a tree org structure the list field is never
		// read, and a blank list value also leaves 0.
		long sourceOrgId = getModel().getDataEntity().getLong("sourceorg_id");
		if (sourceOrgId == 0L) {
			if (!ParameterOrgUtils.isTreeOrg()) {
				String orgId = (String) getModel().getValue(SOURCE_ORG + "list");
				if (!StringUtils.isBlank(orgId)) {
					sourceOrgId = Long.parseLong(orgId);
				}
			}
		}
		return sourceOrgId;
	}

	private String getAppParamInfoListJson(DynamicObjectCollection copyAppCollection) {

		// Builds the app list sent to the selector in the order of the copy-app field, skipping
		// rows with no app; index counts only the apps kept, so it runs 0, 1, 2 even when a row is
		// skipped.
		String appParamInfoListJson = getPageCache().get(APP_PARAM_INFO_LIST_KEY);

		Map<String, String> appParamFormIdMap = ParamCopyUtil.getAppIdParamFormIdMap(this.getView());

		// With a cached list, entries for apps still selected are reused with only their index
		// updated, new apps get fresh entries, and apps no longer selected drop out.
		if (StringUtils.isNotBlank(appParamInfoListJson)) {
			List<AppParamInfo> appParamInfoCacheList = SerializationUtils.fromJsonStringToList(appParamInfoListJson,
					AppParamInfo.class);
			Map<String, AppParamInfo> appParamInfoCacheMap = new HashMap<>(appParamInfoCacheList.size());
			for (AppParamInfo appParamInfo : appParamInfoCacheList) {
				appParamInfoCacheMap.put(appParamInfo.getAppId(), appParamInfo);
			}

			List<AppParamInfo> appParamInfos = new ArrayList<>(copyAppCollection.size());
			int index = 0;
			for (DynamicObject dynamicObject : copyAppCollection) {

				DynamicObject app = dynamicObject.getDynamicObject("fbasedataid");

				if (app == null) {
					continue;
				}

				String appId = app.getString("id");
				AppParamInfo appParamInfo = appParamInfoCacheMap.get(appId);
				if (appParamInfo == null) {
					appParamInfo = getAppParamInfo(appParamFormIdMap, app, index);
				} else {
					appParamInfo.setIndex(index);
				}
				appParamInfos.add(appParamInfo);
				index++;
			}
			// The rebuilt list replaces the cached one.
			appParamInfoListJson = SerializationUtils.toJsonString(appParamInfos);
			getPageCache().put(APP_PARAM_INFO_LIST_KEY, appParamInfoListJson);
			return appParamInfoListJson;
		}

		// With no cached list, every selected app gets a fresh entry.
		List<AppParamInfo> appParamInfoList = new ArrayList<>(copyAppCollection.size());
		int index = 0;
		for (DynamicObject dynamicObject : copyAppCollection) {
			DynamicObject app = dynamicObject.getDynamicObject("fbasedataid");

			if (app == null) {
				continue;
			}

			AppParamInfo appParamInfo = getAppParamInfo(appParamFormIdMap, app, index);
			appParamInfoList.add(appParamInfo);
			index++;
		}

		appParamInfoListJson = SerializationUtils.toJsonString(appParamInfoList);
		getPageCache().put(APP_PARAM_INFO_LIST_KEY, appParamInfoListJson);
		return appParamInfoListJson;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		if (property == null) {
			return;
		}

		if (SCOPE_KEY.equals(property.getName())) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change in the set is read to decide whether the copy-app field is
			// mandatory.
			ChangeData changeData = changeSet[0];
			Object newValue = changeData.getNewValue();

			setAppMulInput(newValue);
		}

		// A new source org means new values: each row's paramvalue is read again from that org for
		// its app and field key, and again cut to 50 characters.
		if (SOURCE_ORG.equals(property.getName())) {
			getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));
			DynamicObjectCollection paramEntry = getModel().getDataEntity()
					.getDynamicObjectCollection(PARAM_ENTRY);
			if (CollectionUtils.isEmpty(paramEntry)) {
				return;
			}
			Map<String, Map<String, Object>> paramDataMap = getParamDataMap();
			for (DynamicObject param : paramEntry) {

				String appId = param.getString("paramfieldapp_id");
				Map<String, Object> dataMap = paramDataMap.get(appId);
				Object paramValue = dataMap.get(param.getString("paramfieldkey"));
				paramValue = getLimitLengthValue(paramValue, 50);

				param.set("paramvalue", paramValue);
			}

			// The cache refresh and view update make the new values show in the grid.
			getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));
			getView().updateView(PARAM_ENTRY);
		}

		// Rows whose app is no longer among the selected apps are removed.
		if (COPY_APP.equals(property.getName())) {
			getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));
			DynamicObjectCollection paramEntry = getModel().getDataEntity()
					.getDynamicObjectCollection(PARAM_ENTRY);
			if (CollectionUtils.isEmpty(paramEntry)) {
				return;
			}

			DynamicObjectCollection copyAppCollection = getModel().getDataEntity()
					.getDynamicObjectCollection(COPY_APP);

			Set<String> appIdSet = new HashSet<>(copyAppCollection.size());
			for (DynamicObject copyApp : copyAppCollection) {
				DynamicObject app = copyApp.getDynamicObject("fbasedataid");

				if (app == null) {
					continue;
				}

				appIdSet.add(app.getString("id"));
			}

			// Indexes are gathered first and deleted in one call, so the scan never walks a list
			// whose positions shift under it.
			List<Integer> deleteIndexList = new ArrayList<>(10);

			for (int index = 0; index < paramEntry.size(); index++) {
				DynamicObject param = paramEntry.get(index);
				if (!appIdSet.contains(param.getString("paramfieldapp_id"))) {
					deleteIndexList.add(index);
				}
			}

			if (!deleteIndexList.isEmpty()) {
				int[] deleteRows = new int[deleteIndexList.size()];
				for (int i = 0; i < deleteIndexList.size(); i++) {
					deleteRows[i] = deleteIndexList.get(i);
				}
				getModel().deleteEntryRows(PARAM_ENTRY, deleteRows);
				getModel().updateEntryCache(((AbstractFormDataModel) this.getModel()).getEntityEntity(PARAM_ENTRY));
			}

		}

	}

	// A progress form is shown when target orgs times apps reaches the limit; no selected app means all apps.
	private boolean checkShowProgress() {

		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObjectCollection targetOrgCollection = dataEntity.getDynamicObjectCollection("targetorg");
		DynamicObjectCollection copyAppCollection = dataEntity.getDynamicObjectCollection(COPY_APP);

		// An empty copy-app field counts every app in ParamCopyUtil.getAppIdParamIdMap.
		if (copyAppCollection.isEmpty()) {

			Map<String, String> existParamFormAppsFromCache = ParamCopyUtil.getAppIdParamIdMap(getView());

			// For example, 5 target orgs and 20 apps give 100, which reaches the limit and opens
			// the progress form; 5 and 19 give 95 and copy directly.
			return targetOrgCollection.size() * existParamFormAppsFromCache.size() >= getLimitCount();
		}

		return targetOrgCollection.size() * copyAppCollection.size() >= getLimitCount();
	}

	public static int getLimitCount() {
		// Fixed threshold used by checkShowProgress.
		return 100;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(operateKey)) {
			// The default save message is hidden; a success notification appears only on the
			// direct-copy path.
			afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
			if (checkShowProgress()) {

				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bos_svc_paramcopying");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(showParameter);

			} else {
				ParamCopyUtil paramCopyUtil = new ParamCopyUtil(getView());
				paramCopyUtil.copy();
				getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ParamCopyFromPlugin_3",
						PROJECT_NAME));
			}
		}
	}

	/**
	 * Reads each selected app's system parameter for the source org and flattens it into field key
	 * to value, formatting dates as yyyy-MM-dd and date-times as yyyy-MM-dd HH:mm:ss.
	 */
	private Map<String, Map<String, Object>> getParamDataMap() {
		long sourceOrgId = getSourceOrgId();
		DynamicObjectCollection copyAppCollection = getModel().getDataEntity()
				.getDynamicObjectCollection(COPY_APP);

		Map<String, Map<String, Object>> res = new HashMap<>(16);

		SimpleDateFormat shortTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat longTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (DynamicObject copyApp : copyAppCollection) {
			DynamicObject app = copyApp.getDynamicObject("fbasedataid");

			if (app == null) {
				continue;
			}

			String viewType = app.getString("orgfunc");
			if (StringUtils.isBlank(viewType)) {
				// A blank orgfunc falls back to view type "15".
				viewType = "15";
			}

			String appId = app.getString("id");

			AppParam appParam = new AppParam("", appId, viewType, sourceOrgId, 0L, 0L);
			DynamicObject systemParameter = null;
			try {
				systemParameter = readerService.getSystemParameter(appParam);
			} catch (Exception e) {
				logger.error(e);
				res.put(appId, new HashMap<String, Object>(0));
				continue;
			}

			Map<String, Object> dataMap = ParameterUtils.formatDynamicObjectToDataMap(shortTimeFormat,
					longTimeFormat, (MainEntityType) systemParameter.getDataEntityType(), systemParameter);
			res.put(appId, dataMap);
		}

		return res;
	}

	private void setAppMulInput(Object newValue) {
		// Only scope "1" makes the copy-app field mandatory.
		if ("1".equals(newValue)) {
			((MulBasedataEdit) this.getControl(COPY_APP)).setMustInput(true);
		} else {
			((MulBasedataEdit) this.getControl(COPY_APP)).setMustInput(false);
		}
	}

	/**
	 * Builds a fresh entry holding the app's param form id from the map and an app-type tree node
	 * with an empty child list.
	 */
	private AppParamInfo getAppParamInfo(Map<String, String> appIdParamFormIdMap, DynamicObject app, int index) {
		String appId = app.getString("id");
		String appName = app.getString("name");
		String formId = appIdParamFormIdMap.get(appId);

		AppParamInfo appParamInfo = new AppParamInfo(appId, appName, formId);
		appParamInfo.setIndex(index);
		TreeNode treeNode = new TreeNode("", appId, appName);
		treeNode.setType("app");
		treeNode.setChildren(new ArrayList<>(10));
		appParamInfo.setAppNode(treeNode);
		return appParamInfo;
	}

	/**
	 * Opens the selector modally with the app list and the checked node ids that still have rows;
	 * its close is handled in closedCallBack under the addparam action id.
	 */
	private void showSelectParamForm(String appParamInfoListJson) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_paramcopy_selectparam");

		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		showParameter.setOpenStyle(style);

		showParameter.setCustomParam(APP_PARAM_INFO_LIST_KEY, appParamInfoListJson);

		showParameter.setCustomParam("CHECK_NODES_KEY", getCheckNodesIdJson());

		showParameter.setCloseCallBack(new CloseCallBack(this, BT_ADD_PARAM));
		this.getView().showForm(showParameter);
	}

	private String getCheckNodesIdJson() {
		String checkNodeIdJson = getPageCache().get("CHECK_NODES_KEY");
		// With nothing cached, an empty JSON list is cached and sent.
		if (StringUtils.isBlank(checkNodeIdJson)) {
			checkNodeIdJson = SerializationUtils.toJsonString(new ArrayList<String>(0));
			getPageCache().put("CHECK_NODES_KEY", checkNodeIdJson);
			return checkNodeIdJson;
		}

		List<String> checkNodeIds = SerializationUtils.fromJsonStringToList(checkNodeIdJson,
				String.class);

		DynamicObjectCollection paramEntry = getModel().getDataEntity().getDynamicObjectCollection(PARAM_ENTRY);
		Set<String> paramIdSet = new HashSet<>(paramEntry.size());
		for (DynamicObject param : paramEntry) {
			String paramid = param.getString("paramid");
			paramIdSet.add(paramid);
		}

		// Keep only checked nodes that still have a row in the parameter entry
		checkNodeIds.removeIf(nodeId -> (!paramIdSet.contains(nodeId)));

		return SerializationUtils.toJsonString(checkNodeIds);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		// Limits the app F7 list to ids in ParamCopyUtil.getAppIdParamIdMap, ANDed onto an
		// existing first filter or added as a new one.
		QFilter qFilter = new QFilter("id", "in", ParamCopyUtil.getAppIdParamIdMap(getView()).keySet().toArray());
		if (!CollectionUtils.isEmpty(qFilters) && qFilters.get(0) != null) {
			qFilters.get(0).and(qFilter);
		} else {
			qFilters.add(qFilter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ParamCopyUtil.getAppIdParamIdMap(getView());
		setAppMulInput(this.getModel().getValue(SCOPE_KEY));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String format = dateFormat.format(new Date());
		// The default name is FZ followed by 17 digits in the pattern yyyyMMddHHmmssSSS.
		this.getModel().setValue("name", "FZ" + format);
		this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
		OrgEdit orgEdit = this.getControl(SOURCE_ORG);
		orgEdit.setMustInput(true);
	}

	/**
	 * Holds an org id and an id string, set only in the constructor.
	 */
	static class ParamDBInfo {
		private Long orgId;

		private String id;

		public ParamDBInfo(Long orgId, String id) {
			this.orgId = orgId;
			this.id = id;
		}

		public Long getOrgId() {
			return orgId;
		}

		public String getId() {
			return id;
		}
	}
}
