/*
 * Serializable holder for a tree search: the search text, the matched nodes and the index position
 * among them. Fields are public, and the no-argument constructor keeps an empty result list.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class SearchResult implements Serializable {
    // 搜索结果索引顺序
    public int index;
    // 搜索词
    public String searchText;
    // 搜索结果
    public List<TreeNode> result = new ArrayList<>(0);

    public SearchResult() {
    }

    public SearchResult(int index, String searchText, List<TreeNode> result) {
        this.index = index;
        this.searchText = searchText;
        this.result = result;
    }
}
