/*
 * Filters a tree node's children in place, in one of two modes chosen by the first query
 * character. A leading digit switches to code mode, where a node is visible exactly when its
 * stored code starts with the query. Otherwise spell mode matches sort-key parts, with Matched
 * flags and node indexes carried from call to call. getCount() and getItem() then read the visible
 * nodes, and setFiltered() clears the cached positions each time filtering is switched.
 */
package cn.com.pelralor.adapter;

import android.annotation.SuppressLint;

import com.drameria.tree.TreeNode;
import com.drameria.utils.ContactLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("UseSparseArrays")
public class SpellFilter 
{	
	private boolean mFiltered;
	/**
	 * True while the query starts with a digit; filter() only re-decides it when start is 0 or the
	 * mode is off.
	 */
	private boolean mIsCodeIndex = false;
	/**
	 * Child key whose value is read as each node's code.
	 */
	private String mCodeTag;
	/**
	 * Child key whose value is read as each node's name.
	 */
	private String mName;
	private HashMap<Integer,Integer> mIndexMap;
	/**
	 * Node whose children are filtered; setRootNode() alone does not replace it.
	 */
	private TreeNode mTreeNode;
	/**
	 * Length of the previous spell-mode query.
	 */
	private int mOldStart = 0;
	private int mStart = 0;
		
	public void setFiltered(boolean aValue)
	{
		emptyIndex();
		mFiltered = aValue;		
	}
	
	public boolean getFiltered()
	{
		return mFiltered;
	}
		
	public void setTreeNode(TreeNode aTreeNode)
	{
		mTreeNode = aTreeNode;
		// Rebuilds each child's SortKey list, so its Matched flags start false, but node indexes
		// and cached positions stay as they were.
		setRootNode(aTreeNode);
	}
	
	public SpellFilter(TreeNode aTreeNode,String aName,String aCodeTag)
	{
		mTreeNode 	= aTreeNode;
		mIndexMap 	= new HashMap<Integer, Integer>();
		mCodeTag 	= aCodeTag;
		mName 		= aName;
		setRootNode(mTreeNode);
	}
	
