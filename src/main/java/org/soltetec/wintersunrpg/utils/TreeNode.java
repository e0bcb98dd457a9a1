package org.soltetec.wintersunrpg.utils;

import app.item.Item;

/** Represents a node in a tree of items. The tree has a maximum depth of 
 * TreeNode.DEPTH_LIMIT.
 */
public class TreeNode {

    /** The maximum number of branch levels
     */
    public static final int DEPTH_LIMIT = 3;
    
    /** The child items of this node
     */
    protected Item[] children;
    /** The head of the tree
     */
    protected Item head;
    /** The level of the tree.
     */
    protected int level=0;
    /** The count at this level.
     */
    protected int count=0;
    /** A label for this root object
     */
    protected String label;
    
    /**
     * Values are stored as given, and keeping level within DEPTH_LIMIT is left to whoever builds
     * the node. children is kept by reference, so later writes to that array show through
     * getChild.
     */
    public TreeNode( Item[] children, Item head, int level, int count, String label ) {
        this.children = children;
        this.head = head;
        this.level = level;
        this.count = count;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    /** Get the object at the head of the tree
     * @return The head
     */
    public Item getHead() { return head; };

    /** returns the level of this tree object.
     */
    public int getLevel() { return level; }
    /** The count at this level
     */
    public int getCount() { return count; }

    /** Gets the specified child
     * @return {@link Item}
     */
    public Item getChild( int n ) { return children[n]; }
    
}
