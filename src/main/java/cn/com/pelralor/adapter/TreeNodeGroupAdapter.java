package cn.com.pelralor.adapter;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import com.drameria.tree.TreeNode;

/**
 * Expandable adapter whose groups are the sub nodes of one TreeNode. The child tag names the sub
 * node of each group that holds its children; subclasses supply the children and the views.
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
	
	/**
	 * The node holding a group's children: its sub node named by the child tag, or the group itself
	 * when no tag is set.
	 */
	protected TreeNode getChildRoot(int groupPosition)
	{
		TreeNode lNode = getGroup(groupPosition);
		if((mChildTag != null)&&!mChildTag.equals(""))
		{
			lNode = lNode.getSubNodes().returnTreeNode(mChildTag);
		}
		return lNode;
	}
	
	@Override
	public TreeNode getChild(int groupPosition, int childPosition) 
	{
		return getChildRoot(groupPosition).getSubNodes().getTreeNode(childPosition);
	}
	
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		TreeNode lNode = getChildRoot(groupPosition);
		return lNode == null ? 0 : lNode.getSubNodes().size();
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
