/*
 * Per-org selection settings, deserialized from the fparamconfig JSON column by
 * GroupControlUtil.getParamGroupControlConfig: the display order, the field keys of the selected
 * parameters, and which of them sync to subordinates. Defaults are an order of zero and empty
 * collections.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectParamConfig {
    /**
     * 排序
     */
    private int order;
    /**
     * 已选参数，存的是参数的fieldkey
     */
    private List<String> selectedParams = new ArrayList<>(10);
    /**
     * 下级自动同步参数，存的是参数的fieldkey，是否自动同步
     */
    private Map<String, Boolean> syncParams = new HashMap<>(16);

    public List<String> getSelectedParams() {
        return selectedParams;
    }

    public void setSelectedParams(List<String> selectedParams) {
        this.selectedParams = selectedParams;
    }

    public Map<String, Boolean> getSyncParams() {
        return syncParams;
    }

    public void setSyncParams(Map<String, Boolean> syncParams) {
        this.syncParams = syncParams;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
