/*
 * Expandable-list adapter whose children come from one SpellFilter per group: a query typed once
 * filters every group, and each group's child count and child lookup read that group's filter.
 */
package cn.com.pelralor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drameria.tree.TreeNode;

import java.util.ArrayList;

/**
 * Expandable adapter that keeps one SpellFilter per group. getChild and getChildrenCount index
 * filters by groupPosition, so a group without the child node gets a filter over no nodes.
 */
public abstract class SpellFilterGroupAdapter extends TreeNodeGroupAdapter  
{
	/**
	 * One filter per root child, in the same order, so groupPosition indexes it directly; the list
	 * is built only in the constructor.
	 */
	private ArrayList<SpellFilter> mSpellFilterList;
	
	public SpellFilterGroupAdapter(Context aContext,TreeNode aTreeNode, String aChildTag,String aName,String aCodeTag)
	{
		super(aContext,aTreeNode);
		mSpellFilterList = new ArrayList<SpellFilter>();
		this.setChildTag(aChildTag);
		
		int lCount = aTreeNode.getSubNodes().size();
		for(int i=0;i<lCount;i++)
		{
			TreeNode lNode = aTreeNode.getSubNodes().getTreeNode(i);
			// With a child tag, the filter works on that named child of the group node; without
			// one, on the group node itself.
			if((aChildTag != null)&&!aChildTag.equals(""))
			{	
				lNode = lNode.getSubNodes().returnTreeNode(aChildTag);
			}
			if(lNode != null)
			{
				mSpellFilterList.add(new SpellFilter(lNode, aName,aCodeTag));
			}
			else
			{
				mSpellFilterList.add(new SpellFilter(new TreeNode(), aName,aCodeTag));
			}
		}
	}
	
	@Override
	public TreeNode getChild(int groupPosition, int childPosition) 
	{		
		return mSpellFilterList.get(groupPosition).getItem(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		return mSpellFilterList.get(groupPosition).getCount();
	}

	
	public void filter(String aValue,int start)
	{
		
		// Every group is filtered with the same query and start before a single refresh.
		for(int i=0;i<mSpellFilterList.size();i++)
		{
			mSpellFilterList.get(i).filter(aValue, start);
		}
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) ;

	@Override
	public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)  ;		
		
}
