/*
 * Carries per-application state for the parameter copy screens as a serializable bean: an
 * application's identity and display name, the form used to batch-configure its parameters, its
 * tree node, a loaded flag and a query index. It has no logic beyond getters and setters.
 */
package kd.bos.form.plugin.param.copy;

import java.io.Serializable;

import kd.bos.entity.tree.TreeNode;

public class AppParamInfo implements Serializable {

	/**
	 * 应用id
	 */
	private String appId;

	/**
	 * 应用树结点
	 */
	private TreeNode appNode;

	/**
	 * 应用名称
	 */
	private String appName;

	/**
	 * 应用参数批量配置单据标识
	 */
	private String paramFormId;

	/**
	 * 该应用参数树是否已加载
	 */
	private boolean loaded;

	/**
	 * 已查询组织参数树的索引
	 */
	private int index;

	public AppParamInfo() {
	}

	/**
	 * Leaves appNode null, loaded false and index 0 until their setters are called.
	 */
	public AppParamInfo(String appId, String appName, String paramFormId) {
		this.appId = appId;
		this.appName = appName;
		this.paramFormId = paramFormId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getParamFormId() {
		return paramFormId;
	}

	public TreeNode getAppNode() {
		return appNode;
	}

	public void setAppNode(TreeNode appNode) {
		this.appNode = appNode;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setParamFormId(String paramFormId) {
		this.paramFormId = paramFormId;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
