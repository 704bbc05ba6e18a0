/*
 * Lets a user pick an application from a tree of clouds and apps, list the organizations that have
 * group-control settings for that application's parameter form, choose which parameters each
 * organization shows and locks, and write the result to T_BAS_SYSPARAMETER. Nearly everything
 * flows through treeNodeClick: the first load (focusAppNode), a save's refresh and each search hit
 * all reach it through clickNode, and it rebuilds the org and parameter grids with
 * loadConfigFromDb. The two pop-ups, the org list and the parameter selector, return through
 * closedCallBack into addOrgRows and fillParamRows. State between events is kept as JSON in the
 * page cache: the filtered tree, the app-to-view-type map, superior orgs per view type, form
 * parameter metadata, the focused node, the search cursor and the org ids last loaded. save diffs
 * the grid against that last set of org ids.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParamOpLogUtils;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * Handles tree node clicks and search Enter on the app tree. It keeps no instance fields, so
 * anything one event needs from an earlier one is read back from the page cache keys declared
 * below.
 */
public class ParamGroupControlPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {


    private static final Log logger = LogFactory.getLog(ParamGroupControlPlugin.class);
    /**
     * 应用树
     */
    private static final String APP_TREE = "app_treeviewap";
    /**
     * 应用搜索框
     */
    private static final String SEARCH = "app_orgview_searchap";
    /**
     * 工具栏
     */
    private static final String TOOL_BAR_SAVE_CLOSE = "btntoolbarap";
    /**
     * Key of the save toolbar item. itemClick checks a permission before calling save, and the
     * button is switched on and off together with the org buttons whenever the focused tree node
     * changes.
     */
    private static final String BT_SAVE = "btnsave";
    /**
     * 应用功能类型缓存
     */
    private static final String CACHE_VIEW_TYPE = "CACHE_VIEW_TYPE";
    /**
     * 应用树节点缓存
     */
    private static final String CACHE_TREE_NODES = "CACHE_TREE_NODES";

    /**
     * 搜索结果缓存
     */
    private static final String CACHE_SEARCH_RESULT = "CACHE_SEARCH_RESULT";

    /**
     * 保存组织列表预置缓存
     */
    private static final String CACHE_ORG_IDS = "CACHE_ORG_IDS";

    /**
     * 保存组织上级组织缓存
     */
    private static final String CACHE_ORG_PARENT = "CACHE_ORG_PARENT";

    /**
     * 记录选中树节点
     */
    private static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";

    /**
     * Resource project name passed to ResManager and MultiLangEnumBridge so the localized messages
     * below are looked up in the right resource set.
     */
    private static final String BOS_PARAMETER = "bos-parameter";

    /**
     * 参数读取服务
     */
    private static final IParameterReaderService readerService = new ParameterReaderServiceImpl();

