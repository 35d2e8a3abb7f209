/*
 * A named tree node modelled on an XML element. It holds a name, a text value, string attributes,
 * an owned list of children and a link to its parent, plus flags that TreeNodes reads when writing
 * XML or JSON. Each node creates its own child list and marks itself as that list's owner, so
 * additions made through the list can set parent links. Parent links are set only by AddSubNode
 * and insertSubNode.
 */
package com.drameria.tree;

import java.io.Serializable;
import java.util.Hashtable;

public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = "";
    private boolean isCData = false;
    /**
     * For a node with children, Nodes2JSON writes a JSON array instead of an object when this is
     * set.
     */
    private boolean isArray;
    /**
     * When set, Nodes2JSON runs the value through Long.parseLong, so a non-numeric value throws
     * NumberFormatException.
     */
    private boolean mIsInteger;
    private Object mTag;
    /**
     * Public so the XML reader can append text to it directly.
     */
    public String value = "";
    //Nodes的索引
    private int index = -1;
    private TreeNode parent = null;
    private int state;
    protected TreeNodes subnodes = new TreeNodes();
    //为该节点设定属性
    private Hashtable<String, String> attribute;
    public void setIsInteger(boolean aValue) {
    	mIsInteger = aValue;
    }
    
    public boolean getIsInteger() { 
    	return mIsInteger;
    }
    public void setTag(Object aValue) {
    	mTag = aValue;
    }
    
    public Object getTag() {
    	return mTag;
    }
    public void setIsArray(boolean aValue) {
    	isArray = aValue;
    }
    
    public boolean getIsArray() {
    	return isArray;
    }
    
    public TreeNode() {
        // Links the child list back to this node so TreeNodes can attach new children through
        // AddSubNode.
        subnodes.setOwner(this);
        name = "";
        value = "";
        attribute = new Hashtable<String, String>();
    }

    public TreeNode(String name, String value) {
        subnodes.setOwner(this);
        this.name = name;
        this.value = value;
        attribute = new Hashtable<String, String>();
    }

    /// <summary>
    /// 节点名称 相当于XML的节点名
    /// </summary>
    public String getName() {
        return name;
    }
    public void setName(String value) {
        name = value;
    }
    
    public void setIsCData(boolean value) {
        isCData = value;
    }
    
    public boolean getIsCData() { 
        return isCData;
    }

    /// <summary>
    /// 节点值，相当于XML的节点值
    /// </summary>
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /// <summary>
    /// 该节点在父节点的索引值
    /// </summary>
    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setState(int value) {
        state = value;
    }

    public int getState() {
        return state;
    }

    /// <summary>
    /// 子节点
    /// </summary>
    public TreeNodes getSubNodes() {
        return subnodes;
    }

    /// <summary>
    /// 属性
    /// </summary>
    public Hashtable<String, String> getAttribute() {
        return attribute;
    }

    /// <summary>
    /// 父节点
    /// </summary>
    public TreeNode getParent() {
        return parent;
    }

    /// <summary>
    /// 为该节点添加子节点（自动设置ParentNode）
    /// </summary>
    public void AddSubNode(TreeNode node) {
        this.subnodes.add(node);
        node.parent = this;
    }
    
    public void insertSubNode(TreeNode node, int index) {
        // Vector rules apply: an index equal to the child count appends, and a larger one throws
        // ArrayIndexOutOfBoundsException.
        this.subnodes.getNodes().insertElementAt(node, index);
        node.parent = this;
    }

    /// <summary>
    /// 删除该节点的子节点
    /// </summary>
    public void DelSubNode(TreeNode node) {
        subnodes.Del(node);
    }

    public void DelSubNode(int idx) {
    	subnodes.Del(idx);
    }
    
    /// <summary>
    /// 清除该节点的子节点
    /// </summary>
    public void ClearSubNode() {
        subnodes.Clear();
    }
   
}
