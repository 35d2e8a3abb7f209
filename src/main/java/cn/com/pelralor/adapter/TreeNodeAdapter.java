/*
 * Base list adapter that shows a tree node's children in rows of mStep nodes.
 */
package cn.com.pelralor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drameria.tree.TreeNode;

public abstract class TreeNodeAdapter extends BaseAdapter
{	
	protected Context mContext;
	
	protected TreeNode mTreeNode;
	
	/**
	 * Number of children per row.
	 */
	protected int mStep = 1;
	
	public TreeNodeAdapter(Context aContext,TreeNode aTreeNode, int aStep)
	{	
		mContext = aContext;
		mTreeNode = aTreeNode;
		mStep = aStep;
	}
	
	public void setTreeNode(TreeNode aValue)
	{
		mTreeNode = null;
		mTreeNode = aValue;
		this.notifyDataSetChanged();
	} 
	
	public TreeNode getTreeNode()
	{
		return mTreeNode;
	} 
	
	@Override
	public int getCount() 
	{
		// Rounds partial rows up: 7 children with step 3 give 3 rows, and a null node gives 0.
		return (mTreeNode==null?0:(int) Math.ceil(mTreeNode.getSubNodes().size()*1.0f / mStep * 1.0f));
	}
	
	@Override
	public TreeNode getItem(int position) 
	{
		// Returns the first child of the row; with step 3, rows 0, 1 and 2 start at children 0, 3
		// and 6.
		return mTreeNode.getSubNodes().getTreeNode(position*mStep);
	} 
	
	public TreeNode getAbsItem(int index) 
	{
		// Reads a child by its own index, ignoring the step.
		return mTreeNode.getSubNodes().getTreeNode(index);
	} 

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent) ;	
	
}