    public int getCount() 
	{
		// Counts all children, including those with empty names.
		int lCount = mTreeNode.getSubNodes().size();
		int lCount1 = lCount;
		if(mFiltered)
		{
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);
				if(lNode.getIndex()==0)
				{
					lCount1--;					
				}
			}
		}
		return lCount1;
	}
	
	public TreeNode getItem(int position) 
	{
		if(mFiltered)
		{
			// Same position-to-index scan and cache as in FilterAdapter: hidden children passed
			// plus the visible rank.
			Integer lIndex = mIndexMap.get(position);
			if(lIndex==null)
			{
				int lCount = 0;
				int loop = -1;
				int lCount0 = mTreeNode.getSubNodes().size();
				
				for(int i=mStart;i<lCount0;i++)
				{		
					TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);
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
				
				lIndex = lCount + loop + mStart;
				mStart = 0;
				mIndexMap.put(position, lIndex);
			}
			
			return mTreeNode.getSubNodes().getTreeNode(lIndex);
		}
		
		return mTreeNode.getSubNodes().getTreeNode(position);
	} 

	private void emptyIndex()
	{
		mStart = 0;
		mIndexMap.clear();
	}
	
	/**
	 * Same key building as FilterAdapter, plus node.code, which is "" when the code tag is
	 * missing. Nodes with an empty name get an empty SortKey list, so no query matches them.
	 */
	public void setRootNode(TreeNode aValue)
	{
		int lCount = aValue.getSubNodes().size();
		for(int i =0; i<lCount; i++)
		{
			TreeNode lNode = aValue.getSubNodes().getTreeNode(i);	
			lNode.getSubNodes().setTreeNode("node.nodetype", "1");
			String lName = lNode.getSubNodes().getTreeNode(mName);
			lNode.getSubNodes().setTreeNode("node.nodename", lName);
	    	String lSpellName = ContactLocaleUtils.getIntance().getSortKey(lName,3);
	    	lNode.getSubNodes().setTreeNode("node.spellname", lSpellName.toLowerCase());
	    	String lCode = lNode.getSubNodes().getTreeNode(mCodeTag);
	    	// A missing code is stored as "", which no code query matches, since code mode needs a
	    	// non-empty query.
	    	if(lCode==null)lCode = "";
	    	lNode.getSubNodes().setTreeNode("node.code", lCode);
			// Every child gets a list, so filter() can read the tag of nameless children too.
			lNode.setTag(new ArrayList<SortKey>());
			if(!lName.equals(""))
			{
				if(lSpellName.equals(""))
				{
					lNode.getSubNodes().setTreeNode("node.spellname", "#1");
					lSpellName = "##";
				}
				if(lSpellName.length()==1)lSpellName+="1";
				
				ArrayList<SortKey> lSortList = new ArrayList<SortKey>();
				lNode.setTag(lSortList);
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
			}
			
		}
	}
	
	public void filter(String aValue,int start)
	{
		
		boolean lInit = false;
		// 编码检索模式只在首字符处切换
		if(!mIsCodeIndex || (start==0))
		{
			// Entering code mode needs a digit at start 0; lInit records a change of mode, so
			// every node index is reset before matching.
			if((start==0)&&(aValue.length()>0)&&(aValue.charAt(start)<='9')&&(aValue.charAt(start)>='0'))
			{			
				lInit = !mIsCodeIndex;
				mIsCodeIndex = true;
			}
			else
			{
				lInit = mIsCodeIndex;
				mIsCodeIndex = false;
			}
		}
		int lCount = mTreeNode.getSubNodes().size();
		
		if(lInit)
		{
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);	
				lNode.setIndex(0);					
			}
		}
		// Code mode sets each index from a prefix test: the query "12" shows nodes with codes
		// "120" and "12" and hides "21".
		if(mIsCodeIndex)
		{
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);	
				lNode.setIndex(0);
				
				String lCode = lNode.getSubNodes().getTreeNode("node.code");
				
				if(lCode.startsWith(aValue))
				{
					lNode.setIndex(1);
				}
			}
			
			setFiltered(true);
			
			return ;
		}					
		
		// Here a query of the same length counts as growing and, when the previous one was
		// non-empty, as continuing.
		boolean lGrowing = aValue.length()>=mOldStart;
		
		boolean lContinuing = (aValue.length()>=mOldStart)&&(mOldStart>0);
		
		if((aValue.length()<mOldStart)&&(aValue.length()==0))
		{
			// Clearing the query turns filtering off and resets all indexes and Matched flags.
			setFiltered(false);							
			for(int i=0;i<lCount;i++)
			{
				TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);	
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
				TreeNode lNode = mTreeNode.getSubNodes().getTreeNode(i);	
				// While continuing, hidden nodes stay hidden.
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
				int lIndex = lCount1-1;
				lTemp = null;
				while(lIndex>-1)
				{
					SortKey lTemp1 = lSortList.get(lIndex);
					if(lTemp1.Matched )
					{
						lTemp = lTemp1;						 
						break;
					}
					lIndex--;
				}
				lMatched = false;
				// A previously matched node is rechecked as in FilterAdapter; here the fallback
				// reuses lTemp for the part before the matched one, so lTemp stays non-null
				// whenever any part had matched.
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
						lTemp = lSortList.get(Math.max(0, lIndex-1));
						if(lTemp.Matched)
						{						
							lNode.setIndex(1);
							continue;
						}
					}

				}
				
				lPrevSortKey = null;
				if(lIndex<0)lIndex=0;
				int lCount2 = lCount1;
				// When a part had matched, the scan covers only that part and the next: with 4
				// parts and the match at 1, lIndex runs over 1 and 2. Otherwise it covers all
				// parts.
				if(lTemp!=null)
				{
					lCount2 = Math.min(lIndex+2, lCount1);
				}
				while(lIndex<lCount2)
				{		
					lSortKey = lSortList.get(lIndex);
					
					lMatched = lSortKey.Key.toString().toLowerCase(Locale.getDefault()).startsWith(aValue.toString().toLowerCase(Locale.getDefault()));
					if(!lMatched)
					{
						// Falls back to comparing the name character at this part's index with one
						// query character, chosen by start and growth.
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
							// Last resort: the whole query as a prefix of the joined key.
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
			
			// Enabling filtering drops the cached positions so getItem() rescans.
			setFiltered(true);				
		}
	}
	private class SortKey
	{
		public boolean Matched;
		public StringBuffer Key = new StringBuffer();
	}
	
}
