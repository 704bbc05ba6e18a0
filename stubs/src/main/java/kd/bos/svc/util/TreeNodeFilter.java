// Stand-in for the host platform's cloud/app tree filter: the stand-in hides no cloud or app, so both filters hand the list back.
package kd.bos.svc.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeFilter {

    public List<TreeNode> filterCloudTreeNode(List<TreeNode> cloudNodes) {
        return cloudNodes;
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> appNodes) {
        return appNodes;
    }
}
