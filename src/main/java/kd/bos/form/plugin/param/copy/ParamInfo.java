/*
 * Plain serializable bean for one chosen parameter item; setters store values as given with no
 * checks, so any field left unset stays null.
 */
package kd.bos.form.plugin.param.copy;

import java.io.Serializable;

/**
 * 选中的参数项：参数树结点id、参数字段标识、所属应用id和参数名称。
 */
public class ParamInfo implements Serializable {

	/**
	 * Fixed serialization version; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 参数树结点id
	 */
	private String id;

	/**
	 * 参数字段标识
	 */
	private String fieldKey;

	/**
	 * 应用id
	 */
	private String appId;

	/**
	 * 参数名称
	 */
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
