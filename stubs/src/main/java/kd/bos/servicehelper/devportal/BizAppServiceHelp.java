// Stand-in for the host platform's business app helper: apps of bos_devportal_bizapp, and the tree of clouds and apps.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    public static final String ROOT_ID = "/biz";
    public static final String CLOUD = "cloud";
    public static final String APP = "app";

    /** The id of the app with that number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObjectCollection apps = ORM.create().query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }

    /**
     * The root node "/biz" whose children are the clouds, by number, each holding its apps (those whose bizcloud is the
     * cloud), by number. A cloud node is a top-level node (blank parent id) with type and data "cloud" and a child list
     * (maybe empty); an app node has type and
     * data "app", the cloud id as parent id and no child list. A given cloud id or app id keeps only that cloud or app;
     * level "cloud" leaves the apps out. The text and the three flags are taken and not used: the stand-in shows every
     * cloud and app, deployed or not.
     */
    public static TreeNode getSubsysTree(String cloudId, String appId, String text, String level,
                                         boolean flag1, boolean flag2, boolean flag3) {
        TreeNode root = new TreeNode("", ROOT_ID, "");
        root.setChildren(new ArrayList<>());
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        QFilter cloudFilter = StringUtils.isBlank(cloudId) ? null : new QFilter("id", "=", cloudId);
        for (DynamicObject cloud : ORM.create().query("bos_devportal_bizcloud", "id,name", new QFilter[]{cloudFilter}, "number")) {
            TreeNode node = node("", cloud.getString("id"), cloud.getString("name"), CLOUD);
            node.setChildren(new ArrayList<>());
            clouds.put(node.getId(), node);
            root.addChild(node);
        }
        if (CLOUD.equals(level)) {
            return root;
        }
        QFilter appFilter = StringUtils.isBlank(appId) ? null : new QFilter("id", "=", appId);
        for (DynamicObject app : ORM.create().query("bos_devportal_bizapp", "id,name,bizcloud", new QFilter[]{appFilter}, "number")) {
            TreeNode cloud = clouds.get(app.getString("bizcloud"));
            if (cloud != null) {
                cloud.addChild(node(cloud.getId(), app.getString("id"), app.getString("name"), APP));
            }
        }
        if (StringUtils.isNotBlank(appId)) {
            root.getChildren().removeIf(cloud -> cloud.getChildren().isEmpty());
        }
        return root;
    }

    private static TreeNode node(String parentId, String id, String text, String type) {
        TreeNode node = new TreeNode(parentId, id, text, type);
        node.setType(type);
        return node;
    }
}
