package cn.com.pelralor.bean;

import java.util.ArrayList;

/**
 * Cities sharing one code. Item 0 is the header (the code), then the cities.
 */
public class CityCategory {
	private String mCategoryName;
	private ArrayList<CityInfo> mItems = new ArrayList<CityInfo>();

	public CityCategory(String aCategoryName) {
		mCategoryName = aCategoryName;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void addItem(CityInfo aItem) {
		mItems.add(aItem);
	}

	public int getItemCount() {
		return mItems.size() + 1;
	}

	public Object getItem(int aPosition) {
		if (aPosition == 0) {
			return mCategoryName;
		}
		return mItems.get(aPosition - 1);
	}
}