    /**
     * Subscribes tree clicks, search Enter and item clicks on three toolbars. itemClick matches
     * only the item key, so btnsave, choose_org and btn_select_param are handled the same way
     * whichever of these toolbars holds them.
     */
    @Override
    public void registerListener(EventObject e) {
        // 树监听事件
        TreeView tree = this.getControl(APP_TREE);
        tree.addTreeNodeClickListener(this);
        // 搜索框监听事件
        Search search = getView().getControl(SEARCH);
        search.addEnterListener(this);
        // 订阅监听工具栏点击操作
        addItemClickListeners(new String[]{TOOL_BAR_SAVE_CLOSE,
                "org_advcontoolbarap", "toolbar_param_list"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Stores this model switch in the page cache before any entry rows are created, so it
        // already applies when focusAppNode loads the first app's rows.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        // Selects an initial node by calling treeNodeClick, so the first load follows the same
        // path as a user click.
        focusAppNode();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id says which pop-up closed. choose_org comes back from the org list as a
        // ListSelectedRowCollection, and btn_select_param comes back from the parameter selector
        // as a JSON string.
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("choose_org".equals(actionId)) {
            addOrgRows(returnData);
            return;
        }
        if ("btn_select_param".equals(actionId)) {
            fillParamRows(returnData);
            // Refreshes the model cache after the parameter rows were deleted, added and
            // re-sorted, so later events see the rebuilt param_entry.
            getModel().updateCache();
        }
    }

    /**
     * Applies the parameter selector's JSON reply to the focused org's param_entry. The reply
     * carries selectedFields, delSelectParamList, indexMap and newSelectParamList. A blank
     * selectedFields clears every parameter row. Otherwise rows of removed parameters are deleted,
     * new rows are appended, and all rows are then ordered by indexMap. A null reply, as when the
     * pop-up closes without returning data, changes nothing.
     */
    private void fillParamRows(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, String> paramsMap = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
        String selectedFields = paramsMap.get("selectedFields");
        if (StringUtils.isBlank(selectedFields)) {
            getModel().deleteEntryData("param_entry");
            return;
        }
        String appId = getTreeFocusNodeId();
        ParamPublishObject parameterObject = readerService.getParameterObject(null, appId);
        String formId = parameterObject.getFormId();
        getMetaDataParamFromCache(formId);

        // 移除 列表中删除的参数部分
        String delSelectParamListJson = paramsMap.get("delSelectParamList");
        List<SelectParam> delSelectParamList = SerializationUtils.fromJsonStringToList(delSelectParamListJson, SelectParam.class);
        if (!CollectionUtils.isEmpty(delSelectParamList)) {
            // Finds each removed parameter's row by its fieldid. All indexes are collected before
            // any row is deleted, so they refer to one row order. Example: with rows a, b, c and
            // deletions c and a, the collected indexes [2, 0] are sorted to [0, 2] and deleted in
            // one call.
            List<Integer> deleteIndexList = new ArrayList<>(delSelectParamList.size());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("param_entry");
            Map<String, Integer> indexMap = new HashMap<>(entryEntity.size());
            for (int index = 0; index < entryEntity.size(); index++) {
                DynamicObject dynamicObject = entryEntity.get(index);
                indexMap.put(dynamicObject.getString("fieldid"), index);
            }
            for (SelectParam selectParam : delSelectParamList) {
                String id = selectParam.getId();
                deleteIndexList.add(indexMap.get(id));
            }
            int[] delRows = new int[deleteIndexList.size()];
            for (int i = 0; i < delRows.length; i++) {
                delRows[i] = deleteIndexList.get(i);
            }
            Arrays.sort(delRows);
            // 加索引 删
            getModel().deleteEntryRows("param_entry", delRows);
        }
        String indexMapJson = paramsMap.get("indexMap");
        // indexMap maps a fieldid to its display position. It stays an empty map when the reply
        // has none, and then every row gets position 0 in the sort below.
        Map<String, Integer> indexMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(indexMapJson)) {
            indexMap = SerializationUtils.fromJsonString(indexMapJson, Map.class);
        }
        String newSelectParamListJson = paramsMap.get("newSelectParamList");
        List<SelectParam> newSelectParamList = SerializationUtils.fromJsonStringToList(newSelectParamListJson, SelectParam.class);
        if (!CollectionUtils.isEmpty(newSelectParamList)) {
            // The order of the fields added here fixes the order of the values in each addRow
            // array; the two must be changed together.
            TableValueSetter tableValueSetter = new TableValueSetter();
            tableValueSetter.addField("fieldid");
            tableValueSetter.addField("fieldkey");
            tableValueSetter.addField("param_value");
            tableValueSetter.addField("param_name");
            tableValueSetter.addField("lock_sub");
            tableValueSetter.addField("lock_modify");
            tableValueSetter.addField("synparam");
            for (SelectParam selectParam : newSelectParamList) {
                // lock_sub gets checkIsControl() rather than a plain lock flag, matching how
                // fillParamEntryRow fills rows loaded from the database.
                tableValueSetter.addRow(new Object[]{selectParam.getId(),
                        selectParam.getFieldKey(),
                        selectParam.getValue(),
                        selectParam.getName(),
                        selectParam.checkIsControl(),
                        selectParam.getLockModify(),
                        selectParam.isSyncParams()});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("param_entry", tableValueSetter);
        }

        DynamicObjectCollection paramEntry = getModel().getEntryEntity("param_entry");
        Map<String, Integer> finalIndexMap = indexMap;
        // Orders rows by their position in indexMap, with 0 for fieldids not in it. Example: {x:1,
        // y:0} puts the y row before the x row.
        paramEntry.sort(Comparator.comparingInt(r -> finalIndexMap.getOrDefault(r.getString("fieldid"), 0)));
        // The grid is redrawn explicitly because the collection was re-sorted in place.
        getView().updateView("param_entry");
    }


    /**
     * Appends the orgs chosen in the org list as new orglist rows and focuses the first new row.
     * Any other return type, including null from a closed pop-up, is ignored.
     */
    private void addOrgRows(Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        // With at least one org now listed, parameters can be selected again; afterDoOperation and
        // treeNodeClick switch this button off when the list is empty.
        getView().setEnable(Boolean.TRUE, new String[]{"btn_select_param"});
        ListSelectedRowCollection selectedOrgRows = (ListSelectedRowCollection) returnData;
        String appId = getTreeFocusNodeId();
        Map<String, String> viewTypeMap = getAppViewTypeMapFromCache();
        String viewType = viewTypeMap.get(appId);
        // 查询组织的上级组织
        List<Long> orgPkIds = selectedOrgRows.stream().map(selectedOrgRow -> (Long) selectedOrgRow.getPrimaryKeyValue()).collect(Collectors.toList());
        getSuperiorOrgMapFromCache(viewType, orgPkIds);
        // 填充数据
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("org");
        tableValueSetter.addField("gc_count");
        for (Long orgPkId : orgPkIds) {
            // New orgs start with a controlled-parameter count of "0" as a string, the same form
            // loadConfigFromDb writes with String.valueOf.
            tableValueSetter.addRow(new Object[]{orgPkId, "0"});
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
        // The row count is read before the new rows are added, so it is the index of the first new
        // row. Example: 3 existing rows plus 2 chosen orgs adds rows 3 and 4, and row 3 is
        // selected.
        int orgListSize = entryEntity == null ? 0 : entryEntity.size();
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("orglist", tableValueSetter);
        // 选择所选组织的第一行
        selectOrgListRow(orgListSize);
    }

    /**
     * 获取组织列表当前选中行
     *
     * @return 选中行索引
     */
    private int getOrgFocusRow() {
        EntryGrid eg = this.getControl("orglist");
        int focusRow = eg.getEntryState().getFocusRow();
        // No focused row is reported as -1; row 0 is used then.
        if (focusRow == -1) {
            focusRow = 0;
        }
        return focusRow;
    }

    /**
     * 检查当前用户是否具备指定权限项
     *
     * @param permItem 权限项
     * @param entityId 实体标识
     * @return 是否有权限
     */
    boolean checkPermission(String permItem, final String entityId) {

        // Checks the permission item for the current user against the app id of this form's show
        // parameter and the given entity id.
        final boolean result = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), getView().getFormShowParameter().getAppId(), entityId, permItem);
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if (BT_SAVE.equals(itemKey)) {
            // Save stops here with an error notice naming the form caption when the user lacks
            // this permission item.
            if (!checkPermission("3J6/+NF038+5", getView().getEntityId())) {
                String msg = String.format(ResManager.loadKDString("无“%s”的“保存”权限，请联系管理员。",
                        "AbstractParamConsolePlugin_2", BOS_PARAMETER), getView().getFormShowParameter().getFormConfig().getCaption());
                getView().showErrorNotification(msg);
                return;
            }
            save();
        }

        // These checks are separate ifs, not else-ifs; each item key matches at most one of them.
        if ("choose_org".equals(itemKey)) {
            showOrgF7Form();
        }
        if ("btn_select_param".equals(itemKey)) {
            showSelectParamForm();
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After org rows are deleted, an empty org list leaves nothing to pick parameters for, so
        // the select button is disabled, as treeNodeClick does for an empty list.
        if ("deleteorgentry".equals(operateKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
            if (CollectionUtils.isEmpty(entryEntity)) {
                getView().setEnable(Boolean.FALSE, new String[]{"btn_select_param"});
            }
        }
    }

    /**
     * 保存功能
     */
    private void save() {
        // Writes the org list to T_BAS_SYSPARAMETER in one transaction, then refreshes the page
        // cache and reloads the focused app from the database.
        DynamicObjectCollection orgEntry = getModel().getEntryEntity("orglist");
        Set<Long> preOrgIdSet = getPreOrgIdSetFromCache();
        // Rows whose org field is empty are left out, so they are neither inserted nor updated.
        Set<Long> orgSet = orgEntry.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("org") != null).map(dynamicObject -> dynamicObject.getLong("org_id")).collect(Collectors.toSet());
        // Compares the current grid with the org ids cached at the last load or save. Example:
        // cached {1,2,3} and grid {2,3,4} give delete {1}, insert {4} and update {2,3}.
        Set<Long> deleteOrgIdSet = preOrgIdSet.stream().filter(preOgrId -> !orgSet.contains(preOgrId)).collect(Collectors.toSet());
        Set<Long> insertOrgIdSet = orgSet.stream().filter(ogrId -> !preOrgIdSet.contains(ogrId)).collect(Collectors.toSet());
        Set<Long> updateOrgIdSet = preOrgIdSet.stream().filter(orgSet::contains).collect(Collectors.toSet());
        // Placeholders follow the column list: id, org, view type, two book ids, parameter id,
        // lock fields, parameter config.
        final String insertSql =
                " INSERT INTO T_BAS_SYSPARAMETER(fid,forgid,fviewtypeid,facctbookid,facctingbookid,fparamid,flockfields,fparamconfig) " +
                        "values(?,?,?,?,?,?,?,?) ";
        // Each update parameter array must follow this order: the two config columns first, then
        // the WHERE values paramid, viewtype, org, acctbook, acctingbook.
        final String updateSql =
                " UPDATE T_BAS_SYSPARAMETER SET flockfields=?, " +
                        "fparamconfig=? " +
                        "WHERE fparamid=? AND fviewtypeid=? AND forgid=? AND facctbookid=? AND facctingbookid=? ";
        // Both book ids are 0 here, which matches the 0 filters used by getExitOrgSet and
        // getAllConfigOrgQFilter when rows are read back.
        AppParam appParam = buildDefaultAppParam();
        List<Object[]> updateSqlParamList = new ArrayList<>(10);

        List<Object[]> insertSqlParamList = new ArrayList<>(10);

        // 插入时要判断真实数据中是否存在
        appParam.setOrgIds(new ArrayList<>(insertOrgIdSet));
        // An org new to the grid may still have a row in the table, for example one whose config
        // columns were nulled by an earlier removal. Only orgs with no row get an insert; all new
        // orgs still get an update array below.
        Set<Long> exitOrgSet = getExitOrgSet(appParam);
        Set<Long> toInsertOrgIdSet = insertOrgIdSet.stream()
                .filter(orgId -> !exitOrgSet.contains(orgId))
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(toInsertOrgIdSet)) {
            for (Long orgId : toInsertOrgIdSet) {
                SqlParameter[] sqlParams = new SqlParameter[8];
                // A fresh Uuid16 becomes the row id. Both config columns are inserted as null and
                // filled by the update batch, which runs after the inserts in the same
                // transaction.
                sqlParams[0] = new SqlParameter("fid", Types.VARCHAR, Uuid16.create().toString());
                sqlParams[1] = new SqlParameter("forgid", Types.BIGINT, orgId);
                sqlParams[2] = new SqlParameter("fviewtypeid", Types.VARCHAR, appParam.getViewType());
                sqlParams[3] = new SqlParameter("facctbookid", Types.BIGINT, appParam.getActBookId());
                sqlParams[4] = new SqlParameter("facctingbookid", Types.BIGINT, appParam.getAcctingBookId());
                sqlParams[5] = new SqlParameter("fparamid", Types.VARCHAR, appParam.getParamId());
                sqlParams[6] = new SqlParameter("flockfields", Types.VARCHAR, null);
                sqlParams[7] = new SqlParameter("fparamconfig", Types.VARCHAR, null);
                insertSqlParamList.add(sqlParams);
            }
        }
        // 需要将 config 中设置置空 -- flockfields,fparamconfig
        if (!CollectionUtils.isEmpty(deleteOrgIdSet)) {
            // A removed org keeps its row; both config columns are set to null.
            // getAllConfigOrgQFilter needs at least one of them to be non-null, so the org no
            // longer appears when the app is loaded again.
            for (Long deleteOrgId : deleteOrgIdSet) {
                SqlParameter[] sqlParams = new SqlParameter[7];
                sqlParams[0] = new SqlParameter("flockfields", Types.VARCHAR, null);
                sqlParams[1] = new SqlParameter("fparamconfig", Types.VARCHAR, null);
                // where
                sqlParams[2] = new SqlParameter("fparamid", Types.VARCHAR, appParam.getParamId());
                sqlParams[3] = new SqlParameter("fviewtypeid", Types.VARCHAR, appParam.getViewType());
                sqlParams[4] = new SqlParameter("forgid", Types.BIGINT, deleteOrgId);
                sqlParams[5] = new SqlParameter("facctbookid", Types.BIGINT, appParam.getActBookId());
                sqlParams[6] = new SqlParameter("facctingbookid", Types.BIGINT, appParam.getAcctingBookId());
                updateSqlParamList.add(sqlParams);
            }
        }
        // 修改和新增组织数据传入的参数
        genUpdateSqlParamList(orgEntry, insertOrgIdSet, appParam, updateSqlParamList);
        genUpdateSqlParamList(orgEntry, updateOrgIdSet, appParam, updateSqlParamList);

        // The insert batch runs before the update batch, which the new rows rely on. On any
        // failure the error is logged, the transaction is marked for rollback and the exception is
        // rethrown, so neither batch is kept and no success message is shown.
        try (TXHandle tx = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(insertSqlParamList)) {
                    DB.executeBatch(DBRoute.basedata, insertSql, insertSqlParamList);
                }
                if (!CollectionUtils.isEmpty(updateSqlParamList)) {
                    DB.executeBatch(DBRoute.basedata, updateSql, updateSqlParamList);
                }
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                throw e;
            }
        }
        // 更新缓存
        cachePreOrgIdSet(orgEntry);
        String successMsg = ResManager.loadKDString("保存成功。", "ParameterDimenSetPlugin_0",
                BOS_PARAMETER);
        this.getView().showSuccessNotification(successMsg);
        // 记录操作日志
        ParamOpLogUtils.addLog(this.getView(), "save",
                new MultiLangEnumBridge("保存", "AbstractParamConsolePlugin_0", BOS_PARAMETER)
                        .getDescription(), successMsg);
        // 刷新
        int orgFocusRow = getOrgFocusRow();
        TreeNode root = getRootNodeFromCache();
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        TreeNode appNode = root.getTreeNode(focusNodeId);
        // FOCUS_NODE_ID is removed so checkRepeatedClickTreeNode does not ignore a click on the
        // node that is already focused; without this the grids would not reload from the database.
        getPageCache().remove(FOCUS_NODE_ID);
        // 触发更新
        clickNode(appNode);
        // 选择焦点索引
        selectOrgListRow(orgFocusRow);
    }

    /**
     * Adds one update array per org in the set, with the lock map and selection config serialized
     * to JSON for the two config columns and the same WHERE values as the other updates.
     */
    private void genUpdateSqlParamList(final DynamicObjectCollection orgEntry,
                                       Set<Long> updateOrgIdSet,
                                       AppParam appParam,
                                       final List<Object[]> updateSqlParamList) {
        Map<Long, GroupControlConfig> updateConfigMap = getConfigMap(orgEntry, updateOrgIdSet);
        if (!CollectionUtils.isEmpty(updateOrgIdSet)) {
            for (Long orgId : updateOrgIdSet) {
                GroupControlConfig config = updateConfigMap.get(orgId);
                SqlParameter[] sqlParams = new SqlParameter[7];
                sqlParams[0] = new SqlParameter("flockfields", Types.VARCHAR, SerializationUtils.toJsonString(config.getLockFieldMap()));
                sqlParams[1] = new SqlParameter("fparamconfig", Types.VARCHAR, SerializationUtils.toJsonString(config.getSelectParamConfig()));
                // where
                sqlParams[2] = new SqlParameter("fparamid", Types.VARCHAR, appParam.getParamId());
                sqlParams[3] = new SqlParameter("fviewtypeid", Types.VARCHAR, appParam.getViewType());
                sqlParams[4] = new SqlParameter("forgid", Types.BIGINT, orgId);
                sqlParams[5] = new SqlParameter("facctbookid", Types.BIGINT, appParam.getActBookId());
                sqlParams[6] = new SqlParameter("facctingbookid", Types.BIGINT, appParam.getAcctingBookId());
                updateSqlParamList.add(sqlParams);
            }
        }
    }

    /**
     * Builds a GroupControlConfig for each org in the filter set from its parameter rows. index
     * counts every grid row, including skipped ones, from 1, and it becomes the saved order that
     * loadConfigFromDb sorts by. Example: orgs 10, 20, 30 with filter {20, 30} get orders 2 and 3.
     */
    private Map<Long, GroupControlConfig> getConfigMap(DynamicObjectCollection orgEntry, Set<Long> filterOrgIdSet) {
        Map<Long, GroupControlConfig> configMap = new HashMap<>(16);
        int index = 0;
        for (DynamicObject dynamicObject : orgEntry) {
            index++;
            long orgId = dynamicObject.getLong("org_id");
            if (!filterOrgIdSet.contains(orgId)) {
                continue;
            }
            GroupControlConfig config = new GroupControlConfig();
            SelectParamConfig selectParamConfig = new SelectParamConfig();
            config.setSelectParamConfig(selectParamConfig);
            selectParamConfig.setOrder(index);
            configMap.put(orgId, config);
            DynamicObjectCollection paramEntry = dynamicObject.getDynamicObjectCollection("param_entry");
            if (CollectionUtils.isEmpty(paramEntry)) {
                continue;
            }
            for (DynamicObject param : paramEntry) {
                String fieldId = param.getString("fieldid");
                String fieldKey = param.getString("fieldkey");
                boolean syncParam = param.getBoolean("synparam");
                boolean lock = param.getBoolean("lock_sub");
                boolean lockByParentOrDesign = param.getBoolean("lock_modify");
                // Sync flags are keyed by fieldKey, while the selected-parameter list holds
                // control ids (fieldid); loading relies on both keys.
                selectParamConfig.getSyncParams().put(fieldKey, syncParam);
                // 父组织或设计器锁定的参数不记录锁定项
                if (!lockByParentOrDesign) {
                    config.getLockFieldMap().put(fieldKey, lock);
                }
                selectParamConfig.getSelectedParams().add(fieldId);
            }
        }
        return configMap;
    }

    /**
     * Opens the multi-select org list, leaving out orgs already in the grid and keeping only
     * enabled orgs. The focused app's view type goes along as orgFuncId, with "15" used when the
     * app has no entry in the view-type map. The choice returns through closedCallBack with action
     * id choose_org.
     */
    private void showOrgF7Form() {
        // 已选择组织id
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orglist");
        List<Long> orgIds = new ArrayList<>(orgEntity.size());
        for (DynamicObject dynamicObject : orgEntity) {
            DynamicObject org = dynamicObject.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Object pkValue = org.getPkValue();
            orgIds.add((Long) pkValue);
        }
        ListShowParameter showParam = ShowFormHelper.createShowListForm("bos_org", true);
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        showParam.setCloseCallBack(new CloseCallBack(this, "choose_org"));
        showParam.setHasRight(true);
        if (!CollectionUtils.isEmpty(orgIds)) {
            qFilters.add(new QFilter("id", "not in", orgIds));
        }
        qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        showParam.setListFilterParameter(new ListFilterParameter(qFilters, null));
        String focusNodeId = getTreeFocusNodeId();
        Map<String, String> appViewTypeMapFromCache = getAppViewTypeMapFromCache();
        // 附加参数
        String viewType = appViewTypeMapFromCache.getOrDefault(focusNodeId, "15");
        showParam.setCustomParam("orgFuncId", viewType);
        getView().showForm(showParam);
    }

    /**
     * Callers use the focused tree node's id as the app id for lookups in the view-type map and
     * the parameter reader.
     */
    private String getTreeFocusNodeId() {
        TreeView tree = this.getControl(APP_TREE);
        return tree.getTreeState().getFocusNodeId();
    }

    /**
     * Reloads both grids for the clicked node. A node whose data is not "app" clears both grids
     * and disables the org, parameter and save buttons. An app node has its saved configuration
     * loaded, row 0 selected and the buttons enabled, and its org ids cached as the baseline for
     * save. Clicking the node that is already focused does nothing.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // 重复点击节点忽略
        if (checkRepeatedClickTreeNode(nodeId)) {
            return;
        }
        TreeNode root = getRootNodeFromCache();
        TreeNode node = root.getTreeNode(nodeId);
        Object nodeType = node.getData();
        // 非应用节点
        if (!"app".equals(nodeType)) {
            getModel().deleteEntryData("orglist");
            getModel().deleteEntryData("param_entry");
            getModel().updateCache();
            getView().setEnable(Boolean.FALSE,
                    new String[]{"choose_org", "delete_org",
                            "btn_select_param", BT_SAVE});
            return;
        }

        // 清空已有数据
        if (!CollectionUtils.isEmpty(getModel().getEntryEntity("orglist"))) {
            getModel().deleteEntryData("orglist");
        }
        if (!CollectionUtils.isEmpty(getModel().getEntryEntity("param_entry"))) {
            getModel().deleteEntryData("param_entry");
        }
        // The cache is refreshed once after clearing and again after loadConfigFromDb adds rows,
        // so the model cache never mixes the old app's rows with the new one's.
        getModel().updateCache();
        this.loadConfigFromDb();
        getModel().updateCache();
        getView().updateView("orglist");
        getView().updateView("param_entry");
        selectOrgListRow(0);
        getView().setEnable(Boolean.TRUE,
                new String[]{"choose_org", "delete_org",
                        "btn_select_param",
                        BT_SAVE});
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
        // 缓存组织对象
        cachePreOrgIdSet(entryEntity);
        // An app with no configured orgs has nothing to select parameters for, so the parameter
        // button stays off.
        if (entryEntity.isEmpty()) {
            getView().setEnable(Boolean.FALSE, new String[]{"btn_select_param"});
        }
    }

    /**
     * Returns true when nodeId equals the stored focus id. Otherwise it stores nodeId as the new
     * focus and returns false. A missing entry is treated as "", so the first click on any node
     * passes.
     */
    private boolean checkRepeatedClickTreeNode(String nodeId) {
        IPageCache pageCache = getPageCache();
        String preNodeId = pageCache.get(FOCUS_NODE_ID);
        if (StringUtils.isBlank(preNodeId)) {
            preNodeId = "";
        }
        // 重复点击树节点直接忽略
        if (nodeId.equals(preNodeId)) {
            return true;
        }
        pageCache.put(FOCUS_NODE_ID, nodeId);
        return false;
    }

    /**
     * Fills orglist and each org's param_entry from the database for the focused app. It reads the
     * orgs that have saved config, adds their superior orgs so parent locks and values can be
     * consulted, sorts the orgs by their saved order, and builds parameter rows whose value, sync
     * flag and lock state come from the org and its parents.
     */
    private void loadConfigFromDb() {
        // 1. 获取当前应用对应的已经配置的组织id
        AppParam appParam = buildDefaultAppParam();
        List<Long> allConfigOrg = getAllConfigOrg(appParam);
        if (allConfigOrg.isEmpty()) {
            return;
        }
        // 2. 获取对应组织的所有上级组织
        Map<Long, List<Long>> allSuperiorOrgIdsMap = getSuperiorOrgMapFromCache(appParam.getViewType(), allConfigOrg);
        // The query set holds every configured org plus all of their superiors, so parent
        // configurations and values are read in the same call.
        Set<Long> orgIdSet = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgIdsMap.entrySet()) {
            orgIdSet.add(entry.getKey());
            orgIdSet.addAll(entry.getValue());
        }
        // 3. 获取 orgParamConfig -- organization,fparamconfig,flockfields
        List<Long> searchOrgIds = new ArrayList<>(orgIdSet);
        appParam.setOrgIds(searchOrgIds);
        // organization,fparamconfig,flockfields
        DynamicObjectCollection paramDynamicObjects = GroupControlUtil.getParamDynamicObjects(appParam);
        // fparamconfig,flockfields
        Map<Long, GroupControlConfig> paramGroupControlConfig = GroupControlUtil.getParamGroupControlConfig(appParam, paramDynamicObjects);
        // 排序 -- 根据选择顺序
        allConfigOrg = new ArrayList<>(allSuperiorOrgIdsMap.keySet());
        // Orders the org rows by the order getConfigMap saved. Example: saved orders 3, 1, 2 put
        // the second configured org at the top.
        allConfigOrg.sort(Comparator.comparingInt(o -> paramGroupControlConfig.get(o).getSelectParamConfig().getOrder()));
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("org");
        for (Long orgPkId : allConfigOrg) {
            tableValueSetter.addRow(new Object[]{orgPkId});
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("orglist", tableValueSetter);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
        EntryProp entryProp = (EntryProp) getModel().getProperty("param_entry");
        // Row type used to construct the parameter rows for each org's nested param_entry.
        DynamicObjectType collectionItemPropertyType = entryProp._collectionItemPropertyType;

        Map<String, SelectParam> metaDataParamFromCache = getMetaDataParamFromCache(appParam.getFormId());
        // 参数标识 -> 控件id
        Map<String, String> fieldKeyToIdMap = new HashMap<>(metaDataParamFromCache.size());
        // The lock map stores fieldKeys, but rows are built from control ids, so this reverse map
        // turns a locked fieldKey into its control id.
        metaDataParamFromCache.values().forEach(selectParam -> fieldKeyToIdMap.put(selectParam.getFieldKey(), selectParam.getId()));

        // 组织id - 参数标识 - 参数值
        Map<Long, Map<String, Object>> orgParamValueMap = GroupControlUtil.getOrgParamValueMap(appParam, paramDynamicObjects);

        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObjectCollection paramEntry = dynamicObject.getDynamicObjectCollection("param_entry");
            long orgId = dynamicObject.getLong("org_id");
            List<Long> parentIds = allSuperiorOrgIdsMap.getOrDefault(orgId, new ArrayList<>(0));
            // 当前组织的参数值
            Map<String, Object> valueMap = orgParamValueMap.getOrDefault(orgId, new HashMap<>(0));
            // orgId -fieldkey -- 锁定
            GroupControlConfig groupControlConfig = paramGroupControlConfig.get(orgId);
            // 获取父组织对应的配置信息
            Map<Long, Set<String>> parentLockMap = GroupControlUtil.getParentLockMap(paramGroupControlConfig, parentIds);
            // 合并所有的上级组织的锁定项 简化下面的判断
            Set<String> parentLockSet = GroupControlUtil.getParentLockSet(parentLockMap);
            // parentIds is reversed in place after the lock map and lock set are built, so
            // getShowValue below receives the parents in the opposite order to what
            // getAllSuperiorOrgs returned.
            Collections.reverse(parentIds);
            SelectParamConfig selectParamConfig = groupControlConfig.getSelectParamConfig();
            List<String> selectedParams = selectParamConfig.getSelectedParams();
            // 没有已选参数时根据锁定项显示
            if (CollectionUtils.isEmpty(selectedParams)
                    && !CollectionUtils.isEmpty(groupControlConfig.getLockFieldMap())) {
                Map<String, Boolean> lockFieldMap = groupControlConfig.getLockFieldMap();
                for (Map.Entry<String, Boolean> entry : lockFieldMap.entrySet()) {
                    String fieldKey = entry.getKey();
                    String id = fieldKeyToIdMap.get(fieldKey);
                    if (StringUtils.isBlank(id)) {
                        continue;
                    }
                    selectedParams.add(id);
                }
                // 如果没有父组织 -- 添加所有设计器的集团参数
                boolean isRootOrg = parentIds.isEmpty();
                if (isRootOrg) {
                    Set<String> idSet = new HashSet<>(selectedParams);
                    for (Map.Entry<String, SelectParam> entry : metaDataParamFromCache.entrySet()) {
                        String id = entry.getKey();
                        if (idSet.contains(id)) {
                            continue;
                        }
                        SelectParam selectParam = entry.getValue();
                        if (selectParam.isDesignGcControl()) {
                            selectedParams.add(selectParam.getId());
                        }
                    }
                }
                // 对集合进行排序
                selectedParams.sort(Comparator.comparingInt(p -> metaDataParamFromCache.get(p).getIndex()));
            }
            // Builds one row per selected parameter, skipping ids missing from the current form
            // metadata. gcCount counts the parameters checkIsControl reports as controlled,
            // whether by this org's lock or a parent's.
            int gcCount = 0;
            for (String selectedParamId : selectedParams) {
                DynamicObject paramRow = new DynamicObject(collectionItemPropertyType);
                SelectParam metaDataParam = metaDataParamFromCache.get(selectedParamId);
                if (metaDataParam == null) {
                    continue;
                }
                SelectParam selectParam = metaDataParam.copy();
                selectParam.setValue(GroupControlUtil.getShowValue(selectParam.getFieldKey(), valueMap, orgParamValueMap, parentIds, parentLockMap));
                // 是否同步参数
                selectParam.setSyncParams(selectParamConfig.getSyncParams().getOrDefault(selectParam.getFieldKey(), Boolean.FALSE));
                // 当前组织管控
                selectParam.setOrgGcControl(groupControlConfig.getLockFieldMap().getOrDefault(selectParam.getFieldKey(), Boolean.FALSE));
                // 父级组织管控
                selectParam.setParentOrgGcControl(parentLockSet.contains(selectParam.getFieldKey()));
                boolean isControl = selectParam.checkIsControl();
                if (isControl) {
                    gcCount++;
                }
                fillParamEntryRow(paramRow, selectParam);
                paramEntry.add(paramRow);
            }
            // Stored as a string, the same form addOrgRows uses for new orgs.
            dynamicObject.set("gc_count", String.valueOf(gcCount));
        }
    }

    /**
     * Uses the same column keys as the TableValueSetter in fillParamRows, so loaded rows and rows
     * added from the selector read the same way.
     */
    private void fillParamEntryRow(DynamicObject paramRow, SelectParam selectParam) {
        paramRow.set("param_name", selectParam.getName());
        paramRow.set("param_value", selectParam.getValue());
        paramRow.set("synparam", selectParam.isSyncParams());
        paramRow.set("fieldkey", selectParam.getFieldKey());
        paramRow.set("lock_sub", selectParam.checkIsControl());
        paramRow.set("fieldid", selectParam.getId());
        paramRow.set("lock_modify", selectParam.getLockModify());
    }

    /**
     * Stores the org_id of every orglist row as a JSON list. save reads it back as the set of orgs
     * that existed before the user's edits.
     */
    private void cachePreOrgIdSet(DynamicObjectCollection entryEntity) {
        List<Long> orgIdSet = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            orgIdSet.add(dynamicObject.getLong("org_id"));
        }
        getPageCache().put(CACHE_ORG_IDS, SerializationUtils.toJsonString(orgIdSet));
    }

    private Set<Long> getPreOrgIdSetFromCache() {
        String json = getPageCache().get(CACHE_ORG_IDS);
        // With no cached list, every org in the grid is treated as an insert at save.
        if (StringUtils.isBlank(json)) {
            return new HashSet<>(0);
        }
        List<Long> idList = SerializationUtils.fromJsonStringToList(json, Long.class);
        return new HashSet<>(idList);
    }


    /**
     * Opens the parameter selector as a modal for the focused org. It passes the form's parameter
     * metadata, an AppParam whose org list is the focused org followed by its superiors, the
     * current fieldids joined by commas, and the app id. The reply returns through closedCallBack
     * with action id btn_select_param and is applied by fillParamRows.
     */
    private void showSelectParamForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_param_gc_paramselect");
        String appId = getTreeFocusNodeId();
        ParamPublishObject parameterObject = readerService.getParameterObject(null, appId);
        String formId = parameterObject.getFormId();
        Map<String, SelectParam> metaDataParam = getMetaDataParamFromCache(formId);
        AppParam appParam = buildNowFocusAppParam();
        // 获取对应组织的所有上级组织
        List<Long> orgIds = appParam.getOrgIds();
        // orgIds holds only the focused org at this point, so index 0 is that org. Its superiors
        // are appended to the same list held by appParam before appParam is serialized, so the
        // JSON carries them.
        List<Long> parentOrgIds = getSuperiorOrgMapFromCache(appParam.getViewType(), orgIds).getOrDefault(orgIds.get(0), new ArrayList<>(0));
        // 将当前选择的参数传递到弹窗
        orgIds.addAll(parentOrgIds);
        parameter.setCustomParam("paramFormId", formId);
        parameter.setCustomParam("appParam", SerializationUtils.toJsonString(appParam));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("param_entry");
        List<String> selectedFieldList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            selectedFieldList.add(dynamicObject.getString("fieldid"));
        }
        parameter.setCustomParam("selectedFields", String.join(",", selectedFieldList));
        parameter.setCustomParam("appId", appId);
        parameter.setCustomParam("metaDataParam", SerializationUtils.toJsonString(metaDataParam));
        parameter.setCloseCallBack(new CloseCallBack(this, "btn_select_param"));
        getView().showForm(parameter);
    }

    /**
     * 选择组织行
     *
     * @param rowIndex 需要选中的行
     */
    private void selectOrgListRow(int rowIndex) {
        EntryGrid eg = this.getControl("orglist");
        int entryCount = getModel().getEntryRowCount("orglist");
        // Indexes at or beyond the row count are ignored. Example: with 2 rows, index 2 gives 3 >
        // 2 and nothing is selected.
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }
        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        eg.entryRowClick(rowIndex);
    }

    /**
     * Picks the node to load when the form opens. With no clouds, the buttons are disabled.
     * Without an appId custom parameter, the first app under the first cloud is chosen. Otherwise
     * the given id is looked up in the tree, and it may name a cloud or an app.
     */
    private void focusAppNode() {
        TreeNode root = getRootNodeFromCache();

        List<TreeNode> cloudNodes = root.getChildren();
        // 没有可用的应用
        if (CollectionUtils.isEmpty(cloudNodes)) {
            clickNode(null);
            return;
        }
        Object appId = getView().getFormShowParameter().getCustomParam("appId");
        // 选择第一个云下面的第一个应用
        if (ObjectUtils.isEmpty(appId)) {
            // When the first cloud has no apps this is null, and clickNode only disables the
            // buttons.
            TreeNode firstNode = getFirstNode(cloudNodes);
            clickNode(firstNode);
            return;
        }
        // 选择了云或者app的id进行点击
        String nodeId = String.valueOf(appId);
        TreeNode appNode = root.getTreeNode(nodeId);
        clickNode(appNode);
    }

    private TreeNode getFirstNode(List<TreeNode> cloudNodes) {
        TreeNode cloudNode = cloudNodes.get(0);
        List<TreeNode> appNodes = cloudNode.getChildren();
        if (CollectionUtils.isEmpty(appNodes)) {
            return null;
        }
        return appNodes.get(0);
    }

    /**
     * Clicks a node from code: it focuses the node, expands every ancestor on its path, then calls
     * treeNodeClick directly. The repeated-click check still applies, which is why save clears
     * FOCUS_NODE_ID first. A null node only disables the org, parameter and save buttons.
     */
    private void clickNode(TreeNode node) {
        if (node == null) {
            getView().setEnable(Boolean.FALSE,
                    new String[]{"choose_org", "delete_org",
                            "btn_select_param",
                            BT_SAVE});
            return;
        }
        TreeView treeView = getView().getControl(APP_TREE);
        TreeNode root = getRootNodeFromCache();
        treeView.focusNode(node);
        List<TreeNode> childPathNodes = root.getChildPathNodes(node.getId());
        for (TreeNode pathNode : childPathNodes) {
            treeView.expand(pathNode.getParentid());
        }
        treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
    }

    /**
     * Returns each org's superior org ids for one view type, querying only orgs not yet cached.
     * The page cache key is per view type, for example viewType "A" gives "CACHE_ORG_PARENT_A_".
     * Its value is a map from org id string to a JSON list of ids. An org the service returns
     * nothing for is neither cached nor present in the result.
     */
    private Map<Long, List<Long>> getSuperiorOrgMapFromCache(String viewType, List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        IPageCache pageCache = getPageCache();
        String cacheKey = getCacheKey(CACHE_ORG_PARENT, viewType);
        String json = pageCache.get(cacheKey);
        Map<String, String> superiorOrgMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(json)) {
            superiorOrgMap = SerializationUtils.fromJsonString(json, Map.class);

        }
        Map<Long, List<Long>> res = new HashMap<>(orgIds.size());
        Set<Long> orgIdSetNotCache = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            String id = String.valueOf(orgId);
            if (superiorOrgMap.containsKey(id)) {
                res.put(orgId, SerializationUtils.fromJsonStringToList(superiorOrgMap.get(id), Long.class));
                continue;
            }
            orgIdSetNotCache.add(orgId);
        }
        if (orgIdSetNotCache.isEmpty()) {
            return res;
        }
        // 查询未缓存组织的上级组织并更新缓存
        Map<Long, List<Long>> notCacheSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewType, new ArrayList<>(orgIdSetNotCache));
        for (Map.Entry<Long, List<Long>> entry : notCacheSuperiorOrgs.entrySet()) {
            superiorOrgMap.put(entry.getKey().toString(), SerializationUtils.toJsonString(entry.getValue()));
        }
        // The merged map is written back, so later calls with the same view type read these orgs
        // from the cache.
        pageCache.put(cacheKey, SerializationUtils.toJsonString(superiorOrgMap));
        res.putAll(notCacheSuperiorOrgs);
        return res;
    }

    /**
     * 获取应用树根节点
     */
    private TreeNode getRootNodeFromCache() {
        // Builds the app tree once per page and caches it as JSON. Later calls deserialize it and
        // do not add nodes to the control again.
        String treeNodesJson = getPageCache().get(CACHE_TREE_NODES);
        if (StringUtils.isNotBlank(treeNodesJson)) {
            return SerializationUtils.fromJsonString(treeNodesJson, TreeNode.class);
        }
        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        // Only apps present in the view-type map (enabled in the parameter console and deployed)
        // are kept. A cloud with no apps left is removed unless the cloud itself is enabled in the
        // console.
        filterCloudAndAppNodes(root);
        List<String> clouds = getEnableCloudOrAppIdList(true);
        Map<String, String> appViewTypeMap = getAppViewTypeMapFromCache();
        Set<String> appIds = appViewTypeMap.keySet();
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return root;
        }
        for (Iterator<TreeNode> iterator = children.iterator(); iterator.hasNext(); ) {
            TreeNode cloud = iterator.next();
            // 是对应的app节点保留，否则移除
            cloud.getChildren().removeIf(app -> !appIds.contains(app.getId()));
            // 如果 cloud 节点下没有子节点-或者没有手动开启，直接清除
            if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                iterator.remove();
            }
        }
        TreeView treeView = getView().getControl(APP_TREE);
        // The filtered tree is added to the control only on this first build.
        treeView.addNode(root);
        // 更新缓存
        getPageCache().put(CACHE_TREE_NODES, SerializationUtils.toJsonString(root));
        return root;
    }

    /**
     * Applies TreeNodeFilter to the cloud list and then to the app list of each cloud, replacing
     * the children in place.
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        List<TreeNode> cloudNodes = root.getChildren();
        final TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        // 过滤云和应用节点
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
     * 获取应用 对应的功能类型
     */
    private Map<String, String> getAppViewTypeMapFromCache() {
        // Maps each enabled, deployed app id to the view type stored in its orgfunc field, using
        // "15" when that field is blank. The map is built once and cached as JSON. Apps with no
        // entry here are left out of the tree.
        String viewTypeMapJson = getPageCache().get(CACHE_VIEW_TYPE);
        if (StringUtils.isNotBlank(viewTypeMapJson)) {
            Map<String, String> appViewTypeMap = SerializationUtils.fromJsonString(viewTypeMapJson, Map.class);
            return appViewTypeMap;
        }
        List<String> apps = getEnableCloudOrAppIdList(false);
        Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                new QFilter[]{new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2"))});
        Map<String, String> appViewTypeMap = new HashMap<>(bizApps.size());
        for (Map.Entry<Object, DynamicObject> entry : bizApps.entrySet()) {
            String appId = String.valueOf(entry.getKey());
            DynamicObject appObj = entry.getValue();
            String viewType = appObj.getString("orgfunc");
            if (StringUtils.isBlank(viewType)) {
                viewType = "15";
            }
            appViewTypeMap.put(appId, viewType);
        }
        getPageCache().put(CACHE_VIEW_TYPE, SerializationUtils.toJsonString(appViewTypeMap));
        return appViewTypeMap;
    }

    /**
     * 查询打开集团管控的云 或者 应用信息
     *
     * @param isCloud true - 云 false - 应用
     * @return -- id列表
     */
    private List<String> getEnableCloudOrAppIdList(boolean isCloud) {
        // Returns the distinct cloud or app ids of enabled rows in t_bas_sysparaconsole. The
        // column name is one of two fixed literals, and values are read by column index 0. No rows
        // gives an empty list.
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }
        final String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (CollectionUtils.isEmpty(systems)) {
            return new ArrayList<>(0);
        }
        List<String> ids = systems.stream().map(dynamicObject -> dynamicObject.getString(0)).collect(Collectors.toList());
        return ids;
    }

    /**
     * Adds the focused org as the only org id. The list is a mutable ArrayList because
     * showSelectParamForm appends superiors to it.
     */
    private AppParam buildNowFocusAppParam() {
        AppParam appParam = buildDefaultAppParam();
        long orgId = getFoCusOrgId();
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        appParam.setOrgIds(orgIds);
        return appParam;
    }

    /**
     * Builds the AppParam shared by load, save and the selector: the focused node as app id, its
     * view type, form id and parameter id, both book ids 0, and an empty org list.
     */
    private AppParam buildDefaultAppParam() {
        String appId = getTreeFocusNodeId();
        Map<String, String> viewTypeMap = getAppViewTypeMapFromCache();
        ParamPublishObject parameterObject = readerService.getParameterObject(null, appId);
        String formId = parameterObject.getFormId();
        String viewTypeId = viewTypeMap.get(appId);
        // 默认的应用参数
        AppParam appParam = new AppParam(null, null, viewTypeId,
                new ArrayList<>(0),
                0L, 0L);
        appParam.setFormId(formId);
        appParam.setParamId(parameterObject.getId());
        return appParam;
    }

    /**
     * Reads org_id from the focused orglist row, or from row 0 when no row has focus.
     */
    private long getFoCusOrgId() {
        int orgFocusRow = getOrgFocusRow();
        DynamicObject entityRow = getModel().getEntryEntity("orglist").get(orgFocusRow);
        return entityRow.getLong("org_id");
    }

    /**
     * 查询已经配置的组织id
     */
    private static List<Long> getAllConfigOrg(AppParam appParam) {
        // Returns the org ids of rows for this parameter, view type and zero books that still hold
        // lock fields or parameter config.
        QFilter[] qFilters = getAllConfigOrgQFilter(appParam);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_svc_sysparameter", "forgid", qFilters);
        List<Long> orgIds = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgIds.add(dynamicObject.getLong("forgid"));
        }
        return orgIds;
    }

    /**
     * Same filters as getAllConfigOrgQFilter but without the config check, so rows whose config
     * was nulled still count as existing. Used to avoid inserting a second row for such an org.
     */
    private static Set<Long> getExitOrgSet(AppParam appParam) {
        QFilter[] qFilters = new QFilter[5];
        qFilters[0] = new QFilter("FPARAMID", "=", appParam.getParamId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        qFilters[4] = new QFilter("forgid", "in", appParam.getOrgIds());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_svc_sysparameter", "forgid", qFilters);
        Set<Long> orgIds = new HashSet<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgIds.add(dynamicObject.getLong("forgid"));
        }
        return orgIds;
    }

    /**
     * 获取已经配置的集团管控参数
     */
    private static QFilter[] getAllConfigOrgQFilter(AppParam appParam) {
        QFilter[] qFilters = new QFilter[5];
        qFilters[0] = new QFilter("FPARAMID", "=", appParam.getParamId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", 0);
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", 0);
        // At least one of the two config columns must be non-null; rows nulled when an org was
        // removed from the list therefore do not match.
        qFilters[4] = new QFilter("fparamconfig", "is not null", null).or(new QFilter("flockfields", "is not null", null));
        return qFilters;
    }

    /**
     * Joins the keys with a trailing underscore after each one. Example: ("a", "b") gives "a_b_".
     */
    private String getCacheKey(String... keys) {
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key).append("_");
        }
        return builder.toString();
    }

    /**
     * 获取当前表单配置的参数
     */
    private Map<String, SelectParam> getMetaDataParamFromCache(String entityId) {
        final String cacheKey = getCacheKey(entityId, "getMetaDataParam");
        final String metaDataParamJson = getPageCache().get(cacheKey);
        // 优先使用缓存数据
        if (StringUtils.isNotBlank(metaDataParamJson)) {
            Map<String, Map<String, Object>> metaDataParam = SerializationUtils.fromJsonString(metaDataParamJson, Map.class);
            Map<String, SelectParam> res = new HashMap<>(metaDataParam.size());
            for (Map.Entry<String, Map<String, Object>> entry : metaDataParam.entrySet()) {
                res.put(entry.getKey(), new SelectParam(entry.getValue()));
            }
            return res;
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);
        // 生成索引便于查询
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        Map<String, SelectParam> cacheParam = new HashMap<>(16);
        int index = 0;
        for (ControlAp<?> ap : controlAps) {
            String fieldKey = ap.getKey();
            Field<?> field = entityMetadata.getFieldByKey(fieldKey);
            // 排除单选字段和基础资料属性字段
            if (field instanceof RadioField || field instanceof BasedataPropField) {
                continue;
            }
            if (ap instanceof ContainerAp) {
                ContainerAp<?> cp = (ContainerAp<?>) ap;
                if (cp.getItems().isEmpty()) {
                    continue;
                }
            }
            String id = ap.getId();
            String name = ap.getName().getLocaleValue();

            if (ap instanceof FormAp) {
                continue;
            }
            if (!(ap instanceof FieldAp)) {
                continue;
            }
            // A control counts as hidden when it is invisible, hidden, or has a blank visible
            // setting.
            boolean hidden = ap.isInvisible() || ap.isHidden() || StringUtils.isBlank(ap.getVisible());
            if (hidden) {
                continue;
            }
            SelectParam selectParam = new SelectParam();
            selectParam.setId(id);
            selectParam.setName(name);
            selectParam.setFieldKey(fieldKey);
            // index counts only the parameters kept, so it gives each one's position on the form;
            // loadConfigFromDb sorts derived selections by it.
            selectParam.setIndex(index);
            index++;
            // 获取集团管控类型
            if (field.isGroupControl()) {
                selectParam.setDesignGcControl(true);
            }
            cacheParam.put(selectParam.getId(), selectParam);
        }
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(cacheParam));
        return cacheParam;
    }

    /**
     * Repeated Enter with the same text steps through the cached matches; new text starts a new
     * search. Example with 3 matches: the first Enter selects match 0, the next two select 1 and
     * 2, the fourth finds index 3 equal to the size, shows the finished tip and resets to -1, and
     * the fifth selects match 0 again.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 获取搜索参数
        String searchText = searchEnterEvent.getText();
        if (StringUtils.isBlank(searchText)) {
            return;
        }
        String searchResultJson = getPageCache().get(CACHE_SEARCH_RESULT);
        // 没有结果说明是第一次进行搜索
        if (StringUtils.isBlank(searchResultJson)) {
            searchNodeByText(searchText);
            return;
        }
        SearchResult searchResult = SerializationUtils.fromJsonString(searchResultJson, SearchResult.class);
        // 搜索条件不一致 -- 新的搜索重新开始
        if (!searchText.equals(searchResult.searchText)) {
            searchNodeByText(searchText);
            return;
        }
        // 缓存中没有结果
        if (searchResult.result.isEmpty()) {
            // The same text matched nothing before, so the tip is shown again without searching
            // the tree again.
            getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
            getView().showTipNotification(ResManager.loadKDString("未搜索到数据。", "ParamGroupControlPluginNew_0", BOS_PARAMETER));
            return;
        }
        // 有缓存且结果已经迭代到最后一个提示已完成搜索并重置
        searchResult.index++;
        if (searchResult.result.size() == searchResult.index) {
            searchResult.index = -1;
            getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
            getView().showTipNotification(ResManager.loadKDString("已完成搜索。", "ParamGroupControlPluginNew_1", BOS_PARAMETER));
            return;
        }
        // 选中对应节点
        getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
        TreeNode treeNode = searchResult.result.get(searchResult.index);
        clickNode(treeNode);
    }

    /**
     * Collects tree nodes matching the text, drops the root when it is the first match, and stores
     * the result with its cursor. With matches, the first is clicked and the cursor is stored as
     * 0; with none, only the tip is shown and the cursor stays -1.
     */
    private void searchNodeByText(String searchText) {
        TreeNode root = getRootNodeFromCache();
        List<TreeNode> searchNodes = new ArrayList<>(10);
        root.getTreeNodeListByText(searchNodes, searchText, 5);
        // 存在搜索结果，判断搜索结果是否存在根节点 -- 跳过根节点
        if (!searchNodes.isEmpty() && searchNodes.get(0) == root) {
            searchNodes.remove(0);
        }
        SearchResult searchResult = new SearchResult();
        searchResult.result = searchNodes;
        // 迭代索引
        searchResult.index = -1;
        searchResult.searchText = searchText;
        // 没有搜索结果
        if (searchResult.result.isEmpty()) {
            getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
            getView().showTipNotification(ResManager.loadKDString("未搜索到数据。", "ParamGroupControlPluginNew_0", BOS_PARAMETER));
            return;
        }
        searchResult.index++;
        // 选中第一个节点
        TreeNode treeNode = searchNodes.get(searchResult.index);
        // The cursor is saved after the click, so the next Enter with this text continues from
        // match 1.
        clickNode(treeNode);
        getPageCache().put(CACHE_SEARCH_RESULT, SerializationUtils.toJsonString(searchResult));
    }


}
