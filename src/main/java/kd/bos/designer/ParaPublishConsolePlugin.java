/*
 * Drives a console page that maps business objects to clouds, applications or a public scope in
 * table T_BAS_SYSPARACONSOLE, shown as a tree of clouds with their applications under a leading
 * public-parameter node. afterCreateNewData builds and filters that tree, stores it as JSON in the
 * page cache under "treenodecache", and simulates a click on the node named by the "paramType"
 * show parameter. Each node click reloads the entry grid from the table and caches the loaded rows
 * under SettingsCache. Saving diffs the grid against that cache into delete, update and insert
 * batches run in one transaction, then clears parameter caches. State between callbacks lives in
 * the page cache.
 */
package kd.bos.designer;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 系统参数——发布控制台
 * 两级树：云——应用
 */
public class ParaPublishConsolePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 公共参数，无云无应用
     */
    private static final String PUBLIC_PARAMETER = "public_parameter";

    /**
     * 参数树根节点ID
     */
    private static final String TREE_ROOT_ID = "/parameter-root";

    /**
     * 参数树Key
     */
    private static final String TREE_KEY = "paratree";

    /**
     * 参数表格Key
     */
    private static final String ENTRY_KEY = "entryentity";

    /**
     * 树控件过滤条件：显隐状态
     */
    private static final String VISIBLE = "visible";

    /**
     * 部署状态
     */
    private static final String DEPLOY_STATUS = "deploystatus";

    /**
     * 云标识参数
     */
    private static final String SQL_CLOUDID = ":FCLOUDID";

    /**
     * 应用标识参数
     */
    private static final String SQL_APPID = ":FAPPID";

    /**
     * 对象主键
     */
    private static final String SQL_FID = ":FID";

    /**
     * 业务对象ID参数
     */
    private static final String SQL_PARAM_FORMID = ":FFORMID";

    /**
     * 对象启用状态
     */
    private static final String SQL_FENABLED = ":FENABLED";

    /**
     * 启用账簿设置状态
     */
    private static final String SQL_FACCTBOOKENABLED = ":FACCTBOOKENABLED";
    /**
     * 页面缓存后台参数配置状态
     */
    private static final String SETTINGS_CACHE = "SettingsCache";


    /**
     * 动态表格的账簿设置状态字段标识
     */
    private static final String ACCT_BOOK_ENABLED = "acctbookenabled";
    /**
     * Tag stored as the public node's data and accepted as the "paramType" value that selects it;
     * treeNodeClick upper-cases node data, so it matches case "PUBLIC".
     */
    private static final String PUBLIC = "public";
    /**
     * Resource project name passed to ResManager for every localized message here.
     */
    private static final String BOS_PARAMETER = "bos-parameter";

    @Override
    public void initialize() {
        // Toolbar item clicks go to itemClick, which acts only on "save".
        addItemClickListeners("toolbarap");
        TreeView tree = this.getControl(TREE_KEY);
        tree.addTreeNodeClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化树控件过滤条件
        String level = "unit";
        String visible = "all";
        String deploystatus = "all";
        this.getPageCache().put("level", level);
        this.getPageCache().put(VISIBLE, visible);
        this.getPageCache().put(DEPLOY_STATUS, deploystatus);

        // 构造参数树根节点
        TreeNode root = buildRootNode();
        // A null root means the application service returned no tree; nothing is cached or shown,
        // and treeNodeClick has no cached tree to read.
        if (root != null) {
            // 缓存树节点
            this.getPageCache().put("treenodecache", SerializationUtils.toJsonString(root));

            // 默认锁定功能按钮
            lockFuctionButton(true);

            // 加载根节点
            TreeView tree = this.getView().getControl(TREE_KEY);
            tree.addNode(root);

            // 默认选择第一个云节点
            clickFirstCloudNode(root);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 参数树点击事件
        String nodeId = (String) evt.getNodeId();
        String parentId = (String) evt.getParentNodeId();
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("treenodecache"), TreeNode.class);
        // The clicked node is looked up in the cached copy, so its data is the value stored when
        // the tree was built.
        TreeNode node = root.getTreeNode(nodeId, 16);
        // Clicking the root only hides the edit area and leaves the grid as it was.
        if (!root.getId().equals(nodeId)) {
            // 除树根节点：显示右侧编辑区、设置账簿列所属分录、绑定参数
            this.getView().setVisible(Boolean.TRUE, "editpanel");

            // 设置账簿列所属分录，公共参数隐藏账簿列
            FieldEdit acctbookenabled = this.getControl(ACCT_BOOK_ENABLED);
            acctbookenabled.setEntryKey(ENTRY_KEY);
            // The account-book column is shown for every node except the public one, whose id is
            // PUBLIC_PARAMETER.
            acctbookenabled.setVisible(ACCT_BOOK_ENABLED, !PUBLIC_PARAMETER.equals(nodeId));

            IDataModel model = this.getModel();
            // 加载参数
            queryBindParameter(model, node, parentId);
        } else {
            // 点击树根节点，隐藏编辑区
            this.getView().setVisible(Boolean.FALSE, "editpanel");
        }
    }

    /**
     * 加载参数
     *
     * @param model    视图模型
     * @param node     参数节点
     * @param pNodeId  父节点ID
     */
    private void queryBindParameter(IDataModel model, TreeNode node, String pNodeId) {
        //1. 根据树形节点加载后台参数配置，与动态表格对应
        StringBuilder sql = new StringBuilder(" SELECT FCLOUDID, FAPPID,FFORMID, FACCTBOOKENABLED,FENABLED FROM T_BAS_SYSPARACONSOLE WHERE ");
        List<SqlParameter> params = new ArrayList<>();
        String type = "";
        // The node data decides the branch below; null data leaves type empty.
        if(null!=node.getData()){
            // Example: the public node's data "public" becomes "PUBLIC".
            type = StringUtils.upperCase((String)node.getData());
        }

        switch (type) {
            case "PUBLIC":
                //2.1公共参数（无云无应用）
                lockFuctionButton(false);
                // A single space marks an empty cloud or application, matching the " " values
                // saveAll binds for those columns.
                sql.append("FCLOUDID= ' ' AND FAPPID = ' '");
                model.setValue("modeltype", "public");
                break;
            case "CLOUD":
                //2.2云（无应用），不再加载参数
                lockFuctionButton(true);
                // Returns before buildParameterEntry, so SettingsCache keeps the previous node's
                // rows; the locked buttons keep save from using them.
                getModel().deleteEntryData(ENTRY_KEY);
                return;
            case "APP":
                //2.3应用下的参数，可编辑
                lockFuctionButton(false);
                String masterId = (String) node.getData();
                // With blank data only rows for the node id are loaded; otherwise rows for both
                // the node id and its data value are loaded, each bound to one "?".
                if (StringUtils.isBlank(masterId)) {
                    sql.append("FCLOUDID= ' ' AND FAPPID = ?");
                    params.add(new SqlParameter(SQL_APPID, Types.VARCHAR, node.getId()));
                } else {
                    sql.append("FCLOUDID= ' ' AND FAPPID IN (?,?)");
                    params.add(new SqlParameter(SQL_APPID, Types.VARCHAR, node.getId()));
                    params.add(new SqlParameter(SQL_APPID, Types.VARCHAR, node.getData()));
                }
                model.setValue("modeltype", "application");
                break;
            default:
                break;
        }
        //3. 根据参数类型、应用加载具体参数
        DynamicObjectCollection collection = SingleORM.query(null, sql.toString(), params.toArray(new SqlParameter[params.size()]));
        //4. 构建参数动态表
        buildParameterEntry(collection,node);
    }

    /**
     * 构建参数动态表
     *
     * @param collection 参数DO
     */
    private void buildParameterEntry(DynamicObjectCollection collection,TreeNode treeNode) {
        // Clears the grid so rows from the previously clicked node don't remain.
        getModel().deleteEntryData(ENTRY_KEY);

        Map<String, List<Object>> settings = new HashMap<>();
        if (collection != null && !collection.isEmpty()) {
            // Each returned row index is also used as the index into collection, which relies on
            // the grid being empty after the delete above.
            int[] rows = getModel().batchCreateNewEntryRow(ENTRY_KEY, collection.size());
            for (int row : rows) {
                DynamicObject object = collection.get(row);
                String formId = object.getString("FFORMID");
                Object actEnable = object.get("FACCTBOOKENABLED");
                Object enable = object.get("FENABLED");
                String appId=object.getString("FAPPID");

                getModel().setValue("formid", formId, row);
                getModel().setValue(ACCT_BOOK_ENABLED, actEnable, row);
                getModel().setValue("enabled", enable, row);

                // Cached value order is [account-book flag, enabled, app id]; saveAll compares
                // only the first two. A repeated form id overwrites the earlier entry.
                settings.put(formId, Arrays.asList(actEnable, enable,appId));
            }
        }
        //2.后台参数配置，缓存至页面
        this.getPageCache().put(SETTINGS_CACHE, SerializationUtils.toJsonString(settings));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("save".equals(evt.getItemKey())) {
            // 保存（增删改）
            saveAll();
        }
    }

    /**
     * 保存
     * 不允许重复参数，不允许同应用启用多条参数
     */
    private void saveAll() {
        //1. 获取树某个节点（应用，或者“公共参数”）
        TreeView treeView = this.getControl(TREE_KEY);
        // The tree's focus node decides which scope the save writes to.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String cloudId = " ";
        String appId = " ";
        String treeNodeId = focusNode.get("id").toString();
        boolean isPublicNode = PUBLIC_PARAMETER.equals(treeNodeId);
        // A parent (cloud) node fills cloudId, a leaf (application) fills appId, and the other
        // stays " ". Example: focused application "X" gives cloudId " ", appId "X".
        if (Boolean.TRUE.equals(focusNode.get("isParent"))) {
            cloudId = treeNodeId;
        } else {
            appId = treeNodeId;
        }
        // The public node is a leaf, so the branch above would set appId to its id; both are reset
        // to the empty marker instead.
        if (isPublicNode) {
            //公共参数，cloudId与appId都为空
            cloudId = " ";
            appId = " ";
        }

        //2. 当前动态表格数据校验，组装
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(ENTRY_KEY);
        Map<String, List<Object>> settings = new HashMap<>(16);
        boolean hasEnabledRow = false;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject formObject = (DynamicObject) model.getValue("formid", i);
            // Rows with no business object selected are skipped and so are not saved.
            if (formObject != null) {
                String formId = formObject.get(0).toString();
                // 不允许重复参数
                if (settings.containsKey(formId)) {
                    // Messages use 1-based row numbers, hence i + 1.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行 业务对象重复。", "ParaPublishConsolePlugin_0", BOS_PARAMETER), i + 1));
                    return;
                }
                boolean enabled = (boolean) model.getValue("ENABLED", i);

                //公共参数，不进行数据校验（可以同时启用多个参数）
                if (!isPublicNode && hasEnabledRow && enabled) {
                    // 不允许同应用启用多个参数
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行 只允许同时启用一条参数。", "ParaPublishConsolePlugin_1", BOS_PARAMETER), i + 1));
                    return;
                }

                // Non-short-circuit OR on booleans; once true the flag stays true.
                hasEnabledRow = hasEnabledRow | enabled;
                // Holds the two values in the same positions as the first two entries of the
                // cached lists, so they line up for the comparison below.
                settings.put(formId, Arrays.asList(model.getValue("ACCTBOOKENABLED", i), enabled));
            }
        }
        //3. 数据增删改，首次保存页面参数，一般为全部插入
        Map<String, List<Object>> settingsInsert = new HashMap<>(settings);
        Map<String, List<Object>> settingsUpdate = new HashMap<>(16);
        Map<String, List<Object>> settingsDelete = new HashMap<>(16);
        // The cache is the set of rows as last loaded or saved for this node, the baseline for the
        // diff.
        Map<String, List<Object>> cachedSettings = SerializationUtils.fromJsonString(this.getPageCache().get(SETTINGS_CACHE), Map.class);
        Iterator<Map.Entry<String, List<Object>>> iterator = cachedSettings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Object>> entry = iterator.next();
            String key = entry.getKey();
            // Present in both grid and cache: a candidate update.
            if (settingsInsert.containsKey(key)) {
                List<Object> vBooleans = settingsInsert.remove(key);
                List<Object> vCacheBooleans = entry.getValue();
                // Rows whose two values fail this != check against the cached ones become updates;
                // the rest need no write.
                if (vBooleans.get(0) != vCacheBooleans.get(0) || vBooleans.get(1) != vCacheBooleans.get(1)) {
                    settingsUpdate.put(key, vBooleans);
                }
            } else {
                // Cached but no longer in the grid: delete.
                settingsDelete.put(key, entry.getValue());
            }
            iterator.remove();
        }

        // One builder is reused; its text is replaced before the update and insert batches.
        StringBuilder sql = new StringBuilder("DELETE FROM T_BAS_SYSPARACONSOLE WHERE FCLOUDID=? AND FAPPID=? AND FFORMID=?");
        List<Object[]> sqlParameters = new ArrayList<>();
        // Any exception marks the transaction for rollback and is rethrown, so no batch is kept on
        // its own and the cache clearing and page-cache update below are skipped.
        try (TXHandle h = TX.required()) {
            try {
                if (!settingsDelete.isEmpty()) {
                    for (Map.Entry<String, List<Object>> kv : settingsDelete.entrySet()) {
                        // Deletes match on scope (cloudId, appId) plus form id, the same key used
                        // by the update.
                        sqlParameters.add(new SqlParameter[]{
                                new SqlParameter(SQL_CLOUDID, Types.VARCHAR, cloudId),
                                new SqlParameter(SQL_APPID, Types.VARCHAR, appId),
                                new SqlParameter(SQL_PARAM_FORMID, Types.VARCHAR, kv.getKey())});
                    }
                    DB.executeBatch(DBRoute.basedata, sql.toString(), sqlParameters);
                }
                if (!settingsUpdate.isEmpty()) {
                    sql.replace(0, sql.length(), "UPDATE T_BAS_SYSPARACONSOLE SET FACCTBOOKENABLED=?,FENABLED=? WHERE FCLOUDID=? AND FAPPID=? AND FFORMID=?");
                    sqlParameters.clear();
                    for (Map.Entry<String, List<Object>> kv : settingsUpdate.entrySet()) {
                        // Parameter order follows the placeholders: two values, then the three key
                        // columns.
                        sqlParameters.add(new SqlParameter[]{
                                new SqlParameter(SQL_FACCTBOOKENABLED, Types.VARCHAR, kv.getValue().get(0)),
                                new SqlParameter(SQL_FENABLED, Types.VARCHAR, kv.getValue().get(1)),
                                new SqlParameter(SQL_CLOUDID, Types.VARCHAR, cloudId),
                                new SqlParameter(SQL_APPID, Types.VARCHAR, appId),
                                new SqlParameter(SQL_PARAM_FORMID, Types.VARCHAR, kv.getKey())});
                    }
                    DB.executeBatch(DBRoute.basedata, sql.toString(), sqlParameters);
                }
                if (!settingsInsert.isEmpty()) {
                    sqlParameters.clear();
                    // Both blank means the public node, inserted without cloud or application
                    // columns. A non-blank cloudId inserts a cloud row; otherwise an application
                    // row. Example: appId "X" with cloudId " " takes the last branch.
                    if (StringUtils.isBlank(cloudId) && StringUtils.isBlank(appId)) {
                        //公共参数
                        sql.replace(0, sql.length(), "INSERT INTO T_BAS_SYSPARACONSOLE (FID,FFORMID,FACCTBOOKENABLED,FENABLED) VALUES(?,?,?,?)");
                        for (Map.Entry<String, List<Object>> kv : settingsInsert.entrySet()) {
                            sqlParameters.add(new SqlParameter[]{
                                    new SqlParameter(SQL_FID, Types.VARCHAR, Uuid16.create().toString()),
                                    new SqlParameter(SQL_PARAM_FORMID, Types.VARCHAR, kv.getKey()),
                                    new SqlParameter(SQL_FACCTBOOKENABLED, Types.VARCHAR, kv.getValue().get(0)),
                                    new SqlParameter(SQL_FENABLED, Types.VARCHAR, kv.getValue().get(1))});
                        }
                    } else if (StringUtils.isNotBlank(cloudId)) {
                        //新增云参数
                        sql.replace(0, sql.length(), "INSERT INTO T_BAS_SYSPARACONSOLE (FID,FCLOUDID,FFORMID,FACCTBOOKENABLED,FENABLED) VALUES(?,?,?,?,?)");
                        for (Map.Entry<String, List<Object>> kv : settingsInsert.entrySet()) {
                            sqlParameters.add(new SqlParameter[]{
                                    new SqlParameter(SQL_FID, Types.VARCHAR, Uuid16.create().toString()),
                                    new SqlParameter(SQL_CLOUDID, Types.VARCHAR, cloudId),
                                    new SqlParameter(SQL_PARAM_FORMID, Types.VARCHAR, kv.getKey()),
                                    new SqlParameter(SQL_FACCTBOOKENABLED, Types.VARCHAR, kv.getValue().get(0)),
                                    new SqlParameter(SQL_FENABLED, Types.VARCHAR, kv.getValue().get(1))});
                        }
                    } else {
                        //新增应用
                        sql.replace(0, sql.length(), "INSERT INTO T_BAS_SYSPARACONSOLE (FID,FAPPID,FFORMID,FACCTBOOKENABLED,FENABLED) VALUES(?,?,?,?,?)");
                        for (Map.Entry<String, List<Object>> kv : settingsInsert.entrySet()) {
                            sqlParameters.add(new SqlParameter[]{
                                    new SqlParameter(SQL_FID, Types.VARCHAR, Uuid16.create().toString()),
                                    new SqlParameter(SQL_APPID, Types.VARCHAR, appId),
                                    new SqlParameter(SQL_PARAM_FORMID, Types.VARCHAR, kv.getKey()),
                                    new SqlParameter(SQL_FACCTBOOKENABLED, Types.VARCHAR, kv.getValue().get(0)),
                                    new SqlParameter(SQL_FENABLED, Types.VARCHAR, kv.getValue().get(1))});
                        }
                    }
                    DB.executeBatch(DBRoute.basedata, sql.toString(), sqlParameters);
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        //同步清除缓存
        //参数缓存
        ParameterCache.removeParamPublishObject(cloudId, appId);

        //【特殊】公共参数
        if (isPublicNode) {
            if (!settingsUpdate.isEmpty()) {
                settingsUpdate.keySet().forEach(s -> ParameterCache.removePublicParam(s));
            }
            if (!settingsDelete.isEmpty()) {
                settingsDelete.keySet().forEach(s -> ParameterCache.removePublicParam(s));
            }
        }

        //3. 更新缓存
        this.getPageCache().put(SETTINGS_CACHE, SerializationUtils.toJsonString(settings));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParaPublishConsolePlugin_2", BOS_PARAMETER));
    }

    /**
     * 构造树根节点
     */
    private TreeNode buildRootNode() {
        // 取应用分类树
        TreeNode root = getCloudAndAppTree();
        if (root != null) {
            // The fixed id is what treeNodeClick compares against to detect a root click.
            root.setId(TREE_ROOT_ID);
            root.setText(ResManager.loadKDString("分类", "ParaPublishConsolePlugin_3", BOS_PARAMETER));
            root.setParentid("");
            root.setIsOpened(true);
        }
        return root;
    }

    /**
     * 模拟默认选择第一个云节点
     */
    private void clickFirstCloudNode(TreeNode root) {
        // 外部打开时传入的参数类型："public" 或应用ID
        String paramType = (String) this.getView().getFormShowParameter().getCustomParam("paramType");
        // Without "paramType" no node is selected and the grid stays empty.
        if(paramType == null){
            return;
        }
        List<TreeNode> nodes = root.getChildren();
        // Index 0 is the public node, placed there by getCloudAndAppTree, so "public" selects it.
        TreeNode firstNode = nodes.get(0);
        if(!PUBLIC.equals(paramType)){
            // 按应用id查询主应用
            QFilter appFilter = new QFilter("id", "=", paramType);
            QFilter[] appFilters = {appFilter};
            // 查询应用
            DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                    "masterid", appFilters);
            //取主应用id
            String masterAppId = appInfo == null ? null : appInfo.getString("masterid");
            if(StringUtils.isBlank(masterAppId)){
                // 无主应用时使用传入的应用id
                masterAppId = paramType;
            }
            firstNode = root.getTreeNode(masterAppId, 16);
        }
        // The id may be absent from the filtered tree; then nothing is selected.
        if(firstNode == null){
            return;
        }
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.focusNode(firstNode);
        // Expands the parent so the focused node is visible.
        tree.expand(firstNode.getParentid());
        // Fires the same handler a user click would, loading the grid for the node.
        tree.treeNodeClick(root.getId(), firstNode.getId());
    }

    /**
     * 锁定功能按钮：增删改
     */
    private void lockFuctionButton(boolean lock) {
        // Enable state is the inverse of the lock flag for add, delete and save.
        this.getView().setEnable(!lock, "addnew");
        this.getView().setEnable(!lock, "delete");
        this.getView().setEnable(!lock, "save");
    }

    /**
     * 构建云和应用树
     * 公共参数（无云无应用）
     */
    private TreeNode getCloudAndAppTree() {
        // 获取应用参数树
        TreeNode treeRoot = (TreeNode) BizAppServiceHelp.getSubsysTree(null,
                null, null, "app", true, true, true);

        //过滤云和应用参数树
        if (treeRoot != null) {
            filterCloudAndAppNodes(treeRoot);
        }

        // Built before the null check but attached only when a tree exists. Its data "public"
        // makes treeNodeClick take the PUBLIC branch.
        TreeNode commonNode = new TreeNode();
        commonNode.setId(PUBLIC_PARAMETER);
        commonNode.setText(ResManager.loadKDString("公共参数", "ParaPublishConsolePlugin_4", BOS_PARAMETER));
        commonNode.setParentid("/biz");
        commonNode.setIsOpened(true);
        commonNode.setData(PUBLIC);

        //在集合中增加公共参数
        if(treeRoot!=null){
            // Inserted at index 0 so clickFirstCloudNode's get(0) finds it.
            treeRoot.addChild(0,commonNode);
        }

        return treeRoot;
    }

    /**
     * 过滤云和应用节点，并移除无应用的云节点
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        List<TreeNode> cloudNodes = root.getChildren();

        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        // The filtered list is set as the root's children, so later in-place removals on
        // cloudNodes change the tree itself.
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);

        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            // Clouds with no applications are skipped here and removed by removeEmptyCloudNode.
            if(CollectionUtils.isEmpty(appNodes)){
                continue;
            }
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
        }
        removeEmptyCloudNode(cloudNodes);
    }

    /**
     * Removes in place through the iterator, so the list must be mutable and the same object as
     * the root's children for the tree to change.
     */
    private void removeEmptyCloudNode(List<TreeNode> cloudNodes){
        if(CollectionUtils.isEmpty(cloudNodes)){
            return;
        }
        Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
        while (cloudIterator.hasNext()){
            TreeNode cloud = cloudIterator.next();
            List<TreeNode> appNodes = cloud.getChildren();
            if(CollectionUtils.isEmpty(appNodes)){
                cloudIterator.remove();
            }
        }
    }
}
