package cn.com.pelralor.adapter;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import com.drameria.tree.TreeNode;

/**
 * Expandable adapter whose groups are the sub nodes of one TreeNode. The child tag names the sub
 * node of each group that holds its children; subclasses supply the children (getChild,
 * getChildrenCount) and the views.
 */
public abstract class TreeNodeGroupAdapter extends BaseExpandableListAdapter
{
	protected Context mContext;
	
	protected TreeNode mTreeNode;
	
	protected String mChildTag;
	
	public TreeNodeGroupAdapter(Context aContext,TreeNode aTreeNode)
	{
		mContext = aContext;
		mTreeNode = aTreeNode;
	}
	
	public void setChildTag(String aValue)
	{
		mChildTag = aValue;
	}
	
	@Override
	public int getGroupCount() 
	{
		return mTreeNode == null ? 0 : mTreeNode.getSubNodes().size();
	}
	
	@Override
	public TreeNode getGroup(int groupPosition) 
	{
		return mTreeNode.getSubNodes().getTreeNode(groupPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() 
	{
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}
}
