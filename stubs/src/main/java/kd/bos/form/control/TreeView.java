// Stand-in for the host platform's tree control: its nodes, the focused and checked nodes, and node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener(listener);
    }

    /**
     * This stub ignores the argument and keeps no root flag, unlike the host platform's tree,
     * which shows or hides its root node by it.
     */
    public void setRootVisible(boolean rootVisible) {
    }

    /** Puts the node, with its children, in place of the node with its id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (node.getId().equals(nodes.get(i).getId())) {
                nodes.set(i, node);
                return;
            }
            replace(nodes.get(i), node);
        }
    }

    private static void replace(TreeNode parent, TreeNode node) {
        List<TreeNode> children = parent.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            if (node.getId().equals(children.get(i).getId())) {
                children.set(i, node);
                return;
            }
            replace(children.get(i), node);
        }
    }

    /** A user's expanding of a node: the listeners are asked for its children. */
    public void userExpand(String nodeId) {
        TreeNode node = findNode(nodeId);
        for (TreeNodeQueryListener listener : listenersOf(TreeNodeQueryListener.class)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
        }
    }

    /** A node goes under the node its parent id names, when the tree has it; else at the top. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null || node.getParentid().isEmpty() ? null : findNode(node.getParentid());
        if (parent == null) {
            nodes.add(node);
        } else if (parent.getChildren() == null || parent.getChildren().stream().noneMatch(c -> node.getId().equals(c.getId()))) {
            parent.addChild(node);
        }
    }

    public void addNodes(List<TreeNode> treeNodes) {
        treeNodes.forEach(this::addNode);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        addListener(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNode = null;
        treeState.checkedNodeIds.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node with that id anywhere in the tree, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode root : nodes) {
            TreeNode found = find(root, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TreeNode find(TreeNode node, String id) {
        if (id != null && id.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        focus.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        treeState.focusNode = focus;
    }

    public void expand(String nodeId) {
        treeState.expandedNodeIds.add(nodeId);
    }

    public void checkNodes(List<TreeNode> treeNodes) {
        treeNodes.forEach(node -> treeState.checkedNodeIds.add(node.getId()));
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodeIds.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    /** A user's check (or uncheck) of a node's box, which also selects the node; the listeners hear it. */
    public void userCheck(String nodeId, boolean checked) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("No node " + nodeId + " in the tree " + getKey());
        }
        focusNode(node);
        if (checked) {
            treeState.checkedNodeIds.add(nodeId);
        } else {
            treeState.checkedNodeIds.remove(nodeId);
        }
        for (TreeNodeCheckListener listener : listenersOf(TreeNodeCheckListener.class)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, node.getParentid(), nodeId, checked));
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on a node, by a user or from code: the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener listener : listenersOf(TreeNodeClickListener.class)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** A user's click on a node: it takes the focus, then the listeners hear it. */
    public void userClick(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("No node " + nodeId + " in the tree " + getKey());
        }
        focusNode(node);
        treeNodeClick(node.getParentid(), nodeId);
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (TreeNode node : nodes) {
            describe(node, 0, text);
        }
        return text.toString();
    }

    private void describe(TreeNode node, int depth, StringBuilder text) {
        boolean focused = treeState.focusNode != null && node.getId() != null && node.getId().equals(treeState.focusNode.get("id"));
        text.append('\n').append("  ".repeat(depth + 2)).append(focused ? "> " : "- ").append(node.getText())
                .append(" [").append(node.getId()).append(']').append(treeState.checkedNodeIds.contains(node.getId()) ? " (checked)" : "");
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                describe(child, depth + 1, text);
            }
        }
    }

    /** The state of a tree: focused node, checked and expanded node ids. */
    public class TreeState {

        private Map<String, Object> focusNode;
        private final Set<String> checkedNodeIds = new LinkedHashSet<>();
        private final Set<String> expandedNodeIds = new LinkedHashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /** The checked nodes, each as {id, text, parentid}. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> checked = new ArrayList<>();
            for (String id : checkedNodeIds) {
                TreeNode node = findNode(id);
                Map<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("text", node == null ? id : node.getText());
                map.put("parentid", node == null ? null : node.getParentid());
                checked.add(map);
            }
            return checked;
        }

        /** The selected (focused) node, as a list of ids. */
        public List<String> getSelectedNodeId() {
            List<String> selected = new ArrayList<>();
            if (focusNode != null) {
                selected.add((String) focusNode.get("id"));
            }
            return selected;
        }

        public Set<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }
    }
}
