/*
 * Builds a cloud → app → form tree for picking an entity and opens that entity's bound
 * bill-parameter form in an embedded tab. beforeBindData builds the tree once, with every app node
 * left empty. An app's form children are loaded from the metadata tables only when the app is
 * clicked, expanded or hit by a search. The whole tree lives as JSON in the page cache, along with
 * the set of app ids already loaded. Each handler rereads the tree from the cache and writes it
 * back, so the cache is the shared state between events. The cache also holds the last search
 * keyword, its result ids and a cursor, so pressing Enter again with the same text steps through
 * the matches. Only one parameter page is kept open: its page id is cached and that page is closed
 * before the next one opens.
 */
package kd.bos.form.plugin.param;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 单据参数业务处理类
 */
public class BillParamSetPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener,
		TreeNodeQueryListener {
	private static final String KEY_TREEVIEW = "tree";
	private static final String KEY_SEARCH = "searchnode";
	/**
	 * Cache key for the page id of the parameter form now shown in the container;
	 * closeContainerPage reads and removes it.
	 */
	private static final String PAGE_CACHE_ID = "TabParaSettings_PageId";
	/**
	 * Cache key for the whole tree serialized as JSON; any change not written back here is lost on
	 * the next event.
	 */
	private static final String TREE_CACHE = "treeCache";
	/**
	 * The next three keys hold the last search keyword, its ordered result ids, and the index of
	 * the next result to visit.
	 */
	private static final String KEY_SEARCH_CACHE = "keyCache";
	private static final String SEARCH_RESULT_CAHCE = "resultCache";
	private static final String INDEX_CAHCE = "indexCache";
	/**
	 * Node type given to the form nodes built in getChildrenMapByAppIds.
	 */
	private static final String FORM_NODE = "formNode";
	// 已加载的应用节点id
	private static final String LOADED_APP_ID_SET = "LOADED_APP_ID_SET";
	/**
	 * Resource project passed to every ResManager.loadKDString call here.
	 */
	private static final String BOS_PARAMETER = "bos-parameter";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加监听事件
		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		// Click opens a form, node query lazily loads an app on expand, and Enter in the search
		// box runs search.
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);
		Search search = this.getView().getControl(KEY_SEARCH);
		search.addEnterListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		TreeView tree = this.getView().getControl(KEY_TREEVIEW);

		TreeNode root = buildRootNode();
		tree.addNode(root);
		tree.setRootVisible(true);
		tree.focusNode(root);
		// Stores the freshly built tree; getTreeNodeRoot deserializes it for every later event.
		getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
	}

	private TreeNode buildRootNode() {
		// 根节点
		TreeNode root = getCloudAndAppTree();
		if (root != null) {
			// The blank parent id ends the ancestor walk in clickNode, because that loop stops on
			// a blank id.
			root.setId("rootNode");
			root.setText(ResManager.loadKDString("全部", "BillParamSetPlugin_0", BOS_PARAMETER, new Object[0]));
			root.setParentid("");
			// 默认展开根节点
			root.setIsOpened(true);
		}
		return root;
	}

	/**
	 * 查找关键字一样时,只有一个搜索结果时只执行一次搜索逻辑直接定位到结果节点,如果有多个搜索结果时每次往下定位一个结果节点
	 * 
	 * 当搜索关键字和上一次不相同时才会重新进入搜索
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// 获取页面树
		TreeView tree = this.getView().getControl(KEY_TREEVIEW);
		// 获取页面缓存的树结构
		TreeNode root = getTreeNodeRoot();
		// 如果缓存中没有则不进行该次搜索
		if (root == null) {
			return;
		}
		// 获取搜索关键字
		String key = evt.getText();
		// 判空
		if (StringUtils.isBlank(key)) {
			return;
		}
		// Null on the first search, so a first search always takes the else branch.
		String cacheKey = getPageCache().get(KEY_SEARCH_CACHE);

		if (key.equals(cacheKey)) {
			// 获取缓存的搜索结果id
			String resultCache = getPageCache().get(SEARCH_RESULT_CAHCE);
			// The result ids are written together with the keyword in the else branch, so they
			// exist whenever the keyword matches.
			String[] searchNodeIds = SerializationUtils.fromJsonString(resultCache, String[].class);
			// 专属游标指针，顺序移动
			String indexCache = getPageCache().get(INDEX_CAHCE);
			int cachedIndex = Integer.parseInt(indexCache);
			// 搜索结果遍历完毕，提示完成
			if (cachedIndex == searchNodeIds.length) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已经完成搜索。", "BillParamSetPlugin_1", BOS_PARAMETER, new Object[0]));
				// 游标指针重置
				this.getPageCache().put(INDEX_CAHCE, "0");
				return;
			}
			// 否则点击该结果节点
			int currentIndex = cachedIndex;
			TreeNode resultNode = root.getTreeNode(searchNodeIds[currentIndex]);
			clickNode(tree, root, resultNode);
			// 游标指针前移
			IPageCache pageCache = this.getPageCache();
			currentIndex++;
			pageCache.put(INDEX_CAHCE, String.valueOf(currentIndex));
		} else {
			// 搜索对应节点,并返回搜索到的实体id集合
			Set<String> searchedEntitySet = searchNodeByNumberOrName(tree, root, key);
			if (searchedEntitySet.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("搜索不到符合条件的数据。", "BillParamSetPlugin_2", BOS_PARAMETER, new Object[0]));
			} else {
				// 点击第一个结果节点，放入缓存
				String[] searchedEntityIdArray = searchedEntitySet.toArray(new String[0]);
				// Results are already ordered by sortedByNameThenByNumber, so this is the first
				// match in display order.
				TreeNode firstNode = root.getTreeNode(searchedEntityIdArray[0]);
				clickNode(tree, root, firstNode);
				// 结果id放入缓存
				getPageCache().put(SEARCH_RESULT_CAHCE, SerializationUtils.toJsonString(searchedEntityIdArray));
				// 游标指针后移一位
				getPageCache().put(INDEX_CAHCE, String.valueOf(1));
				// 放入本次搜索关键字
				getPageCache().put(KEY_SEARCH_CACHE, key);
			}
		}

	}

	/**
	 * 获取树缓存
	 */
	private TreeNode getTreeNodeRoot() {
		String cache = getPageCache().get(TREE_CACHE);
		// A blank cache makes callers return without acting.
		if (StringUtils.isBlank(cache)) {
			return null;
		}
		return SerializationUtils.fromJsonString(cache, TreeNode.class);
	}

	/**
	 * 点击节点
	 */
	public void clickNode(TreeView tree, TreeNode root, TreeNode node) {
		tree.focusNode(node);
		// 紧邻父节点数据加载
		tree.treeNodeClick(node.getParentid(), node.getId());
		// 展开多级父节点
		if (node.getChildren() == null) {
			String id = node.getParentid();
			// 查找上层父节点树id
			while (StringUtils.isNotBlank(id)) {
				TreeNode parentNode = root.getTreeNode(id, 16);
				tree.expand(parentNode.getId());
				id = parentNode.getParentid();
			}
		} else {
			tree.expand(node.getId());
		}
	}

	/**
	 * 左树点击事件
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		// 获取页面缓存的树结构
		TreeNode treeNodeRoot = getTreeNodeRoot();
		if (treeNodeRoot == null) {
			return;
		}
		// 应用id集合
		Set<String> loadedAppSet = getLoadedAppSet();
		TreeNode currNode = treeNodeRoot.getTreeNode(nodeId);
		// 若节点是appid且未加载表单信息,加载一次该应用下的表单信息
		if (StringUtils.equals(String.valueOf(currNode.getData()), "app")) {
			if (!loadedAppSet.contains(currNode.getId())) {
				String appId = currNode.getId();
				Map<String, List<TreeNode>> childrenMap = this.getChildrenMapByAppIds(new Object[] { appId });

				// An app with no forms gets an empty list, and the tree cache is rewritten before
				// the app is recorded as loaded.
				currNode.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
				// 放入缓存
				getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treeNodeRoot));
				// 更新页面树,并加入缓存
				TreeView tree = this.getView().getControl(KEY_TREEVIEW);
				tree.updateNode(currNode);

				// 更新完,将该应用id放入已加载缓存
				loadedAppSet.add(currNode.getId());
				// Recording the app stops later clicks and searches from querying it again.
				getPageCache().put(LOADED_APP_ID_SET, SerializationUtils.toJsonString(loadedAppSet));
			}
		}

		// Runs for every clicked node; ids that resolve to no entity only close the open parameter
		// page.
		showForm(nodeId);
	}

	/**
	 * 点击树节点根据实体number展示页面，参数
	 * 
	 * @param formId 实体编码
	 */
	private void showForm(String formId) {
		String paramFormId = null;
		// The tree node id is treated as the entity number.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
		if (StringUtils.isBlank(id)) {
			closeContainerPage();
			return;
		}
		EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
		List<EntityItem<?>> items = metadata.getItems();
		MainEntity entity = metadata.getRootEntity();
		// Only bill roots carry a parameter form; any other root leaves paramFormId null and ends
		// in the tip below.
		if (entity instanceof BillEntity) {
			BillEntity billEntity = (BillEntity) entity;
			paramFormId = billEntity.getBillParameter();
		}
		if (StringUtils.isBlank(paramFormId)) {
			this.getView().showTipNotification(ResManager.loadKDString("该表单不支持单据参数配置或者未绑定单据参数表单。",
					"BillParamSetPlugin_3", BOS_PARAMETER, new Object[0]));
			// 调用关闭容器页面方法
			closeContainerPage();
			return;
		}
		showParameterForm(paramFormId, formId, items);
	}

	/**
	 * 关闭容器页面
	 */
	private void closeContainerPage() {
		// Null when no parameter page is open, making the call a no-op.
		String pageId = getPageCache().get(PAGE_CACHE_ID);

		if (pageId != null) {
			Map<String, Object> arg = new HashMap<>();
			arg.put("pageId", pageId);
			IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
			iClientViewProxy.addAction("closeWindow", arg);
			// Removed so that a second call does not try to close the same page again.
			getPageCache().remove(PAGE_CACHE_ID);
		}
	}

	/**
	 * 点击树节点时展示参数
	 * 
	 * @param paramFormId 参数表单id
	 * @param formId 选择的树节点id
	 * @param items 实体元数据项
	 */
	private void showParameterForm(String paramFormId, String formId, List<EntityItem<?>> items) {
		// 先关闭再打开新的
		closeContainerPage();
		if (paramFormId != null) {
			// 创建参数显示对象
			ParameterShowParameter showParameter = new ParameterShowParameter();
			// 以内嵌页签的方式打开
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// Opens inside the container control with key "paramsetting".
			showParameter.getOpenStyle().setTargetKey("paramsetting");
			showParameter.setFormId(paramFormId);
			// Passes the chosen entity number to the parameter form under "bindformid".
			showParameter.setCustomParam("bindformid", formId);
			this.getView().showForm(showParameter);
			// The page id is known only after showForm, so it is cached here for the next
			// closeContainerPage.
			getPageCache().put(PAGE_CACHE_ID, showParameter.getPageId());
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("无法找到参数表单，请先生成参数表单并发布。",
					"BillParamSetPlugin_4", BOS_PARAMETER, new Object[0]));
		}
	}

	/**
	 * 根据用户输入搜索符合条件的树节点,定位到首个结果; 若有多个结果,缓存这些结果,用于用户在搜索栏频繁搜索时,逐个地顺序获取到结果
	 * 
	 * @param tree 树组件
	 * @param root 节点
	 * @param key 搜索关键字
	 */
	private Set<String> searchNodeByNumberOrName(TreeView tree, TreeNode root, String key) {
		// 拼装搜索sql select
		String sql = " select t.FBIZAPPID,tp.fmasterid, t.fid,tl.fname from T_META_MAINENTITYINFO as t "
				+ "left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID "
				+ "left join t_meta_bizapp as tp on t.fbizappid = tp.fid "
				+ " where (t.fid like ? or tl.fname like ? ) and t.FISTEMPLATE = '0' and tl.FLOCALEID=? and "
				+ "((t.FMODELTYPE=? and t.FNUMBERFIELDKEY<>' ' and t.FNAMEFIELDKEY<>' ') or t.FMODELTYPE=?) and t.FID not in ('bos_user_quickentry')";
		// 配置不需要查询的数据的id
		String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
		if (StringUtils.isNotEmpty(sqlStrEntityId)) {
			// Blacklisted entity numbers are appended as given into the SQL text.
			sql += " and t.FID not in (" + sqlStrEntityId + ")";
		}
		SqlParameter[] sqlParams = new SqlParameter[5];
		sqlParams[0] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
		sqlParams[1] = new SqlParameter(Types.VARCHAR, "%" + key + "%");
		// The current request language selects which localized name row is matched.
		sqlParams[2] = new SqlParameter(Types.VARCHAR, RequestContext.get().getLang().name());
		sqlParams[3] = new SqlParameter(Types.VARCHAR, "BaseFormModel");
		sqlParams[4] = new SqlParameter(Types.VARCHAR, "BillFormModel");
		// 按应用id归集搜索到的实体id和名称
		ResultSetHandler<Map<String, Map<String, String>>> action = rs -> {
			Map<String, Map<String, String>> entitiesByApp = new HashMap<>(16);
			while (rs.next()) {
				String nowAppId = rs.getString(1);
				String masterAppId = rs.getString(2);
				String appId = nowAppId;
				// 若有masterid,则将其用作应用id
				if (StringUtils.isNotBlank(masterAppId)) {
					appId = masterAppId;
				}
				String formId = rs.getString(3);
				String name = rs.getString(4) == null ? "" : rs.getString(4);
				// The per-app map is created on first sight; a repeated form id keeps the last
				// name read.
				Map<String, String> entityMap = entitiesByApp.getOrDefault(appId, new HashMap<>(0));
				entityMap.put(formId, name);
				entitiesByApp.put(appId, entityMap);
			}
			return entitiesByApp;
		};
		Map<String, Map<String, String>> searchMap = DB.query(DBRoute.meta, sql, sqlParams, action);
		// 找到对应的应用节点，加载对应实体节点
		Set<String> loadedAppSet = getLoadedAppSet();
		// Only apps not loaded yet are queried for children; loaded apps keep the children already
		// in the cached tree.
		Set<String> toLoadAppId = new LinkedHashSet<>(16);
		for (String appId : searchMap.keySet()) {
			if (!loadedAppSet.contains(appId)) {
				toLoadAppId.add(appId);
			}
		}
		Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(toLoadAppId.toArray());
		Iterator<Entry<String, Map<String, String>>> iterator = searchMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Map<String, String>> entry = iterator.next();
			String appId = entry.getKey();
			// 搜索到的实体
			Map<String, String> searchEntityIdSetMap = entry.getValue();
			// 获取应用节点
			TreeNode appNode = root.getTreeNode(appId);
			// 若不存在应用节点,去除该部分搜索信息
			if (appNode == null) {
				iterator.remove();
				continue;
			}
			// 加载应用节点
			List<TreeNode> nodeList = childrenMap.getOrDefault(appId, new ArrayList<>(0));
			// An empty list means the app was already loaded or returned no forms, so the existing
			// children are kept.
			if (nodeList.isEmpty()) {
				nodeList = appNode.getChildren();
			}
			appNode.setChildren(nodeList);
			// 只保留应用节点下存在的实体
			Set<String> entityIdSet = nodeList.stream().map(TreeNode::getId).collect(Collectors.toSet());
			// Hits are narrowed to ids that exist as child nodes, so root.getTreeNode can always
			// find each returned id.
			searchEntityIdSetMap.entrySet().removeIf(searchEntity -> !entityIdSet.contains(searchEntity.getKey()));
		}
		// The client tree is refreshed only when new children were actually queried.
		if (!CollectionUtils.isEmpty(childrenMap)) {
			tree.updateNode(root);
		}
		// 将结果按应用和实体排序
		Set<String> res = sortedByNameThenByNumber(searchMap);
		// 更新已加载集合及树缓存
		loadedAppSet.addAll(toLoadAppId);
		getPageCache().put(LOADED_APP_ID_SET, SerializationUtils.toJsonString(loadedAppSet));
		getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
		return res;
	}

	/**
	 * 排序，每个应用内的实体先按名称、再按编码排序
	 */
	private Set<String> sortedByNameThenByNumber(Map<String, Map<String, String>> searchMap) {
		Set<String> res = new LinkedHashSet<>(16);
		for (Entry<String, Map<String, String>> entry : searchMap.entrySet()) {
			Map<String, String> entityIdMap = entry.getValue();
			Set<String> entityIds = entityIdMap.keySet();
			// Example: entries ("b","Order"), ("a","Order") and ("c","Bill") sort to c, a, b: by
			// name first, then by id for equal names.
			List<String> sortedIds = Arrays.stream(entityIds.toArray(new String[0])).sorted((entityId1, entityId2) -> {
				String name1 = String.valueOf(entityIdMap.get(entityId1));
				String name2 = String.valueOf(entityIdMap.get(entityId2));
				int compareTo = name1.compareTo(name2);
				if (compareTo == 0) {
					compareTo = entityId1.compareTo(entityId2);
				}
				return compareTo;
			}).collect(Collectors.toList());
			res.addAll(sortedIds);
		}
		return res;
	}

	/**
	 * 查找已加载的应用id集合
	 */
	private Set<String> getLoadedAppSet() {
		// With nothing cached an empty set is returned, so nothing counts as loaded.
		Set<String> loadedAppSet = new LinkedHashSet<>(16);
		String loadAppIdSetJson = getPageCache().get(LOADED_APP_ID_SET);
		// 已加载应用id
		if (StringUtils.isNotBlank(loadAppIdSetJson)) {
			loadedAppSet = SerializationUtils.fromJsonString(loadAppIdSetJson, Set.class);
		}
		return loadedAppSet;

	}

	/**
	 * 按应用id查询其下的表单节点
	 *
	 * @return key 应用id value 这些应用id下的树形结构
	 */
	private Map<String, List<TreeNode>> getChildrenMapByAppIds(Object[] appIds) {
		// With no ids the method returns an empty map instead of running the query; search passes
		// an empty array once every hit app is loaded.
		if (appIds == null || appIds.length == 0) {
			return new HashMap<>(0);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select t.FID, t.FBIZAPPID, tl.FNAME, te.fdata, tp.fmasterid from T_META_MAINENTITYINFO as t ")
				.append("left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID ")
				.append("left join t_meta_bizapp as tp on  t.fbizappid = tp.fid ")
				.append("left join t_meta_entity as te on t.fid = te.fnumber ").append(" where (")
				.appendIn("t.fbizappid", appIds).append(" or ").appendIn("tp.fmasterid", appIds).append(")")
				.append(" and t.FISTEMPLATE = '0' and tl.FLOCALEID='" + RequestContext.get().getLang().name() + "' and ")
				.append("((t.FMODELTYPE='BaseFormModel' and t.FNUMBERFIELDKEY<>' ' and t.FNAMEFIELDKEY<>' ') or ")
				.append("t.FMODELTYPE='BillFormModel' ) ");
		String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
		if (StringUtils.isNotEmpty(sqlStrEntityId)) {
			sqlBuilder.append(" and t.FID not in (" + sqlStrEntityId + ")");
		}
		// This condition on the left-joined t_meta_entity also drops rows with no matching te row.
		sqlBuilder.append(" and te.ftype = 20");
		ResultSetHandler<Map<String, List<TreeNode>>> action = rs -> {
			Map<String, List<TreeNode>> appNodesMap = new HashMap<>(16);
			while (rs.next()) {
				String fid = rs.getString(1);
				String fdata = rs.getString(4);
				// Rows without entity data or an id get no node.
				if (StringUtils.isBlank(fdata) || StringUtils.isBlank(fid)) {
					continue;
				}
				TreeNode node = new TreeNode();
				String name = rs.getString(3) == null ? "" : rs.getString(3);
				node.setText(name);

				String fmasterid = rs.getString(5);

				// The parent id is also the map key, so forms of a child app are keyed under its
				// master id.
				if (StringUtils.isBlank(fmasterid)) {
					node.setParentid(rs.getString(2));
				} else {
					node.setParentid(fmasterid);
				}
				node.setId(fid);
				// 设置节点类型
				node.setType(FORM_NODE);
				List<TreeNode> treeNodes = appNodesMap.getOrDefault(node.getParentid(), new ArrayList<>(10));
				treeNodes.add(node);
				appNodesMap.put(node.getParentid(), treeNodes);
			}
			for (Entry<String, List<TreeNode>> entry : appNodesMap.entrySet()) {
				List<TreeNode> treeNodes = entry.getValue();
				// Within each app, nodes are sorted by text and then id; text is never null
				// because null names became "".
				treeNodes.sort(Comparator.comparing(TreeNode::getText).thenComparing(TreeNode::getId));
			}
			return appNodesMap;
		};
		return DB.query(DBRoute.meta, sqlBuilder, action);
	}

	/**
	 * 获取云-应用树
	 */
	private TreeNode getCloudAndAppTree() {
		// 云和应用id为null,访问标识为app
		TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
		// 根据用户过滤云和应用节点
		filterCloudAndAppNodes(treeRoot);

		// 父节点不加载子应用节点信息
		List<TreeNode> cloudList = treeRoot.getChildren();
		// Clouds without apps were removed by filterCloudAndAppNodes, so each appList here has
		// entries.
		for (TreeNode cloudNode : cloudList) {
			List<TreeNode> appList = cloudNode.getChildren();
			for (TreeNode appNode : appList) {
				// Empty child lists make form nodes come only from the lazy loads in the click,
				// expand and search handlers.
				appNode.setChildren(new ArrayList<>(0));
			}

		}

		return treeRoot;
	}

	/**
	 * 去除无权限显示的树节点, 去除客户不使用的树节点
	 * 
	 * @param root 树根节点
	 */
	private void filterCloudAndAppNodes(TreeNode root) {
		// 去除无权限显示的树节点
		List<TreeNode> cloudNodes = root.getChildren();
		TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
		// The filtered list replaces the root's children; removeEmptyCloudNode later removes from
		// this same list in place.
		cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
		root.setChildren(cloudNodes);
		// 云节点过滤之后，遍历的应用节点
		for (TreeNode cloudNode : cloudNodes) {
			List<TreeNode> appNodes = cloudNode.getChildren();
			// Clouds with no apps are skipped here and then removed by removeEmptyCloudNode.
			if (CollectionUtils.isEmpty(appNodes)) {
				continue;
			}
			appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
			cloudNode.setChildren(appNodes);
		}

		// 移除为空的云节点
		this.removeEmptyCloudNode(cloudNodes);
	}

	/**
	 * 移除为空的云节点
	 */
	private void removeEmptyCloudNode(List<TreeNode> cloudNodes) {
		if (CollectionUtils.isEmpty(cloudNodes)) {
			return;
		}
		Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
		while (cloudIterator.hasNext()) {
			TreeNode cloud = cloudIterator.next();
			List<TreeNode> appNodes = cloud.getChildren();
			if (CollectionUtils.isEmpty(appNodes)) {
				// Removing through the iterator edits the root's child list directly, so that list
				// must be mutable.
				cloudIterator.remove();
			}
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		TreeView tree = (TreeView) evt.getSource();
		String nodeId = (String) evt.getNodeId();
		// 获取页面缓存的树结构
		TreeNode treeNodeRoot = getTreeNodeRoot();
		if (treeNodeRoot == null) {
			return;
		}
		// depth==5
		TreeNode node = treeNodeRoot.getTreeNode(nodeId, 5);
		if (node == null) {
			return;
		}
		Set<String> loadedAppSet = getLoadedAppSet();
		String data = String.valueOf(node.getData());
		// 若节点是appid且未加载子节点
		if (StringUtils.equals(data, "app")) {
			if (!loadedAppSet.contains(nodeId)) {
				String appId = node.getId();
				Map<String, List<TreeNode>> childrenMap = this.getChildrenMapByAppIds(new Object[] { appId });

				node.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
				// 放入缓存
				getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treeNodeRoot));
				tree.updateNode(node);
				tree.expand(nodeId);
				return;
			}
		}
		// Loaded apps and every other node are only expanded, with no query.
		tree.expand(nodeId);
	}

}
