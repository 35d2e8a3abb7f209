/*
 * List adapter that hands counting, item lookup and filtering to one SpellFilter over the same
 * tree node, and refreshes the view after each filter run or flag change; subclasses supply
 * getView().
 */
package cn.com.pelralor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drameria.tree.TreeNode;

@SuppressLint("UseSparseArrays") 
public abstract class SpellFilterAdapter extends TreeNodeAdapter
{	
	private SpellFilter mFilter;
	
	public void setFiltered(boolean aValue)
	{
		mFilter.setFiltered(aValue);		
		this.notifyDataSetChanged();
	}
	
	public boolean getFiltered()
	{
		return mFilter.getFiltered();
	}
	
	/**
	 * Only rebuilds the filter's sort keys; the node the filter reads stays the same.
	 */
	public void setRootNode(TreeNode aValue)
	{
		mFilter.setRootNode(aValue);
	}
	
	@Override
	public void setTreeNode(TreeNode aValue)
	{
		// The base class stores the node and notifies, then the filter switches to the same node
		// and rebuilds its keys.
		super.setTreeNode(aValue);
		mFilter.setTreeNode(aValue);
	}
	
	public SpellFilterAdapter(Context aContext,TreeNode aTreeNode, String aName,String aCodeTag)
	{
		super(aContext,aTreeNode,1);	
		mFilter = new SpellFilter(aTreeNode,aName,aCodeTag);		
	}
	
	
	@Override
	public int getCount() 
	{
		return mFilter.getCount();
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	@Override
	public TreeNode getItem(int position) 
	{
		return mFilter.getItem(position);
	} 
	
	public void filter(String aValue,int start)
	{
		mFilter.filter(aValue, start);
		this.notifyDataSetChanged();
	}
			
}
