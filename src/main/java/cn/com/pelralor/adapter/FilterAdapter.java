/*
 * Builds a flat list of the named children of a root tree node, splits each one's sort key into
 * parts, and narrows the list as a query is typed. filter() marks each node visible (index 1) or
 * hidden (index 0) and records on each part whether it matched. Those flags carry over to the next
 * call, so the result depends on the order of queries. While filtering is on, getCount() and
 * getItem() read only the visible nodes, and getItem() caches each position's list index until
 * setFiltered() clears the cache.
 */
package cn.com.pelralor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drameria.tree.TreeNode;
import com.drameria.utils.ContactLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FilterAdapter extends BaseAdapter 
{	
	/**
	 * When true, getCount() and getItem() skip nodes whose index is 0.
	 */
	private boolean mFiltered;
	
	/**
	 * Length of the previous query; filter() compares the new length with it to tell typing on
	 * from deleting.
	 */
	private int mOldStart = 0;
	
	/**
	 * Position in mNodeList where getItem() begins its scan; it is only ever set to 0 here.
	 */
	private int mStart = 0;
	
	/**
	 * Caches the mNodeList index for each visible position; emptyIndex() clears it whenever
	 * filtering is switched.
	 */
	private HashMap<Integer,Integer> mIndexMap;
	
	protected Context 	thisContext;	
	/**
	 * Children of the root that have a non-empty name, in the root's order; each carries its
	 * SortKey list as its tag.
	 */
	private ArrayList<TreeNode> mNodeList;
	/**
	 * 排序键首字母列表
	*/ 
	private ArrayList<String>	mCharList;
	
	public void setFiltered(boolean aValue)
	{
		// The cached positions belong to the old visible set, so they are dropped before the flag
		// changes and the view is refreshed.
		emptyIndex();
		mFiltered = aValue;
		notifyDataSetChanged();
	}
	
	public boolean getFiltered()
	{
		return mFiltered;
	}
	
	public FilterAdapter(Context aContext,TreeNode aTreeNode)
	{
		mIndexMap = new HashMap<Integer, Integer>();
		mNodeList = new ArrayList<TreeNode>();
		mCharList = new ArrayList<String>();
		thisContext = aContext;
		setRootNode(aTreeNode);
	}
	
	@Override
	public int getCount() 
	{
		// Counts every node, then subtracts the hidden ones while filtering; 5 nodes with 2 hidden
		// give 3.
		int lCount = mNodeList.size();
		if(mFiltered)
		{
			for(int i=0;i<mNodeList.size();i++)
			{
				TreeNode lNode = mNodeList.get(i);
				if(lNode.getIndex()==0)
				{
					lCount--;					
				}
			}
		}
		return lCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{		
		return 0;
	}
	
	@Override
	public TreeNode getItem(int position) 
	{
		if(mFiltered)
		{
			// Looks up a cached list index first; on a miss it scans, counting hidden nodes in
			// lCount and visible ones in loop, and stops at the visible node whose rank equals
			// position.
			Integer lIndex = mIndexMap.get(position);
			if(lIndex==null)
			{
				int lCount = 0;
				int loop = -1;
				int lCount0 = mNodeList.size();
				
				for(int i=mStart;i<lCount0;i++)
				{		
					TreeNode lNode = mNodeList.get(i);
					if(lNode.getIndex() == 0)
					{
						lCount++;
						continue;
					}
					loop++;
					if(mStart+loop == position)
					{
						break;
					}
				}
				
				// Hidden nodes passed plus the visible rank give the list index: with indexes
				// [0,1,1] and position 1, lCount is 1 and loop is 1, so lIndex is 2.
				lIndex = lCount + loop + mStart;
				mStart = 0;
				mIndexMap.put(position, lIndex);
			}
			
			return mNodeList.get(lIndex);
		}
		
		// When not filtering, positions map straight to the list.
		return  mNodeList.get(position);
	} 

	private void emptyIndex()
	{
		mStart = 0;
		mIndexMap.clear();
	}
	private void setRootNode(TreeNode aValue)
	{
		// Tags each child with node type 1, its name and its lowercased sort key, then builds the
		// SortKey parts that filter() uses for the named children.
		int lCount = aValue.getSubNodes().size();
		for(int i =0; i<lCount; i++)
		{
			TreeNode lNode = aValue.getSubNodes().getTreeNode(i);	
			lNode.getSubNodes().setTreeNode("node.nodetype", "1");
			String lName = lNode.getSubNodes().getTreeNode("name");
			lNode.getSubNodes().setTreeNode("node.nodename", lName);
	    	String lSpellName = ContactLocaleUtils.getIntance().getSortKey(lName,3);
	    	lNode.getSubNodes().setTreeNode("node.spellname", lSpellName.toLowerCase());
			String lChar = "";
			if(!lName.equals(""))
			{
				// An empty sort key becomes "#1" in the stored spell name and "##" for key
				// building, so such nodes group under '#'.
				if(lSpellName.equals(""))
				{
					lNode.getSubNodes().setTreeNode("node.spellname", "#1");
					lSpellName = "##";
				}
				lChar = lSpellName.subSequence(0, 1).toString().toUpperCase(Locale.getDefault());				
				if(mCharList.indexOf(lChar)<0)
				{
					mCharList.add(lChar);
				}
				// A one-character key gets "1" appended, so "a" becomes the single part "a1".
				if(lSpellName.length()==1)lSpellName+="1";
				
				ArrayList<SortKey> lSortList = new ArrayList<SortKey>();
				lNode.setTag(lSortList);
				// Parts are split on underscores: "zhang_san" gives the parts "zhang" and "san"
				// and the whole key "zhangsan".
				String[] lKeys = lSpellName.split("_");
				String lTemp = "";
				for(int j=0;j<lKeys.length;j++)
				{
					SortKey lSortKey = new SortKey();
					lSortKey.Key.append(lKeys[j]);
					lSortList.add(lSortKey);
					lTemp += lKeys[j];
				}
				
				lNode.getSubNodes().setTreeNode("node.wholekey", lTemp);

				mNodeList.add(lNode);
			}
			
		}
	}
	
	/**
	 * Query state lives in mOldStart: growing means the query got longer, and continuing means it
	 * got longer from a non-empty one.
	 */
	public void filter(String aValue,int start)
	{
		int lCount = mNodeList.size();
		boolean lGrowing = aValue.length()>mOldStart;
		
		boolean lContinuing = (aValue.length()>mOldStart)&&(mOldStart>0);
		
		// Deleting back to an empty query turns filtering off and clears every node's index and
		// every part's Matched flag, the only place they are reset.
		if((aValue.length()<mOldStart)&&(aValue.length()==0))
		{
			setFiltered(false);							
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mNodeList.get(i);	
				lNode.setIndex(0);
				ArrayList<SortKey> lSortList = (ArrayList<SortKey>)lNode.getTag();
				int lCount1 = lSortList.size();
				for(int j=0;j<lCount1;j++)
				{
					SortKey lSortKey = lSortList.get(j);
					lSortKey.Matched = false;
				
				}				
			}
			
			mOldStart = aValue.length();
		}
		else
		{
			mOldStart = aValue.length();
			SortKey lSortKey ;
			SortKey lTemp ;
			SortKey lPrevSortKey;
			boolean lMatched = false;
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mNodeList.get(i);	
				// While continuing, nodes that are already hidden stay hidden, so each new
				// character only narrows the previous result.
				if(lContinuing&&lNode.getIndex()==0)
				{
					continue;
				}
				if(lNode.getSubNodes().getTreeNode("node.nodetype").equals("2"))
				{
					lNode.setIndex(0);
					continue;
				}
				lNode.setIndex(0);
				ArrayList<SortKey> lSortList = (ArrayList<SortKey>)lNode.getTag();
				int lCount1 = lSortList.size();
				// Walks back from the last part to find the most recently matched one; lIndex ends
				// at its position or at -1.
				int lIndex = lCount1-1;
				lTemp = null;
				while(lIndex>-1)
				{
					SortKey lTemp1 = lSortList.get(lIndex);
					if(lTemp1.Matched)
					{
						lTemp = lTemp1;						 
						break;
					}
					lIndex--;
				}
				lMatched = false;
				// When not continuing, a node that matched before is rechecked in turn: the
				// matched part against the whole query, the name character at that part's index
				// against one query character, the part against the query's last character, then
				// the part before it. Any success keeps the node visible without a scan.
				if(!lContinuing && (lTemp != null))
				{
					String lOld = lTemp.Key.toString().toLowerCase(Locale.getDefault());
					lMatched = lOld.startsWith(aValue.toString().toLowerCase(Locale.getDefault()));
					if(!lMatched)
					{						
						String lName = lNode.getSubNodes().getTreeNode("node.nodename");
						if(lIndex<lName.length())
						{
							int lPos = -1;
							// When the query is not growing, the query character compared is the
							// one before start, or the first one when start is 0.
							if(lGrowing||(start==0))
							{
								lPos = 0;
							}
							String lNameChar = (String) lName.subSequence(lIndex, lIndex+1);
							String lQueryChar = aValue.substring(start+lPos, start+1+lPos);
							lMatched = lNameChar.toLowerCase(Locale.getDefault()).equals(lQueryChar.toLowerCase(Locale.getDefault()));
						}
						
					}
					
					if(lMatched)
					{	
						lTemp.Matched = true;
						lNode.setIndex(1);
						continue;
					}
					else
					{
						lTemp.Matched = false;	
						String lChar = new String(new char[]{aValue.charAt(aValue.length()-1)});
						String lTest = lChar.toLowerCase(Locale.getDefault());
						if(lTemp.Key.toString().toLowerCase(Locale.getDefault()).startsWith(lTest))
						{
							if(!lTest.equals(""))
							{
								lTemp.Matched = true;
								lNode.setIndex(1);
								continue;
							}
						}
						
						lPrevSortKey = lSortList.get(Math.max(0, lIndex-1));
						if(lPrevSortKey.Matched)
						{
							
							lNode.setIndex(1);
							continue;
						}
					}

				}
				
				// Otherwise scans forward from the last matched part, or from 0, for the first
				// part that matches.
				lPrevSortKey = null;
				if(lIndex<0)lIndex=0;
				while(lIndex<lCount1)
				{		
					lSortKey = lSortList.get(lIndex);
					
					lMatched = lSortKey.Key.toString().toLowerCase(Locale.getDefault()).startsWith(aValue.toString().toLowerCase(Locale.getDefault()));
					if(!lMatched)
					{
						String lName = lNode.getSubNodes().getTreeNode("node.nodename");
						if(lIndex<lName.length())
						{
							int lPos = -1;
							if(lGrowing||(start==0))
							{
								lPos = 0;
							}
							String lNameChar = (String) lName.subSequence(lIndex, lIndex+1);
							String lQueryChar = aValue.substring(start+lPos, start+1+lPos);
							lMatched = lNameChar.toLowerCase(Locale.getDefault()).equals(lQueryChar.toLowerCase(Locale.getDefault()));
						}
					
					}
					
					if(lMatched)
					{
						lSortKey.Matched = true;
						lNode.setIndex(1);
						break;
					}
					else
					{
						// Example: after "z" matched the part "zhang", typing "zs" fails on
						// "zhang" and on the whole key "zhangsan", then reaches "san", which
						// starts with "s". Because the query grew, "san" is marked and the node
						// stays visible, provided the name characters did not match first.
						String lChar = new String(new char[]{aValue.charAt(aValue.length()-1)});
						String lTest = lChar.toLowerCase(Locale.getDefault());
						if(lSortKey.Key.toString().toLowerCase(Locale.getDefault()).startsWith(lTest))
						{
							if(!lTest.equals(""))
							{
								if(!lSortKey.Matched)
								{
									lPrevSortKey = null;
									if((lIndex-1<lCount1)&&(lIndex-1>-1))
									{
										lPrevSortKey = lSortList.get(lIndex-1);												
									}
									
									// These three assignments reduce to: the query grew, or the
									// previous part matched and the query did not grow.
									lMatched = (lPrevSortKey==null)&&lGrowing;												
									lMatched = lMatched||((lPrevSortKey!=null)&&lPrevSortKey.Matched&&!lGrowing);
									lMatched = lMatched||lGrowing;
									if(lMatched)
									{
										lSortKey.Matched = true;
										lNode.setIndex(1);
										break;
									}												
								}
							}	
												
						}
						else
						{
							// A part that does not start with the last query character can still
							// match when the whole query is a prefix of the joined key, e.g.
							// "zhangs" against "zhangsan".
							lChar = aValue.toLowerCase();
							String lName = lNode.getSubNodes().getTreeNode("node.wholekey").toString().toLowerCase(Locale.getDefault());
							if(lName.startsWith(lChar))
							{
								lSortKey.Matched = true;
								lNode.setIndex(1);
								break;
							}
						}												
					}	
					lIndex++;
				}
			}
			
			// Turning filtering on also drops the cached positions from the previous result.
			setFiltered(true);				
		}
	}
	/**
	 * One part of a node's sort key. Matched carries over between filter() calls and is reset only
	 * when the query is cleared.
	 */
	public class SortKey
	{
		public boolean Matched;
		public StringBuffer Key = new StringBuffer();
	}
	
}
