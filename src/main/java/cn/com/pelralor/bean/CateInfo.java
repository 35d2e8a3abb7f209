package cn.com.pelralor.bean;

import java.util.ArrayList;

/**
 * A category and its paging state: more is true while further pages may exist, page is the next
 * page to ask for.
 */
public class CateInfo {
	public String id;
	public String name;
	public String count;
	public boolean more = true;
	public boolean loading;
	public boolean refreshing;
	public int page = 1;
	public int tmpPage;
	public ArrayList<CateInfo> subCates;
}
