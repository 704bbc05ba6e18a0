/*
 * Drives a dialog in which the user picks parameter fields from several applications shown as one
 * tree, with checked fields mirrored in a selected-items list. The app list arrives as a JSON
 * custom parameter and is kept in the page cache; every read deserializes a fresh copy, so changes
 * are written back. An app's subtree is built lazily from its parameter form and entity metadata
 * the first time its node is expanded or checked, then reshaped to a fixed depth. Checked node ids
 * and per-node sort indices also live in the page cache, and the OK button returns the app list,
 * the checked ids and the checked field nodes to the parent view.
 */
package kd.bos.form.plugin.param.copy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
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
import kd.bos.orm.util.CollectionUtils;

/**
 * Listens to the tree for checks and lazy child queries and to the selected list for single and
 * bulk removal; all state kept between events sits in the page cache, not in fields.
 */
public class ParamCopySelectParamPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, TreeNodeQueryListener,
        F7SelectedListRemoveListener {

    private static final String PROJECT_NAME = "bos-parameter";
    private static final String BT_OK = "ok";
    private static final String F7SELECTEDLIST_AP = "selectedlist";
    private static final String TREE = "paramtree";
    private static final String ENTITYMETA = "entitymeta";
    private static final String FORMMETA = "formmeta";
    /**
     * Level limit for refactorTreeByRecur, counting the form root as level 1: nodes at levels 1
     * and 2 keep children, and fields found deeper are re-parented to their level-2 ancestor.
     */
    private static final Integer SHOW_LEVEL = 2;
    //选中的树节点ID缓存key
    static final String CHECK_NODES_KEY = "CHECK_NODES_KEY";
    //节点index缓存key
    static final String NODE_INDEX_KEY = "NODE_INDEX_KEY";
    //回传父页面的选中字段信息key
    static final String CHECK_FIELD_KEY = "CHECK_FIELD_KEY";
    private static final Log logger = LogFactory.getLog(ParamCopySelectParamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BT_OK);
        TreeView tree = this.getView().getControl(TREE);
        tree.addTreeNodeCheckListener(this);
        tree.addTreeNodeQueryListener(this);
        F7SelectedList f7 = this.getView().getControl(F7SELECTEDLIST_AP);
        f7.addF7SelectedListRemoveListener(this);
        // The remove-all event is routed to the same RemoveClick handler, which treats a null
        // event parameter as removing everything.
        f7.addF7SelectedListRemoveAllListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BT_OK.equals(source.getKey())) {
            // The cached app list is returned as raw JSON, already-built subtrees included, rather
            // than re-serialized from the list read below.
            String appInfoListJson = this.getPageCache().get("APP_PARAM_INFO_LIST_KEY");
            String checkNodesJson = this.getPageCache().get(CHECK_NODES_KEY);
            List<String> checkNodeSet = SerializationUtils.fromJsonStringToList(checkNodesJson, String.class);
            List<AppParamInfo> appParamInfoList = getAppParamInfoList();
            // Only loaded apps contribute nodes; each descendant id is also mapped to its app id
            // so a checked field can report which app it belongs to.
            Map<String, TreeNode> flatNodesMap = new LinkedHashMap<>(16);
            Map<String, String> nodeAppMap = new HashMap<>(16);
            for (AppParamInfo appParamInfo : appParamInfoList) {
                TreeNode appNode = appParamInfo.getAppNode();
                if (appParamInfo.isLoaded()) {
                    flatNodesMap.put(appNode.getId(), appNode);
                    Map<String, TreeNode> flatMap = new LinkedHashMap<>(16);
                    getFlatNodes(appNode.getChildren(), flatMap);
                    flatMap.keySet().forEach(k -> {
                        nodeAppMap.put(k, appParamInfo.getAppId());
                    });
                    flatNodesMap.putAll(flatMap);
                }
            }
            List<ParamInfo> paramInfoList = new ArrayList<>(checkNodeSet.size());
            for (String checkNodeId : checkNodeSet) {
                TreeNode treeNode = flatNodesMap.get(checkNodeId);
                // Only field nodes become results; app and container ids stay in the checked list
                // just to restore the tree's check state.
                if (!ENTITYMETA.equals(treeNode.getType())) {
                    continue;
                }
                ParamInfo paramInfo = new ParamInfo();
                paramInfo.setId(treeNode.getId());
                // The node data holds the field key set in buildAllTree, so each result carries
                // the field key beside the node id and display text.
                paramInfo.setFieldKey(String.valueOf(treeNode.getData()));
                paramInfo.setAppId(nodeAppMap.get(treeNode.getId()));
                paramInfo.setName(treeNode.getText());
                paramInfoList.add(paramInfo);
            }
            Map<String, String> returnDataMap = new HashMap<>(2);
            returnDataMap.put("APP_PARAM_INFO_LIST_KEY", appInfoListJson);
            returnDataMap.put(CHECK_NODES_KEY, checkNodesJson);
            returnDataMap.put(CHECK_FIELD_KEY, SerializationUtils.toJsonString(paramInfoList));
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }

    /**
     * 加载各应用节点的子节点
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        //tree node id
        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        //tree parent node id
        Object parentNodeId = evt.getParentNodeId();
        // Only top-level app nodes, whose parent id is exactly the empty string, trigger loading;
        // a null parent id also returns here. Deeper nodes need nothing, since their children
        // arrive with the app's subtree.
        if (!"".equals(parentNodeId)) {
            return;
        }
        loadAppNodeChildren(nodeId);
    }

    /**
     * load appNode children
     *
     * @param nodeId tree node id
     * @return boolean load or not
     */
    private boolean loadAppNodeChildren(String nodeId) {
        List<AppParamInfo> appParamInfoList = getAppParamInfoList();
        AppParamInfo appParamInfo = getAppParamInfo(nodeId, appParamInfoList);
        // An app whose subtree was built before is skipped, so repeated expand or check events do
        // not rebuild or re-add nodes; true means this call built the subtree.
        if (appParamInfo != null && !appParamInfo.isLoaded()) {
            buildAllTree(appParamInfo);
            // buildAllTree changed an element of this freshly deserialized list, so the whole list
            // must be written back or the loaded flag and children would be lost on the next read.
            this.getPageCache().put("APP_PARAM_INFO_LIST_KEY",
                    SerializationUtils.toJsonString(appParamInfoList));
            return true;
        }
        return false;
    }

    /**
     * get appParamInfo by nodeId
     *
     * @param nodeId           tree nodeId
     * @param appParamInfoList appParamInfoList
     * @return AppParamInfo
     */
    private AppParamInfo getAppParamInfo(String nodeId, List<AppParamInfo> appParamInfoList) {
        // Linear search by app id; stays null when no app matches, which loadAppNodeChildren
        // treats as nothing to load.
        AppParamInfo appParamInfo = null;
        for (AppParamInfo paramInfo : appParamInfoList) {
            if (nodeId.equals(paramInfo.getAppId())) {
                appParamInfo = paramInfo;
                break;
            }
        }
        return appParamInfo;
    }

    /**
     * checkNode事件
     * 同步到选中的实体属性F7
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView treeView = this.getControl(TREE);
        TreeView.TreeState state = treeView.getTreeState();
        F7SelectedList f7 = this.getControl(F7SELECTEDLIST_AP);
        // When the tree reports no selected node, the cached checked ids and the list are both
        // cleared and nothing else runs.
        if (CollectionUtils.isEmpty(state.getSelectedNodeId())) {
            cacheCheckNodes(new ArrayList<>(0));
            f7.removeAllItems();
            return;
        }
        Boolean checked = evt.getChecked();
        //load tree node children
        Object parentNodeId = evt.getParentNodeId();
        String nodeId = (String) evt.getNodeId();
        boolean isLoadedApp = false;
        // Checking an unloaded app node builds its subtree first; child nodes have a non-blank
        // parent id, so no load happens for them.
        if (checked && StringUtils.isBlank(parentNodeId)) {
            isLoadedApp = loadAppNodeChildren(nodeId);
        }
        List<TreeNode> appNodes = getAppParamInfoList().stream()
                .map(AppParamInfo::getAppNode)
                .collect(Collectors.toList());
        //凡是出现过的节点都会放入
        Map<String, TreeNode> flatNodeMap = new HashMap<>(16);
        // Flattening starts at the app nodes, so the map holds the apps themselves plus every
        // descendant of loaded apps, letting checked ids be resolved to their node type below.
        getFlatNodes(appNodes, flatNodeMap);
        //如果展开了某个应用，原来已选中的子节点不会被选中，需要手动选中
        if (isLoadedApp) {
            TreeNode appNode = flatNodeMap.get(nodeId);
            Map<String, TreeNode> appFlatNodeMap = new LinkedHashMap<>(16);
            getFlatNodes(appNode.getChildren(), appFlatNodeMap);
            treeView.checkNodes(new ArrayList<>(appFlatNodeMap.values()));
        }
        //选中的树节点集合
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        //sort nodes sequence
        Map<String, Integer> indexMap = getIndexMapFromCache();
        // Sorting by cached index puts apps in their index order and each app's nodes in
        // depth-first tree order, whatever order the tree state reports them in.
        nodes = nodes.stream().sorted(Comparator.comparingInt(n -> indexMap.get(n.get("id")))).collect(Collectors.toList());
        //cache checked nodes
        cacheCheckNodes(nodes);
        nodes.removeIf(node -> !flatNodeMap.get(node.get("id")).getType().equals(ENTITYMETA));
        List<ValueTextItem> items = nodes.stream().map(node ->
                new ValueTextItem(node.get("id").toString(), node.get("text").toString())).collect(Collectors.toList());
        // The list is cleared and refilled on each check so it mirrors the tree's checked fields
        // exactly.
        f7.removeAllItems();
        f7.addItems(items);
    }

    /**
     * 缓存选中树节点ID
     *
     * @param nodes 业务树选中的节点
     */
    private void cacheCheckNodes(List<Map<String, Object>> nodes) {
        // Each node's id is stringified; the result replaces the cached list, so an empty input
        // caches an empty JSON array.
        List<String> checkNodeIdList = new ArrayList<>(10);
        for (Map<String, Object> node : nodes) {
            String id = String.valueOf(node.get("id"));
            checkNodeIdList.add(id);
        }
        this.getPageCache().put(CHECK_NODES_KEY, SerializationUtils.toJsonString(checkNodeIdList));
    }

    /**
     * f7SelectedListRemove handle
     */
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        TreeView tree = this.getView().getControl(TREE);
        // A parameter names the one removed item, whose value is the node id; with no parameter
        // every checked node is unchecked.
        if (evt.getParam() != null) {
            tree.uncheckNode(evt.getParam().toString());
        } else {
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
        }
        // The cache is rebuilt from the tree's state after unchecking, so click only sees nodes
        // still checked.
        cacheCheckNodes(tree.getTreeState().getCheckedNodes());
    }

    /**
     * afterCreateNewData handler
     */
    public void afterCreateNewData(EventObject e) {
        List<AppParamInfo> appParamInfoList = getAppParamInfoList();
        List<TreeNode> appNodes = new ArrayList<>(appParamInfoList.size());
        Map<String, TreeNode> flatNodesMap = new LinkedHashMap<>(16);
        for (AppParamInfo appParamInfo : appParamInfoList) {
            TreeNode appNode = appParamInfo.getAppNode();
            // Apps loaded earlier carry their children: their descendants are flattened for
            // restoring checks and given sort indices. Unloaded apps get indices only when
            // buildAllTree runs.
            if (appParamInfo.isLoaded()) {
                Map<String, TreeNode> flatMap = new LinkedHashMap<>(16);
                getFlatNodes(appNode.getChildren(), flatMap);
                flatNodesMap.putAll(flatMap);
                cacheIndexMap(appParamInfo, flatMap);
            }
            // Every app node is added, loaded or not; loaded ones bring their subtrees along as
            // children.
            appNodes.add(appNode);
        }
        TreeView treeView = this.getControl(TREE);
        treeView.addNodes(appNodes);
        // flatNodesMap holds only descendants, not app nodes, so a cached app id is skipped when
        // checks are restored.
        setCheckedNodes(flatNodesMap);
    }

    /**
     * getTreeFlatNodes
     *
     * @param nodes       nodes
     * @param flatNodeMap flatNodeMap
     */
    private void getFlatNodes(List<TreeNode> nodes, Map<String, TreeNode> flatNodeMap) {
        // Pre-order depth-first walk: a node is put before its children, so a LinkedHashMap keeps
        // tree order, which cacheIndexMap turns into sort indices. Null children, as
        // buildTreeByRecur leaves on leaves, end the recursion; a repeated id overwrites the
        // earlier entry.
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            flatNodeMap.put(node.getId(), node);
            getFlatNodes(node.getChildren(), flatNodeMap);
        }
    }

    /**
     * getAppParamInfoList from page cache or form show parameter
     *
     * @return List
     */
    private List<AppParamInfo> getAppParamInfoList() {
        // Each call returns a new deserialized list; changes to its elements persist only if the
        // caller writes the list back to the cache.
        String cacheJson = this.getPageCache().get("APP_PARAM_INFO_LIST_KEY");
        if (StringUtils.isBlank(cacheJson)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object appParamInfoListJson = parameter.getCustomParam("APP_PARAM_INFO_LIST_KEY");
            // The first call copies the custom parameter into the cache, so later calls and click
            // read the same JSON.
            List<AppParamInfo> paramInfoList = SerializationUtils.fromJsonStringToList((String) appParamInfoListJson,
                    AppParamInfo.class);
            this.getPageCache().put("APP_PARAM_INFO_LIST_KEY",
                    SerializationUtils.toJsonString(paramInfoList));
            return paramInfoList;
        } else {
            return SerializationUtils.fromJsonStringToList(cacheJson, AppParamInfo.class);
        }
    }


    /**
     * 处理树选中的节点以及F7选中的节点
     *
     * @param flatNodesMap 树节点平级集合
     */
    private void setCheckedNodes(Map<String, TreeNode> flatNodesMap) {
        TreeView treeView = this.getControl(TREE);
        // Checked ids come from the show parameter, not the cache; a blank value starts the
        // session with an empty cached list.
        String checkNodesJson = (String) this.getView().getFormShowParameter().getCustomParam(CHECK_NODES_KEY);
        if (StringUtils.isBlank(checkNodesJson)) {
            this.getPageCache().put(CHECK_NODES_KEY, SerializationUtils.toJsonString(new ArrayList<>(0)));
            return;
        }
        this.getPageCache().put(CHECK_NODES_KEY, checkNodesJson);
        List<String> checkNodeIdList = SerializationUtils.fromJsonStringToList(checkNodesJson, String.class);
        // The LinkedHashSet drops repeated nodes while keeping the passed order, which also sets
        // the order of the list items.
        Set<TreeNode> checkedNodes = new LinkedHashSet<>(16);
        for (String nodeId : checkNodeIdList) {
            TreeNode node = flatNodesMap.get(nodeId);
            //节点不存在时跳过
            if (node == null) {
                continue;
            }
            checkedNodes.add(node);
        }
        F7SelectedList f7 = this.getControl(F7SELECTEDLIST_AP);
        // The tree gets every restored node, containers included; the list below keeps only field
        // nodes.
        treeView.checkNodes(new ArrayList<>(checkedNodes));
        checkedNodes.removeIf(node -> !node.getType().equals(ENTITYMETA));
        List<ValueTextItem> items = checkedNodes.stream().map(node ->
                new ValueTextItem(node.getId(), node.getText())).collect(Collectors.toList());
        f7.addItems(items);
    }

    /**
     * 源单参数输入表单属性转为树结构
     *
     * @param appParamInfo 应用参数信息
     */
    private void buildAllTree(AppParamInfo appParamInfo) {
        // The loaded flag is set before metadata is read, so a failed read also marks the app
        // loaded and later expands or checks skip it.
        appParamInfo.setLoaded(true);
        FormMetadata formMetadata = null;
        EntityMetadata entityMetadata = null;
        try {
            formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(appParamInfo.getParamFormId(), MetaCategory.Form), MetaCategory.Form);
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(appParamInfo.getParamFormId(), MetaCategory.Entity), MetaCategory.Entity);
        } catch (Exception e) {
            // Even on failure the app node gets its sort index, which treeNodeCheck looks up for
            // each checked node.
            cacheNodeIndex(appParamInfo);
            logger.error(e);
            getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "应用绑定的参数表单%s不存在，请检查。", "ParamCopySelectParamPlugin_0",
                    ParamCopySelectParamPlugin.PROJECT_NAME), appParamInfo.getParamFormId()));
            return;
        }
        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        TreeNode root = null;
        TreeNode node = null;
        List<TreeNode> flatNodes = new ArrayList<>(10);
        // Items are walked as one flat list; parent links come only from each item's parent id and
        // are resolved later by buildTreeByRecur.
        for (ControlAp<?> ap : controlAps) {
            //过滤掉单选和基础资料
            String fieldKey = ap.getKey();
            Field<?> field = entityMetadata.getFieldByKey(fieldKey);
            // Items whose key names a radio or base data property field are left out; items with
            // no entity field get null and pass this check.
            if (field instanceof RadioField || field instanceof BasedataPropField) {
                continue;
            }
            //过滤掉分组为空的组容器
            if (ap instanceof ContainerAp) {
                ContainerAp<?> cp = (ContainerAp<?>) ap;
                if (cp.getItems().isEmpty()) {
                    continue;
                }
            }
            String id = String.valueOf(ap.getId());
            String name = ap.getName().getLocaleValue();
            //父节点即应用
            if (ap instanceof FormAp) {
                root = new TreeNode();
                root.setText(name);
                root.setId(id);
                root.setType("app");
                flatNodes.add(root);
            } else {
                //过滤隐藏字段
                boolean hidden = ap.isInvisible() || ap.isHidden() || StringUtils.isBlank(ap.getVisible());
                if (hidden) {
                    continue;
                }
                node = new TreeNode();
                //data数据类型是object ，所以适合存一些后台需要用到的信息
                node.setData(fieldKey);
                node.setId(id);
                node.setText(name);
                node.setIsOpened(true);
                node.setParentid(ap.getParentId());
                //根据fieldAp和其他ap类型进行塞值
                if (ap instanceof FieldAp) {
                    node.setType(ENTITYMETA);
                } else {
                    node.setType(FORMMETA);
                }
                flatNodes.add(node);
            }
        }
        //设置根节点展开
        if (root != null) {
            root.setIsOpened(true);
        }
        //取出首个节点作为根节点
        root = flatNodes.remove(0);
        //递归构建整棵树
        root.setChildren(buildTreeByRecur(root.getId(), flatNodes));
        //处理成固定深度
        refactorTreeByRecur(root, 1);
        //去除空节点
        removeEmptyNodes(root);
        //构造应用树
        List<TreeNode> children = root.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            TreeNode appNode = appParamInfo.getAppNode();
            for (TreeNode child : children) {
                // The form root itself is not shown; its children are re-parented onto the app's
                // existing node.
                child.setParentid(appNode.getId());
                appNode.addChild(child);
            }
        }
        //add tree nodes and cache index
        Map<String, TreeNode> flatMap = cacheNodeIndex(appParamInfo);
        TreeView tree = this.getView().getControl(TREE);
        tree.addNodes(new ArrayList<>(flatMap.values()));
        //expand appNode
        tree.expand(appParamInfo.getAppId());
    }

    /**
     * cacheNodeIndex
     *
     * @param appParamInfo appParamInfo
     * @return Map
     */
    private Map<String, TreeNode> cacheNodeIndex(AppParamInfo appParamInfo) {
        // Flattens the app's current descendants in tree order and records their indices; with no
        // children only the app node gets one.
        List<TreeNode> loadedNodes = appParamInfo.getAppNode().getChildren();
        Map<String, TreeNode> flatMap = new LinkedHashMap<>(16);
        getFlatNodes(loadedNodes, flatMap);
        cacheIndexMap(appParamInfo, flatMap);
        return flatMap;
    }

    /**
     * cacheIndexMap
     *
     * @param appParamInfo appParamInfo
     * @param flatMap      flatMap
     */
    private void cacheIndexMap(AppParamInfo appParamInfo, Map<String, TreeNode> flatMap) {
        Map<String, Integer> indexMap = getIndexMapFromCache();
        // Indices form one band per app: app index × 10000 for the app node, then 1, 2, … for
        // descendants in depth-first order. Example: app index 3 with four descendants gives
        // 30000, then 30001 to 30004. Order across apps holds while an app has under 10000
        // descendants.
        indexMap.put(appParamInfo.getAppNode().getId(), appParamInfo.getIndex() * 10000);
        int index = 1;
        for (TreeNode value : flatMap.values()) {
            indexMap.put(value.getId(), appParamInfo.getIndex() * 10000 + index);
            index++;
        }
        // The merged map is saved back, keeping the indices of apps loaded earlier.
        this.getPageCache().put(ParamCopySelectParamPlugin.NODE_INDEX_KEY, SerializationUtils.toJsonString(indexMap));
    }

    /**
     * getIndexMapFromCache
     *
     * @return Map
     */
    private Map<String, Integer> getIndexMapFromCache() {
        Map<String, Integer> indexMap = new HashMap<>(16);
        String nodeIndexMapJson = this.getPageCache().get(ParamCopySelectParamPlugin.NODE_INDEX_KEY);
        // A missing or blank cache yields an empty map, so cacheIndexMap can start from it on
        // first use.
        if (StringUtils.isNotBlank(nodeIndexMapJson)) {
            indexMap = (Map<String, Integer>) SerializationUtils.fromJsonString(nodeIndexMapJson, Map.class);
        }
        return indexMap;
    }


    /**
     * 删除空的容器节点和没有子节点的表单元素节点
     *
     * @param root 树根节点
     */
    private void removeEmptyNodes(TreeNode root) {
        //递归终点
        if (root.getChildren() == null) {
            return;
        }
        //递归或者删除节点
        Iterator<TreeNode> nodes = root.getChildren().iterator();
        // Removal goes through the iterator, so siblings can be deleted while looping.
        while (nodes.hasNext()) {
            TreeNode node = nodes.next();
            // Non-null children mark a container; it is emptied recursively first and removed if
            // nothing remains.
            if (node.getChildren() != null) {
                removeEmptyNodes(node);
                //长度不为0的组容集合不删除
                if (CollectionUtils.isEmpty(node.getChildren())) {
                    nodes.remove();
                }
            } else {
                // Leaves with null children are kept only if they are fields; FORMMETA leaves are
                // dropped.
                if (FORMMETA.equals(node.getType())) {
                    nodes.remove();
                }
            }

        }
    }

    /**
     * 递归遍历函数
     * 递归构建树形结构
     *
     * @param id    父节点id
     * @param nodes TreeView nodes
     * @return 完整的树节点
     */
    private List<TreeNode> buildTreeByRecur(String id, List<TreeNode> nodes) {
        List<TreeNode> childList = new ArrayList<>();
        //取出直接子节点
        for (TreeNode node : nodes) {
            // Each call scans the whole list for matching parent ids, so building costs one full
            // scan per node; nodes with a blank parent id are never attached.
            if (StringUtils.isNotBlank(node.getParentid()) && node.getParentid().equals(id)) {
                childList.add(node);
            }
        }

        //递归取出子节点的子节点，放入各自的children中
        for (TreeNode node : childList) {
            if (StringUtils.isNotBlank(node.getId())) {
                node.setChildren(buildTreeByRecur(node.getId(), nodes));
            }
        }
        //递归终点，没有子节点时返回null
        if (childList.size() == 0) {
            return null;
        }
        return childList;
    }

    /**
     * 递归遍历函数
     * 处理层级固定，下层数据往上移
     *
     * @param curNode curNode
     * @param level   当前层级
     * @return 需要继续往上移动的节点
     */
    private List<TreeNode> refactorTreeByRecur(TreeNode curNode, int level) {
        // Returns the ENTITYMETA leaves below curNode that sit deeper than SHOW_LEVEL and still
        // need a new parent.
        List<TreeNode> downToUpMoveNodes = new ArrayList<>(16);
        List<TreeNode> childList = curNode.getChildren();
        int curLevel = level;
        //长度为0，说明已经到了终点
        if (CollectionUtils.isEmpty(childList)) {
            //终点为实体字段且超过显示层级，将向上移动，需要记录下来
            if (ENTITYMETA.equals(curNode.getType()) && curLevel > SHOW_LEVEL) {
                downToUpMoveNodes.add(curNode);
            }
            return downToUpMoveNodes;
        }
        //不是终点的情况下，递归函数
        level++;
        List<TreeNode> afterMoveChild = new ArrayList<>(16);
        for (TreeNode sub : childList) {
            if (StringUtils.isNotBlank(sub.getId())) {
                //取出最低层需要往上移动的所有点
                List<TreeNode> nodeRecur = refactorTreeByRecur(sub, level);
                if (!CollectionUtils.isEmpty(nodeRecur)) {
                    downToUpMoveNodes.addAll(nodeRecur);
                }
                //在显示层级以内才挂到当前节点，否则继续向上传递
                if (curLevel <= SHOW_LEVEL && !CollectionUtils.isEmpty(downToUpMoveNodes)) {
                    //移动需要上移的的点，并且将其添加到该层级的数据中
                    for (TreeNode n : downToUpMoveNodes) {
                        n.setParentid(curNode.getId());
                    }
                    afterMoveChild.addAll(downToUpMoveNodes);
                    //已移动，清空待上移节点
                    downToUpMoveNodes.clear();
                }
            }
        }
        //现在处理的层级为指定的阈值，处理上移的下层数据
        if (curLevel <= SHOW_LEVEL && !CollectionUtils.isEmpty(afterMoveChild)) {
            curNode.setChildren(afterMoveChild);
        }
        // Empty at levels 1 and 2, since collected fields are cleared once attached; a level-2
        // node therefore returns nothing and the root keeps its children.
        return downToUpMoveNodes;
    }
}
