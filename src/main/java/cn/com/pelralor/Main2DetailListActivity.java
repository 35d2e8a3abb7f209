/*
 * Shows one item, identified by the "id" extra, in three switchable tabs: a detail list, its
 * comments and a shop page. onCreate reads the id and starts and binds WwjService.
 * onServiceConnected builds the three fragments on the service's data context and shows only the
 * first. The tabs and the search button are wired only when callBack supplies a title; after that,
 * switchContent and setSelected keep the visible fragment and the selected tab in step through
 * curIndex.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.com.pelralor.dialog.SearchDialog;
import cn.com.pelralor.fragments.CommentFragment;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.Main2DetailListFragment;
import cn.com.pelralor.fragments.ShopFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class Main2DetailListActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener {

	private DataServiceConnection mConnection;
	private WwjService mService;

	/**
	 * Index into mFragment of the fragment currently visible; it starts at 0 because
	 * onServiceConnected adds fragment 0 first.
	 */
	private int curIndex = 0;
	private DataWrapFragment[] mFragment;
	private String mID;
	private SearchDialog mSearchDialog;

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main2detaillistlayout);

		mID = getIntent().getStringExtra("id");

		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Stays hidden until callBack, since its click handler reaches into mFragment, which
		// exists only after the service connects.
		findViewById(R.id.button_search).setVisibility(View.GONE);
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mFragment = new DataWrapFragment[3];

		mFragment[0] = new Main2DetailListFragment();
		mFragment[0].setDataWrapContext(mService.getDataWrapContext());
		((Main2DetailListFragment) mFragment[0]).setActivity(this);
		((Main2DetailListFragment) mFragment[0]).setID(mID);

		mFragment[1] = new CommentFragment();
		mFragment[1].setDataWrapContext(mService.getDataWrapContext());
		Bundle b = new Bundle();
		b.putString("id", mID);
		// The comment fragment is told the item is of type "shop".
		b.putString("type", "shop");
		mFragment[1].setArguments(b);

		mFragment[2] = new ShopFragment();
		Bundle b1 = new Bundle();
		b1.putString("id", mID);
		mFragment[2].setArguments(b1);
		mFragment[2].setDataWrapContext(mService.getDataWrapContext());

		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment[0]).commit();
	}

	/**
	 * Until this runs the tabs have no click listeners, so tapping them does nothing.
	 */
	public void callBack(String title) {
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(title);
		findViewById(R.id.button_search).setVisibility(View.VISIBLE);
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Main2DetailListFragment) mFragment[0]).toSearch();
			}
		});
		// Marks the first tab to match the fragment already shown.
		findViewById(R.id.tab1).setSelected(true);

		findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchContent(0);
				setSelected(0);
				findViewById(R.id.button_search).setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.tab2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchContent(1);
				setSelected(1);
				findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
			}
		});

		findViewById(R.id.tab3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchContent(2);
				setSelected(2);
				findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
			}
		});

	}

	private void setSelected(int pos) {

		int[] ids = { R.id.tab1, R.id.tab2, R.id.tab3 };

		for (int i = 0; i < ids.length; i++) {

			if (i == pos) {
				findViewById(ids[i]).setSelected(true);
			} else {
				findViewById(ids[i]).setSelected(false);
			}
		}
	}

	private void switchContent(int to) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// The first visit to a tab adds its fragment; later visits only show it again, so each
		// fragment keeps its state while hidden.
		if (!mFragment[to].isAdded()) {
			ft.hide(mFragment[curIndex]).add(R.id.frame, mFragment[to]).commit();
		} else {
			ft.hide(mFragment[curIndex]).show(mFragment[to]).commit();
		}
		curIndex = to;
	}


	@Override
	protected void onDestroy() {
		// Only unbinds; the started service is not stopped here.
		unbindService(mConnection);
		super.onDestroy();
	}

}
