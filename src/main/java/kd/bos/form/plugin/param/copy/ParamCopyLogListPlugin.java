/*
 * Filters the parameter-copy log list to one copy record when the caller passes paramcopybasedata.
 * When orgs are not a tree, it also shows the parameter root org in the source org column under
 * the virtual root org's name.
 */
package kd.bos.form.plugin.param.copy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;

public class ParamCopyLogListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Object paramcopybasedata = this.getView().getFormShowParameter().getCustomParam("paramcopybasedata");
		// Without this custom param, the list is not narrowed.
		if (StringUtils.isNotBlank(paramcopybasedata)) {
			e.addCustomQFilter(new QFilter("paramcopybasedata", "=", paramcopybasedata));
		}

	}

	@Override
	public void packageData(PackageDataEvent e) {
		// The format value is set before the base packageData runs.
		setSourceOrgFormatValue(e);
		super.packageData(e);
	}

	// Without a tree org structure the parameter root org is shown under the virtual root org's name.
	private void setSourceOrgFormatValue(PackageDataEvent e) {

		if (!(e.getSource() instanceof ColumnDesc)) {
			return;
		}

		if (ParameterOrgUtils.isTreeOrg()) {
			return;
		}

		long paramRootOrgId = ParameterOrgUtils.getParamRootOrgId();

		ColumnDesc columnDesc = (ColumnDesc) e.getSource();
		if (!"sourceorg.name".equals(columnDesc.getKey())) {
			return;
		}

		DynamicObject rowData = e.getRowData();
		if (rowData == null) {
			return;
		}

		long souurceorg_id = rowData.getLong("sourceorg_id");
		// Rows for other orgs keep their own name.
		if (paramRootOrgId == souurceorg_id) {
			e.setFormatValue(ParameterOrgUtils.getVirtualRootOrg().getName());
		}

	}
}
