/*
 * Builds a ViewPager with one page per car number that Item_MyCarList holds, first from the
 * numbers it already has and then again when the fresh list arrives. The activity observes the
 * item from onCreate to onDestroy and asks it for the cars of the phone held by Item_User;
 * onMyCarListGot swaps the numbers, and onItemError shows only car-list errors.
 */
package com.bravario.car.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments renters left for the current user, one page per car of the user: each page
 * is a FragmentHistoryComment told its car through "car_no". The mirror of
 * ActivityCommentFromOwner.
 */
public class ActivityCommentFromRenter extends FragmentActivity implements View.OnClickListener,
		Item_MyCarList.Item_MyCarListObserver, AppConstants {

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_MyCarList mItem_MyCarList;

	/**
	 * The pager reads this list directly; it is refilled in place and never replaced, so mAdapter
	 * always sees the current numbers.
	 */
	private List<String> mCarNos = new ArrayList<String>();
	private CarPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) this.getApplicationContext();
		mModel = mApp.getModel();
		mItem_MyCarList = (Item_MyCarList) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);

		// setupViews runs before attach and listMyCars because onMyCarListGot calls mAdapter,
		// which exists only once setupViews has built it.
		setupViews(savedInstanceState);

		// The pages follow the user's car list, which is asked for again here.
		mItem_MyCarList.attach(this);
		Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_MyCarList.listMyCars(user.getUserPhone());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching stops the item from calling back into a destroyed activity.
		mItem_MyCarList.detach(this);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comment_from_renter);

		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(R.string.comments_renter_title);

		// Whatever the item holds now, possibly nothing, fills the first pages until the request
		// answers.
		mCarNos.addAll(mItem_MyCarList.getAllCarNOs());
		mAdapter = new CarPagerAdapter();
		((ViewPager) findViewById(R.id.pager)).setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		default:
			//Ignored
			break;
		}
	}

	@Override
	public void onMyCarListGot(int cursor) {
		// Clearing first replaces the numbers rather than appending them, so repeated answers do
		// not duplicate pages.
		mCarNos.clear();
		mCarNos.addAll(mItem_MyCarList.getAllCarNOs());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		// Errors from other items that reach this observer are ignored.
		if (item instanceof Item_MyCarList) {
			Utils.ErrHandler.toastErrMsg(this, err);
		}
	}

	class CarPagerAdapter extends FragmentStatePagerAdapter {

		CarPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return mCarNos.size();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// The key must match the one FragmentHistoryComment reads to learn its car; each call
			// makes a fresh fragment from these arguments.
			args.putString("car_no", mCarNos.get(position));
			return Fragment.instantiate(ActivityCommentFromRenter.this, FragmentHistoryComment.class.getName(), args);
		}
	}
}
