/*
 * Passes a collection of tree nodes to an ItemList. setNodes runs inside a Runnable given to
 * WinterSun's postOnUi rather than on the calling thread.
 */
package org.soltetec.wintersunrpg.communications.callback;

import java.util.Collection;

import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.utils.ItemList;
import org.soltetec.wintersunrpg.utils.TreeNode;

public class ItemListCallback {


    private ItemList target;

    public ItemListCallback(ItemList itemList) {
        this.target = itemList;
    }

    public void dispatch(Collection<TreeNode> nodes) {

        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {
                target.setNodes(nodes);
            }
        });
    }
}
