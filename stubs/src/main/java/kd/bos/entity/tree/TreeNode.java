// Stand-in for the host platform's tree node: id, parent id, text, type, data and children; a bean fastjson can write and read.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String type;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentId, String id, String text, Object data) {
        this(parentId, id, text);
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The child nodes, or null for a node that was never given any. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }

    /** This node or the first node below it with that id, at any depth; null when there is none. */
    public TreeNode getTreeNode(String id) {
        return getTreeNode(id, Integer.MAX_VALUE);
    }

    /** This node or the first node with that id at most depth levels below it; null when there is none. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nodes from a child of this node down to the node with that id, in that order; empty when there is none. */
    public List<TreeNode> getChildPathNodes(String id) {
        for (int i = 0; children != null && i < children.size(); i++) {
            TreeNode child = children.get(i);
            List<TreeNode> below = id.equals(child.id) ? new ArrayList<>() : child.getChildPathNodes(id);
            if (id.equals(child.id) || !below.isEmpty()) {
                below.add(0, child);
                return below;
            }
        }
        return new ArrayList<>();
    }

    /** Adds this node and the nodes below it whose text contains the text, parents first, until the list holds max nodes. */
    public void getTreeNodeListByText(List<TreeNode> nodes, String text, int max) {
        iterate(Integer.MAX_VALUE, node -> {
            if (nodes.size() < max && node.getText() != null && node.getText().contains(text)) {
                nodes.add(node);
            }
        });
    }

    /** Hands this node and the nodes at most depth levels below it, parents first, to the action. */
    public void iterate(int depth, Consumer<TreeNode> action) {
        action.accept(this);
        if (depth > 0 && children != null) {
            for (TreeNode child : new ArrayList<>(children)) {
                child.iterate(depth - 1, action);
            }
        }
    }

    @Override
    public String toString() {
        return id + "(" + text + ")";
    }
}
