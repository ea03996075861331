/*
 * Runs the checkout screen for an in-game purchase. It reads the OrderInfo passed in the intent,
 * then loads the user's balances, the deduction coupons and the pay channels on background tasks.
 * It recomputes the payable amount each time a coupon or the flb switch changes. Control flows
 * onCreate → getUserInfo → getChannel, while getDeductionData runs alongside and feeds
 * setRealPrice, which writes orderInfo.realPrice and redraws the prices through updatePriceView.
 * The pay button goes to doPay, which switches on the channel id, creates an order number, calls
 * the server and reports the outcome to the static paymentListener, so that listener must be set
 * before this activity starts.
 */
package com.selroza.sdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.adapter.ExpandableListViewAdapter;
import com.selroza.sdk.adapter.GameChannelAdapter;
import com.selroza.sdk.dialog.IdentifyDialog;
import com.selroza.sdk.dialog.QrCodePayDialog;
import com.selroza.sdk.domain.ChannelMessage;
import com.selroza.sdk.domain.DeductionCategroyBean;
import com.selroza.sdk.domain.DeductionInfo;
import com.selroza.sdk.domain.IdentifyCallback;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.domain.OnPaymentListener;
import com.selroza.sdk.domain.OrderInfo;
import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.ui.caculate.AfterDiscountCalculateStrategy;
import com.selroza.sdk.ui.caculate.Calculate;
import com.selroza.sdk.ui.caculate.CalculateContext;
import com.selroza.sdk.ui.caculate.PreDiscountCalculateStrategy;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.BigDecimalUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.DialogUtil.ICallBack;
import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.Logger;
import com.selroza.sdk.util.MResource;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that implements the click listener itself, so the back icon, the flb row, the pay
 * button and the help icon are all routed through onClick by view id.
 */
public class ChargeActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mIvback;
	/**
	 * Static and shared by every instance. Every cancel, success and failure is reported here with
	 * no null check, so the caller assigns it before launching this screen.
	 */
	public static OnPaymentListener paymentListener;
	/**
	 * Comes from the "order_info" extra. This activity writes back realPrice, deductionFlb,
	 * payType, orderId, djqPrice and byDiscount, and the pay requests read them.
	 */
	OrderInfo orderInfo;
	private GameChannelAdapter payAdapter;
	private List<ChannelMessage> charge_channels;
	private TextView btn_pay;
	/**
	 * Index into charge_channels. getChannel resets it to 0 after each load, and list clicks
	 * change it; isDjqSelected and the pay button read it.
	 */
	private int selectedPayPosition = 0;
	private TextView mTvRealMomey;// 应付金额总计

	private ImageView ivHelp;
	/**
	 * Its tag string holds the switch state, "1" for on and "0" for off. initView starts it at
	 * "0", and onClick flips it.
	 */
	private ImageView ivSwitchFlb;// 福利币选择开关
	private TextView tv_flb_deduction;// 福利币抵扣
	private TextView mTvDiscount;
	/**
	 * Main-thread handler that delays each order-status query by 1000 ms.
	 */
	private Handler mHandler = new Handler();
	private RelativeLayout rl_discount;
	private TextView tv_fulibi;
	private TextView tv_username;
	private TextView tv_originalPrice;
	private TextView tv_productName;
	private RelativeLayout rl_flb;

	private ListView lv_pay;
	private ExpandableListView deductionLv;// 抵扣券
	private ExpandableListViewAdapter deductionAdapter;
	/**
	 * Coupons whose getAv() is "1" go here. getAv "2" goes to notGetDatas, "3" or "4" goes to
	 * canNotUserDatas, and any other value is dropped.
	 */
	List<DeductionInfo> canUserDatas = new ArrayList<>();
	List<DeductionInfo> canNotUserDatas = new ArrayList<>();
	List<DeductionInfo> notGetDatas = new ArrayList<>();
	/**
	 * Concatenation of canUserDatas, notGetDatas and canNotUserDatas, in that order. The first
	 * canUserDatas.size() entries are therefore the usable coupons, so an index below that size
	 * points at the same coupon in this list and in canUserDatas.
	 */
	private List<DeductionInfo> mDeductionInfoList = new ArrayList<DeductionInfo>();
	/**
	 * WebView that loads the H5 pay URL returned for channel 5, sent with a Referer header.
	 */
	WebView wv;
	private TextView tv_discounted;// 已优惠多少钱
	private TextView tv_discount_money;// 抵扣金额
	/**
	 * -1 means no coupon is chosen. Otherwise it indexes mDeductionInfoList, and because usable
	 * coupons come first it also indexes canUserDatas, which doPay reads.
	 */
	private int selectedDeductionPosition = -1;
	private RelativeLayout rl_pay_way;
	/**
	 * Coupon id sent with every pay request; it is reset to "" whenever no coupon is selected.
	 */
	String cid = "";
	/**
	 * Discount argument passed to the pay requests. doPay reloads it from orderInfo.discount on
	 * every call, and channel 4 may set it to 1.
	 */
	double discount = 1.0;
	/**
	 * Default Referer for the H5 pay page. getUserInfo replaces it with the server's value when
	 * that value is non-empty.
	 */
	String referer = "http://www.game.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 软键盘往上顶
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The loading dialog opened here is closed in getChannel's onPostExecute, which runs only
		// after user info and then the channels have loaded.
		showDialog("玩命加载中...");
		// Chooses the landscape or portrait layout by resource name through MResource, based on
		// the current orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(MResource.getIdByName(ChargeActivity.this,"layout","ttw_charge_l"));
		} else {
			setContentView(MResource.getIdByName(ChargeActivity.this,"layout","ttw_charge"));
			
		}
		// Must be read before initView, which dereferences orderInfo for the product name, the
		// price and the discount.
		orderInfo = (OrderInfo) getIntent().getSerializableExtra("order_info");
		// The "is_ldyzhe" extra (default false) decides whether flb is subtracted after the
		// discount is applied. setFlb, setRealPrice, updatePriceView and the help dialog all read
		// it.
		afterDiscountDeduction = getIntent().getBooleanExtra("is_ldyzhe", false);
		Log.i("ll", "ChargeActivity  onCreate afterDiscountDeduction="+afterDiscountDeduction);
		// initView binds the views that the callbacks of the next two tasks write to, so it has to
		// run first. The two tasks are independent, and their callbacks may finish in either
		// order.
		initView();
		getUserInfo();
		getDeductionData();
	}

	/**
	 * Sends the user name, game, agent and app ids, the original price and subUsername as a JSON
	 * body to checkDeduction. The coupons that come back are sorted, one is preselected, the price
	 * is set and the coupon list is rendered.
	 */
	private void getDeductionData() {
		new AsyncTask<Void, Void, List<DeductionInfo>>() {
			@Override
			protected List<DeductionInfo> doInBackground(Void... params) {
				JSONObject object = new JSONObject();
				try {
					object.put("z", WancmsSDKAppService.userinfo.username);
					object.put("e", WancmsSDKAppService.gameid);
					object.put("f", WancmsSDKAppService.agentid);
					object.put("b", WancmsSDKAppService.appid);
					object.put("mm", orderInfo.originalPrice);
					object.put("xiaohao", WancmsSDKAppService.userinfo.subUsername);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return GetDataImpl.getInstance(ChargeActivity.this).checkDeduction(object.toString());
			}

			@Override
			protected void onPostExecute(List<DeductionInfo> result) {
				super.onPostExecute(result);
				mDeductionInfoList.clear();
				// A null result skips sorting, pricing and rendering entirely.
				if (result != null) {
					for (DeductionInfo d : result) {
						if ("1".equals(d.getAv())) {
							canUserDatas.add(d);
						}else if ("2".equals(d.getAv())){
							notGetDatas.add(d);
						}else if ("3".equals(d.getAv()) || "4".equals(d.getAv())){
							canNotUserDatas.add(d);
						}
					}
					Log.e("ll", "getDeductionData  onPostExecute canUserDatas.size()="+canUserDatas.size());
					// With at least one usable coupon, the first one is preselected: index 0, its
					// cid, and its money capped at originalPrice. For example, a 50 coupon on a 30
					// order counts as 30.
					if (canUserDatas.size() > 0) {
						canUserDatas.get(0).setSelect(true);
						selectedDeductionPosition = 0;
						cid =  canUserDatas.get(0).getCid();

						double couponMoney = canUserDatas.get(0).getCoupon_money();
						if(couponMoney > orderInfo.originalPrice){
							couponMoney = orderInfo.originalPrice;
						}
						Log.e("ll", "getDeductionData 11 couponMoney="+couponMoney);
						// isTop false selects PreDiscountCalculateStrategy inside setRealPrice.
						// The no-coupon branch below passes true, which selects
						// AfterDiscountCalculateStrategy with a coupon of 0.
						setRealPrice(false, couponMoney);
					}else{
						setRealPrice(true, 0);
					}

					// This order is what lets a child position below canUserDatas.size() stand for
					// a usable coupon in the click listener and in doPay.
					mDeductionInfoList.addAll(canUserDatas);
					mDeductionInfoList.addAll(notGetDatas);
					mDeductionInfoList.addAll(canNotUserDatas);
					if (canUserDatas.size()>0) {

						double couponMoney = canUserDatas.get(0).getCoupon_money();
						if(couponMoney > orderInfo.originalPrice){
							couponMoney = orderInfo.originalPrice;
						}
						Log.e("ll", "getDeductionData 22 couponMoney="+couponMoney);
						// The group header shows the number of usable coupons and the capped
						// amount of the preselected one. With no usable coupon it shows 0 and 0.
						renderDeductionListView(mDeductionInfoList,
								new DeductionCategroyBean(canUserDatas.size(), couponMoney));
					} else {
						renderDeductionListView(mDeductionInfoList,
								new DeductionCategroyBean(
										0,
										0));
					}
				}
			}
		}.execute();
	}


	/**
	 *
	 * @param datas 所有的数据，包括可用的，不可用的
	 * @param categoryDatas 分组需要显示的数据
	 */
	private void renderDeductionListView(List<DeductionInfo> datas,
										 DeductionCategroyBean categoryDatas) {
		// Builds a new adapter on every call, gives it the original price and attaches the group
		// and child listeners.
		deductionLv = (ExpandableListView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","deduction_elv"));
		deductionAdapter = new ExpandableListViewAdapter(categoryDatas, datas);
		deductionAdapter.setOriginalPrice(orderInfo.originalPrice);
		deductionLv.setAdapter(deductionAdapter);

		// Returning false leaves the default expand and collapse behaviour of the group header in
		// place.
		deductionLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupOsition, long l) {
				return false;
			}
		});

		//点击具体可用的优惠券的事件
		deductionLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id) {
				// Only children inside the usable range react. Any other child click only
				// collapses the group.
				if(childPosition >= 0 && childPosition < canUserDatas.size()) {
					// Tapping an unselected coupon selects it and clears every other coupon.
					// Tapping the selected coupon again clears the selection.
					if (!mDeductionInfoList.get(childPosition).isSelect()) {
						mDeductionInfoList.get(childPosition).setSelect(true);
						selectedDeductionPosition = childPosition;
						for (int i = 0; i < mDeductionInfoList.size(); i++) {
							if (childPosition != i) {
								mDeductionInfoList.get(i).setSelect(false);
							}
						}
						// The money is capped at originalPrice before it reaches the header, the
						// flb cap and the price calculation. For example, coupon 50 on original 30
						// gives 30.
						double couponMoney = mDeductionInfoList.get(childPosition).getCoupon_money();
						if(couponMoney > orderInfo.originalPrice){
							couponMoney = orderInfo.originalPrice;
						}
						cid =  mDeductionInfoList.get(childPosition).getCid();
						deductionAdapter.setDeductionCategroyBean(new DeductionCategroyBean(canUserDatas.size(), couponMoney));
						deductionAdapter.setOriginalPrice(orderInfo.originalPrice);
						deductionAdapter.notifyDataSetChanged();
						//选择了这个抵扣卷福利币应该纠正
						if(mDeductionInfoList.get(childPosition).isIs_djq()){
							setFlb(ivSwitchFlb.getTag().equals("1"), couponMoney);
						}else{
							setFlb(false, 0);
						}
						Log.e("ll", "deductionLv.setOnChildClickListener -----选择优惠券 couponMoney="+couponMoney);

						setRealPrice(false, couponMoney);

					}else {
						// Deselecting sets the index to -1 and cid to "", sets the header money to
						// 0, recomputes flb with no coupon and reprices through the isTop branch.
						mDeductionInfoList.get(childPosition).setSelect(false);
						selectedDeductionPosition = -1;

						for (int i = 0; i < mDeductionInfoList.size(); i++) {
							if (childPosition != i) {
								mDeductionInfoList.get(i).setSelect(false);
							}
						}
						cid = "";
						deductionAdapter.setDeductionCategroyBean(new DeductionCategroyBean(canUserDatas.size(),
								0));
						deductionAdapter.setOriginalPrice(orderInfo.originalPrice);
						deductionAdapter.notifyDataSetChanged();

						setFlb(ivSwitchFlb.getTag().equals("1"),0);

						Log.e("ll", "deductionLv.setOnChildClickListener 未选择优惠券");


						setRealPrice(true, 0);
					}
				}
				// The group collapses after every child click, and the collapse listener then
				// shrinks the list back to 40 dp.
				deductionLv.collapseGroup(0);
				// Returning true marks the click as handled.
				return true;
			}
		});

		//折叠的时候应该重置高度
		deductionLv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int i) {
				//重新设置高度
				ViewGroup.LayoutParams params = deductionLv.getLayoutParams();
				// The collapsed height is a fixed 40 dp, converted to pixels with DimensionUtil.
				params.height = DimensionUtil.dip2px(mContext,40);
				deductionLv.setLayoutParams(params);
				Log.e("ll", "deductionLv.setOnGroupCollapseListener onGroupCollapse 收起");
			}
		});

		//展开时按内容重设高度
		deductionLv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int i) {
				// On expand, the height is recomputed from the measured rows so that every coupon
				// row gets space.
				setListViewHeightBasedOnChildren(deductionLv);
			}
		});

		// With no coupons at all, the whole coupon list is hidden.
		if (datas.size() <= 0) {
			deductionLv.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置抵扣券的listview的高度
	 *
	 * @param elv
	 */
	private void setListViewHeightBasedOnChildren(ExpandableListView elv) {
		// Measures every group view and every child of group 0 with measure(0, 0), which is an
		// unspecified measure spec, and adds the heights. It then adds the divider height times
		// grouoCount plus 10 dp. Any exception is printed and leaves the height unchanged.
		try {
			ExpandableListViewAdapter listAdapter = (ExpandableListViewAdapter) elv.getExpandableListAdapter();
			if (listAdapter == null) {
				return;
			}
			int totalHeight = 0;

			int grouoCount = 0;
			//计算每个组的高度
			for (int i = 0; i < listAdapter.getGroupCount(); i++) {
				View groupItem = listAdapter.getGroupView(i, false, null, elv);
				groupItem.measure(0, 0);
				totalHeight += groupItem.getMeasuredHeight();

				// grouoCount gains childrenCount(0)-1 for each group and again for each child. For
				// example, one group with 3 children gives 2 + 3×2 = 8 divider heights.
				grouoCount += listAdapter.getChildrenCount(0)-1;
			}
			//计算每个Item的高度
			for (int i = 0; i < listAdapter.getChildrenCount(0); i++) {
				View listItem = listAdapter.getChildView(0, i, false, null, elv);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
				grouoCount += listAdapter.getChildrenCount(0)-1;
			}

			ViewGroup.LayoutParams params = elv.getLayoutParams();
			params.height = totalHeight + (elv.getDividerHeight() * (grouoCount ))+ DimensionUtil.dip2px(mContext,10);
			elv.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the pay channels for the app id. The callback closes the loading dialog, drops channel
	 * 6, resets the selection to 0, fills the list and sizes it.
	 */
	private void getChannel() {
		// 加载支付方式
		new AsyncTask<Void, Void, List<ChannelMessage>>() {
			@Override
			protected List<ChannelMessage> doInBackground(Void... params) {
				return GetDataImpl.getInstance(ChargeActivity.this).getChannelMsg(WancmsSDKAppService.appid);
			}

			@Override
			protected void onPostExecute(List<ChannelMessage> result) {
				super.onPostExecute(result);
				try {
					ChargeActivity.this.dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				charge_channels = new ArrayList<ChannelMessage>();
				// A null result leaves an empty channel list.
				if (result != null) {
					for (ChannelMessage message : result) {
						if (message.channelId != 6) {
							charge_channels.add(message);
						}
					}
				}
				selectedPayPosition = 0;
				payAdapter = new GameChannelAdapter(ChargeActivity.this, charge_channels);
				lv_pay.setAdapter(payAdapter);
				setPayListHeight();
				// updatePriceView shows a different amount when channel 4 is selected, so the
				// prices are redrawn only when the reset selection lands on that channel.
				if (isDjqSelected()) {
					updatePriceView();
				}
			}
		}.execute();
	}
	/**
	 * Reloads the balances on the static userinfo along with dyEscalation and referer. It then
	 * always calls getChannel, so the channel list is rebuilt after each balance refresh,
	 * including the ones that follow a successful payment.
	 */
	void getUserInfo() {
		// 刷新用户余额
		new AsyncTask<Void, Void, MainfragmentResult>() {
			@Override
			protected MainfragmentResult doInBackground(Void... params) {
				return GetDataImpl.getInstance(mContext).getUserInfo();

			}

			@Override
			protected void onPostExecute(MainfragmentResult result) {
				super.onPostExecute(result);
				// "1" is the success code checked here. Any other value sets all four balances to
				// -1, which makes setFlb refuse with a toast and makes the balance checks in doPay
				// fail.
				if ("1".equals(result.getA())) {
					WancmsSDKAppService.userinfo.ttb = result.getC().getUinfo().getPtb();
					WancmsSDKAppService.userinfo.djq = result.getC().getUinfo().getDjq();
					WancmsSDKAppService.userinfo.flb = result.getC().getUinfo().getFlb();
					WancmsSDKAppService.userinfo.ldydjq = result.getC().getUinfo().getLdydjq();
					dyEscalation = result.getC().getGinfo().isDyEscalation();
					if(!TextUtils.isEmpty(result.getC().getReferer())){
						referer = result.getC().getReferer();
						WancmsSDKAppService.referer = referer;
					}
					Log.e("ll", "onPostExecute  ---- referer="+referer);
					// A flb balance of exactly 0 also hides the flb row. Only a negative balance
					// makes setFlb refuse.
					if (WancmsSDKAppService.userinfo.flb > 0) {
						tv_fulibi.setText("福利币： " + WancmsSDKAppService.userinfo.flb);
					} else {
						rl_flb.setVisibility(View.GONE);
					}
				} else {
					WancmsSDKAppService.userinfo.ttb = -1;
					WancmsSDKAppService.userinfo.djq = -1;
					WancmsSDKAppService.userinfo.flb = -1;
					WancmsSDKAppService.userinfo.ldydjq = -1;
				}
				getChannel();
			}

		}.execute();
	}

	/**
	 * Server flag that, together with the matching AppUtil channel type, turns on the
	 * ConvertReportHelper purchase events after a payment.
	 */
	boolean dyEscalation = false;

	/**
	 * Binds every view by resource name through MResource, fills the product, price and user
	 * labels, wires the click listeners and sets up the WebView used for H5 pay.
	 */
	private void initView() {
		tv_fulibi = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_fulibi"));
		tv_productName = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_productName"));
		tv_productName.setText("购买道具：" + orderInfo.productName);

		tv_originalPrice = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_originalPrice"));
		tv_originalPrice.setText("￥" + orderInfo.originalPrice);

		rl_discount = (RelativeLayout) findViewById(MResource.getIdByName(ChargeActivity.this,"id","rl_discount"));
		tv_discount_money = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_discount_money"));
		mTvRealMomey = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_realPrice"));
		tv_discounted = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_discounted"));

		ivHelp = (ImageView) findViewById(MResource.getIdByName(ChargeActivity.this,"id", "iv_help_d"));
		ivHelp.setOnClickListener(this);

		mTvDiscount = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_discount"));
		ivSwitchFlb = (ImageView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","iv_switch_flb"));
		// The flb switch starts off. The onClick toggle and the coupon listener compare this tag
		// with "0" and "1".
		ivSwitchFlb.setTag("0");

		tv_username = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_username"));
		tv_username.setText("账号: " + WancmsSDKAppService.userinfo.username);

		tv_flb_deduction = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","tv_flb_deduction"));

		rl_flb = (RelativeLayout) findViewById(MResource.getIdByName(ChargeActivity.this,"id","rl_flb"));
		rl_flb.setOnClickListener(this);

		btn_pay = (TextView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","btn_pay"));

		btn_pay.setOnClickListener(this);

		rl_pay_way = (RelativeLayout) findViewById(MResource.getIdByName(ChargeActivity.this,"id","rl_pay_way"));
		// The "is_open_flb" extra (default true) set to false hides the flb row, so the switch
		// cannot be toggled.
		boolean isOpenFlb = getIntent().getBooleanExtra("is_open_flb", true);
		if (!isOpenFlb) {
			rl_flb.setVisibility(View.GONE);
		}

		// Shows the discount times ten with a 折 suffix, or nothing when there is no discount. For
		// example, 0.85 shows 8.5折 and 1.0 gives 10, which shows blank.
		if (BigDecimalUtil.multiply(orderInfo.discount, 10)>= 10) {
			mTvDiscount.setText("");
		} else {
			mTvDiscount.setText(BigDecimalUtil.multiply(orderInfo.discount, 10) + "折");
		}

		// Parses the "is_bybt_ratio" string extra. Double.valueOf throws on a null or non-numeric
		// string.
		orderInfo.byDiscount = Double.valueOf(getIntent().getStringExtra("is_bybt_ratio"));
		mIvback = (ImageView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","iv_back"));
		mIvback.setOnClickListener(this);

		lv_pay = (ListView) findViewById(MResource.getIdByName(ChargeActivity.this,"id","lv_pay"));
		// A channel click stores the index, marks it in the adapter, keeps the list where it was
		// on screen and redraws the prices, since channel 4 shows a different total.
		lv_pay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				selectedPayPosition = position;
				payAdapter.setSelectedPosition(selectedPayPosition);
				keepPayListPosition();
				updatePriceView();
			}
		});

		// The id is looked up through the application context, unlike the other views, which use
		// the activity.
		wv = (WebView) findViewById(MResource.getIdByName(getApplication(),"id","wv_content"));
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAppCacheEnabled(false);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true); // 支持缩放
		settings.setBuiltInZoomControls(true); // 设置显示缩放按钮
		settings.setUseWideViewPort(true); // 支持在webview中缩放图片
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);

		// setMixedContentMode exists only from Lollipop on. There it lets pages load resources
		// from a mix of secure and plain origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		wv.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// URLs with the weixin: scheme go to an ACTION_VIEW intent instead of loading in
				// the page. Returning true stops the WebView from loading them. If no app handles
				// the intent, a toast asks the user to install the client.
				if (url.startsWith("weixin:")) { //加载的url是微信格式的路径
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent); //调用系统的intent跳转到微信app
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ChargeActivity.this, "请检查是否安装客户端", Toast.LENGTH_SHORT)
								.show();
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// WEB 支付返回
		if (requestCode == 400 && resultCode == 500) {
			showDialog("支付结果查询中...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new CheckOrderTask().execute();
				}
			}, 1000);

		}
		// 支付宝 WEB 支付返回
		if (requestCode == 400 && resultCode == 600) {
			showDialog("支付结果查询中...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new CheckOrderTask().execute();
				}
			}, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		// Back icon: restores sensor orientation, reports a -5 cancel with the current realPrice
		// and finishes.
		if (v.getId() == MResource.getIdByName(ChargeActivity.this,"id", "iv_back")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			paymentListener.paymentError(new PaymentErrorMsg(-5, "用户取消支付！", orderInfo.realPrice));
			this.finish();
		} else if (v.getId() == MResource.getIdByName(ChargeActivity.this,"id", "rl_flb")) {// 切换福利币抵扣状态

			// Reapplies the current coupon selection first, so that cid and the header match
			// selectedDeductionPosition before the flb state changes.
			restoreCoupon(selectedDeductionPosition);

			// With no coupon, the toggle is refused when originalPrice is already 0 or less.
			// Otherwise flb is recomputed against a coupon of 0 and the price goes through the
			// isTop false branch.
			if(selectedDeductionPosition == -1) {//未选择优惠券
				if(orderInfo.originalPrice <= 0){
					Toast.makeText(mContext, "需花费金额已经为0，不需要再抵扣了", Toast.LENGTH_SHORT).show();
					return ;
				}

				ivSwitchFlb.setTag(ivSwitchFlb.getTag().equals("0") ? "1" : "0");
				Log.e("ll", "iv_switch_flb 未选择优惠券 couponMoney="+0.0);
				setFlb(ivSwitchFlb.getTag().equals("1"), 0);
				setRealPrice(false, 0);
			} else if(mDeductionInfoList.get(selectedDeductionPosition).isIs_djq()){
				double couponMoney = Double.valueOf(mDeductionInfoList.get(selectedDeductionPosition).getCoupon_money());
				if(couponMoney > orderInfo.originalPrice){
					couponMoney = orderInfo.originalPrice;
				}
				if(orderInfo.originalPrice <= couponMoney){
					Toast.makeText(mContext, "需花费金额已经为0，不需要再抵扣了", Toast.LENGTH_SHORT).show();
					return ;
				}
				//选择了代金券可以使用福利币
				ivSwitchFlb.setTag(ivSwitchFlb.getTag().equals("0") ? "1" : "0");
				Log.e("ll", "iv_switch_flb 选择优惠券");
				setFlb(ivSwitchFlb.getTag().equals("1"), couponMoney);
				// This branch passes isTop true with the coupon money, while the no-coupon branch
				// above passes false.
				setRealPrice(true, couponMoney);
			}else {
				// Coupons without isIs_djq never allow flb; the switch tag stays as it was.
				Toast.makeText(mContext, "此抵用券不支持福利币", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == MResource.getIdByName(ChargeActivity.this,"id", "btn_pay")) {

			// After a pay click, further clicks are ignored for 500 ms until the posted runnable
			// sets canClickPay back to true.
			if(!canClickPay) {
				return ;
			}

			//禁止快速点击
			canClickPay = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					canClickPay = true;
				}
			},500);

			// setRealPrice clamps realPrice at 0, so a fully covered order goes to pay0 without
			// using any channel.
			if(orderInfo.realPrice <= 0){
				pay0();
				return;
			}
			// Looks up the channel id for the selected row and dispatches on it in doPay.
			int channelId = charge_channels.get(selectedPayPosition).channelId;
			doPay(channelId);

		} else if (v.getId() == MResource.getIdByName(ChargeActivity.this,"id", "iv_help_d")) {
			// Help dialog: its two lines of text describe how the price is built, and they change
			// with afterDiscountDeduction.
			CommonDialog tipDialog = null;
			String title = "支付说明";
			String content1 = "当前福利币抵扣为折前原价抵扣";
			String content2 = "实付金额=订单金额-优惠券-福利币";
			if(afterDiscountDeduction){
				 content1 = "当前福利币抵扣为折后实付抵扣";
				 content2 = "实付金额=（订单金额-优惠券-折扣金额）-福利币";
			}

			tipDialog = CommonDialog
					.with(mContext)
					.setContentView(
							MResource.getIdByName(mContext, "layout", "window_common_tip_center2"))
					.setText(MResource.getIdByName(mContext,"id", "tv_title"),
							title)
					.setText(MResource.getIdByName(mContext,"id", "tv_content"),
							content1);

			// The second content line is hidden by default in this layout, so it is made visible
			// here. The cancel button is hidden so only the confirm button remains.
			tipDialog.setText(MResource.getIdByName(mContext,"id", "tv_content2"), content2).setVisibility(MResource.getIdByName(mContext,"id", "tv_content2"), View.VISIBLE);
			tipDialog.setText(MResource.getIdByName(mContext,"id", "tv_confirm"),
					"我知道了");
			tipDialog.setVisibility(MResource.getIdByName(mContext,"id", "tv_cancel"),
					View.GONE);
			tipDialog.setOnClickListener(MResource.getIdByName(mContext,"id", "tv_confirm"),
					new CommonDialog.OnClickListener() {
						@Override
						public void onClick(CommonDialog dialog, View widget) {
							dialog.cancel();
						}
					});
		}
	}

	/**
	 * 按位置恢复优惠券的选中状态
	 * @param position
	 */
	private void restoreCoupon(int position){
		// Reselects the coupon at position and clears all others, then sets cid and the header to
		// its capped money. A negative position clears all coupons, sets cid to "" and sets the
		// header money to 0. The price is not recomputed here, so callers do that.
		if (position >= 0) {
			mDeductionInfoList.get(position).setSelect(true);

			for (int i = 0; i < mDeductionInfoList.size(); i++) {
				if (position != i) {
					mDeductionInfoList.get(i).setSelect(false);
				}
			}
			cid =  mDeductionInfoList.get(position).getCid();
			double couponMoney = mDeductionInfoList.get(position).getCoupon_money();
			if(couponMoney > orderInfo.originalPrice){
				couponMoney = orderInfo.originalPrice;
			}
			Log.e("ll", "restoreCoupon couponMoney="+couponMoney);
			deductionAdapter.setDeductionCategroyBean(new DeductionCategroyBean(canUserDatas.size(), couponMoney));
		} else {
			//初始化为未选择
			for (int j = 0; j < mDeductionInfoList.size(); j++) {
				mDeductionInfoList.get(j).setSelect(false);
			}
			cid = "";
			deductionAdapter.setDeductionCategroyBean(new DeductionCategroyBean(canUserDatas.size(),0));

		}
		deductionAdapter.setOriginalPrice(orderInfo.originalPrice);
		deductionAdapter.notifyDataSetChanged();
	}

	private boolean isDjqSelected() {
		// Returns false while the channels are still unloaded or when the index is past the end of
		// the list; only channel 4 returns true.
		if(charge_channels != null && selectedPayPosition < charge_channels.size()){
			return charge_channels.get(selectedPayPosition).channelId == 4;
		}
		return false;
	}

	/**
	 * Walks up the parents to the first ScrollView and returns if there is none. It records
	 * lv_pay's screen Y before the selection redraw.
	 */
	private void keepPayListPosition() {
		//先保存选中状态前的Y坐标
		ViewParent p = lv_pay.getParent();
		//1. 获得ScrollView
		while (p != null && !(p instanceof ScrollView)) {
			p = p.getParent();
		}
		if(p == null) {
			return ;
		}
		final ScrollView scView = (ScrollView) p;
		final int[] location = new int[2];
		lv_pay.getLocationOnScreen(location);
		final int oldY = location[1];
		//通过 OnPreDrawListener 获取改变之后的Y坐标
		lv_pay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				lv_pay.getViewTreeObserver().removeOnPreDrawListener(this);

				//获取改变后的Y坐标
				lv_pay.getLocationOnScreen(location);
				//将当前的位置拉回到原来的位置
				scView.scrollBy(0, location[1] - oldY);
				return true;
			}

		});
	}
	/**
	 * Measures each row with measure(0, 0) and sums the heights, then adds one divider height
	 * between rows. For example, 3 rows of 60 px with a 2 px divider give 184. An empty list gives
	 * 0.
	 */
	private void setPayListHeight() {
		if (payAdapter == null) {
			return;
		}
		// 设置listview自适应最大高度
		int height = 0;// 所有条目的高度
		int count = payAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = payAdapter.getView(i, null, lv_pay);
			listItem.measure(0, 0);
			height += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = lv_pay.getLayoutParams();

		params.height = height
				+ ((lv_pay.getDividerHeight() * ((Math.max(count - 1, 0)))));

		lv_pay.setLayoutParams(params);
	}

	/**
	 * Coupon amount from the last setRealPrice call. updatePriceView reuses it when it is called
	 * from getChannel or a channel click, without a new coupon value.
	 */
	private double mCouponMoney = 0;
	/**
	 * 设置福利币
	 */
	private void setFlb(boolean turnOn, double couponMoney) {
		// A negative flb balance, which means the user info load failed, shows a toast and
		// returns. The switch image and deductionFlb are left unchanged. A balance of 0 passes.
		if (WancmsSDKAppService.userinfo.flb < 0) {
			Toast.makeText(mContext, "您没有福利币，不能抵扣", Toast.LENGTH_SHORT).show();
			return;
		}

		if (turnOn) {// 打开福利币抵扣开关
			ivSwitchFlb.setImageResource(MResource.getIdByName(ChargeActivity.this,"drawable", "aiqu_selected"));
			// The deduction is capped at what is still payable. With afterDiscountDeduction that is
			// (original-coupon)*discount, otherwise original-coupon. For example balance 50,
			// original 30, coupon 10 and discount 0.8 gives 16 or 20, and below the cap the whole
			// balance is used.
			if (afterDiscountDeduction) {
				if (WancmsSDKAppService.userinfo.flb > (orderInfo.originalPrice - couponMoney) * orderInfo.discount) {
					tv_flb_deduction.setText("-￥" + BigDecimalUtil.multiply3(BigDecimalUtil.subtract(orderInfo.originalPrice, couponMoney),orderInfo.discount));
				} else {
					tv_flb_deduction.setText("-￥" + WancmsSDKAppService.userinfo.flb);
				}

			} else {
				if (WancmsSDKAppService.userinfo.flb > orderInfo.originalPrice - couponMoney) {
					tv_flb_deduction.setText("-￥" + BigDecimalUtil.subtract3(orderInfo.originalPrice,couponMoney));
				} else {
					tv_flb_deduction.setText("-￥" + WancmsSDKAppService.userinfo.flb);
				}
			}

		} else {// 关闭福利币抵扣开关
			// The off state writes "-￥0.0", so the parse below yields 0.
			ivSwitchFlb.setImageResource(MResource.getIdByName(ChargeActivity.this,"drawable", "aiqu_unselected"));
			tv_flb_deduction.setText("-￥0.0");
		}
		// deductionFlb is read back from the label text after its first two characters, "-￥".
		// Every text written to this label must keep that two-character prefix followed by a
		// number. setRealPrice reads the value the same way.
		this.orderInfo.deductionFlb = Double.valueOf(tv_flb_deduction.getText().toString().trim().substring(2));//得出福利币抵用的钱
		Log.e("ll"," setFlb orderInfo.deductionFlb="+orderInfo.deductionFlb);
	}

	/**
	 * Set once from the "is_ldyzhe" extra in onCreate.
	 */
	private boolean afterDiscountDeduction = false;
	/**
	 * isTop true selects AfterDiscountCalculateStrategy and false selects
	 * PreDiscountCalculateStrategy. The strategy is run on orderInfo with the coupon money through
	 * CalculateContext. realPrice is then recomputed from the current flb label.
	 */
	private void setRealPrice(boolean isTop, double couponMoney) {
		Log.e("ll"," setRealPrice st afterDiscountDeduction="+ afterDiscountDeduction);
		Calculate c = new AfterDiscountCalculateStrategy();
		if (!isTop) {
			c = new PreDiscountCalculateStrategy();
		}

		CalculateContext ct = new CalculateContext(c);
		ct.calculateRealPrice(orderInfo, couponMoney);

		orderInfo.deductionFlb = Double.valueOf(tv_flb_deduction.getText().toString().trim().substring(2));//得出福利币抵用的钱
		Log.e("ll"," setRealPrice orderInfo.deductionFlb="+orderInfo.deductionFlb);
		// Computes (original − coupon − flb) × discount.
		orderInfo.realPrice = BigDecimalUtil
				.multiply(BigDecimalUtil
						.subtract(
								BigDecimalUtil.subtract(orderInfo.originalPrice,
										couponMoney),orderInfo.deductionFlb),
						orderInfo.discount);

		// This value overwrites whatever the strategy above and the line before left in realPrice.
		// Take original 100, coupon 10, discount 0.8 and deduction 5. With afterDiscountDeduction set,
		// (100-10)*0.8-5 = 67. Otherwise (100-10-5)*0.8 = 68.
		orderInfo.realPrice = afterDiscountDeduction?
				BigDecimalUtil.subtract(
						BigDecimalUtil.multiply(
								BigDecimalUtil.subtract(
										orderInfo.originalPrice, couponMoney),
								orderInfo.discount), orderInfo.deductionFlb)
				:
				BigDecimalUtil
				.multiply(BigDecimalUtil
						.subtract(
								BigDecimalUtil.subtract(orderInfo.originalPrice,
										couponMoney),orderInfo.deductionFlb),
						orderInfo.discount);
		// Negative totals clamp to 0, so the pay button takes the pay0 path. For example, original
		// 30, coupon 10, flb 25 and discount 1 give −5, which becomes 0.
		orderInfo.realPrice = orderInfo.realPrice < 0 ? 0 : orderInfo.realPrice;
		mCouponMoney = couponMoney;
		updatePriceView();
		Log.e("ll"," setRealPrice afterDiscountDeduction="+ afterDiscountDeduction);
	}

	/**
	 * 更新UI中支付价格的显示
	 */
	private void updatePriceView() {
		// Recomputes every price label from orderInfo and mCouponMoney. Amounts are rounded
		// HALF_UP to 3 decimals only for display.
		final double couponMoney = mCouponMoney;
		// With channel 4 and a real discount, the shown total undoes the discount. For example,
		// realPrice 8 with discount 0.8 shows 10. This matches the djqPrice that doPay charges for
		// that channel.
		final boolean isApplyTopDeduction = isDjqSelected() && orderInfo.discount < 1;
		double payment;
		if (isApplyTopDeduction) {
			payment = BigDecimalUtil.divide(orderInfo.realPrice, orderInfo.discount);
		} else {
			payment = orderInfo.realPrice;
		}
		// new BigDecimal(double) keeps the exact binary value. Rounding it to 3 places is what
		// turns it into a clean display number.
		BigDecimal b = new BigDecimal(payment);
		double shownPayment = b.setScale(3, RoundingMode.HALF_UP).doubleValue();
		mTvRealMomey.setText("￥" + shownPayment);

		// When nothing is payable, the pay-way section is hidden because pay0 needs no channel.
		if(orderInfo.realPrice <= 0){
			rl_pay_way.setVisibility(View.GONE);
		}else{
			rl_pay_way.setVisibility(View.VISIBLE);
		}

		//折扣金额
		double discountMonet = orderInfo.discountMoney;
		BigDecimal b1 = new BigDecimal(discountMonet);
		discountMonet = b1.setScale(3, RoundingMode.HALF_UP).doubleValue();
		tv_discount_money.setText("- ¥ " + discountMonet);

		if(discountMonet == 0){
			rl_discount.setVisibility(View.GONE);
		}else{
			rl_discount.setVisibility(View.VISIBLE);
		}
		//已优惠
		double discounttedMonet = BigDecimalUtil.subtract(orderInfo.originalPrice, payment);
		BigDecimal b2 = new BigDecimal(discounttedMonet);
		discounttedMonet = b2.setScale(3, RoundingMode.HALF_UP).doubleValue();
		tv_discounted.setText("已优惠¥" + discounttedMonet);

		// When flb is subtracted before the discount, the discount label is replaced with original
		// − payment − flb − coupon. For example, 100 − 68 − 5 − 10 gives 17, and a result of 0
		// hides the row.
		if(!afterDiscountDeduction){
			double zhekouMoney = BigDecimalUtil.subtract3(BigDecimalUtil.subtract(BigDecimalUtil.subtract(
					orderInfo.originalPrice,payment), orderInfo.deductionFlb),couponMoney);
			Log.e("ll"," setRealPrice 2 zhekouMoney="+zhekouMoney);
			tv_discount_money.setText("- ¥ " + zhekouMoney);
			//折扣金额
			if(zhekouMoney == 0){
				rl_discount.setVisibility(View.GONE);
			}else{
				rl_discount.setVisibility(View.VISIBLE);
			}
		}

		if (isApplyTopDeduction) {//代金券支付且有折扣时不显示折扣金额
			rl_discount.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the UI thread from onClick. The dialog it opens is closed on every early return and
	 * in every task callback.
	 */
	private synchronized void doPay(int channelId) {

		discount = orderInfo.discount;
		showDialog("正在努力的加载...");
		double couponMoney = 0;
		switch (channelId) {
			case 1: // 游戏币支付

				// The balance is checked in units of ten per yuan. For example, realPrice 12.5
				// needs ttb 125. A ttb of −1 after a failed user info load always fails this
				// check.
				if (BigDecimalUtil.multiply(orderInfo.realPrice, 10) > WancmsSDKAppService.userinfo.ttb) {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(ChargeActivity.this, "平台币不足！10平台币 = 1元", Toast.LENGTH_SHORT).show();
					return;
				}
				// The coupon amount is recomputed only for the confirmation dialog. The request
				// itself sends cid and leaves the server to apply the coupon.
				if(selectedDeductionPosition > -1){
					couponMoney = Double.valueOf(canUserDatas.get(selectedDeductionPosition).getCoupon_money());
					if(couponMoney > orderInfo.originalPrice){
						couponMoney = orderInfo.originalPrice;
					}
					Log.e("ll", "doPay 1---- couponMoney="+couponMoney);
				}

				DialogUtil.popDjqDialog(mContext, false, false, orderInfo.originalPrice, orderInfo.realPrice,
						couponMoney,orderInfo.deductionFlb,discount, new ICallBack() {
							@Override
							public void onOkClick() {
								// payType must be set before getOutTradeNo, which picks the
								// order-number prefix from it.
								orderInfo.payType = "ptb";
								orderInfo.orderId = getOutTradeNo(orderInfo.payType);
								new AsyncTask<Void, Void, ResultCode>() {
									@Override
									protected ResultCode doInBackground(Void... stringprams) {

										// Both the paid amount and the original amount are sent
										// multiplied by ten, matching the balance check above.
										return GetDataImpl.getInstance(ChargeActivity.this).chargeTTB(orderInfo.payType,
												BigDecimalUtil.multiply(orderInfo.realPrice, 10),
												WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername,
												orderInfo.roleId, orderInfo.serverId, discount,
												BigDecimalUtil.multiply(orderInfo.originalPrice, 10),
												WancmsSDKAppService.gameid, orderInfo.orderId, AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
												WancmsSDKAppService.agentid, orderInfo.productName,
												orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,
												cid,orderInfo.deductionFlb,false,orderInfo.sign);
									}

									@Override
									protected void onPostExecute(ResultCode result) {
										super.onPostExecute(result);
										try {
											ChargeActivity.this.dismissDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}
										// On code 1 the balances are refreshed, success is
										// reported, the purchase event may fire and the screen
										// closes. Any other code reports −1 and dealRealName
										// decides the next step.
										if (result.code == 1) {
											getUserInfo();// 刷新用户余额
											PaymentCallbackInfo callInfo = new PaymentCallbackInfo();
											callInfo.money = orderInfo.realPrice;
											callInfo.msg = "购买成功";
											callInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
											paymentListener.paymentSuccess(callInfo);
											if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
												Logger.msg(orderInfo.toString());
												// The (int) cast truncates the amount; for example,
												// 12.9 is sent as 12.
												ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "\u00a5", true,(int)orderInfo.realPrice);
											}
											ChargeActivity.this.finish();
										} else {
											paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, orderInfo.realPrice));
											dealRealName(result.code, result.msg);
										}
									}
								}.execute();
							}

							@Override
							public void onCancel() {
								try {
									ChargeActivity.this.dismissDialog();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				break;
			case 4://代金券

				// A coupon without isIs_djq cannot be combined with this channel, so the request
				// stops before any balance check.
				if( selectedDeductionPosition > -1 && !canUserDatas.get(selectedDeductionPosition).isIs_djq()){
					Toast.makeText(this, "此抵扣券不支持代金券，请重新选择抵扣券", Toast.LENGTH_SHORT).show();
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return ;
				}

				// With a discount, the undiscounted amount is charged and the discount is sent as
				// 1. For example, realPrice 8 at 0.8 gives djqPrice 10. Without a discount,
				// djqPrice equals realPrice.
				if (orderInfo.discount < 1) {
					orderInfo.djqPrice = BigDecimalUtil.divide(orderInfo.realPrice, orderInfo.discount);
					discount = 1;
				} else {
					orderInfo.djqPrice = orderInfo.realPrice;
					discount = orderInfo.discount;
				}
				if (orderInfo.djqPrice > WancmsSDKAppService.userinfo.djq) {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Toast.makeText(this, "代金券不足！", Toast.LENGTH_SHORT).show();

					return;
				}
				if(selectedDeductionPosition > -1){
					couponMoney = Double.valueOf(canUserDatas.get(selectedDeductionPosition).getCoupon_money());
					if(couponMoney > orderInfo.originalPrice){
						couponMoney = orderInfo.originalPrice;
					}
					Log.e("ll", "doPay ---- couponMoney="+couponMoney);
				}
				DialogUtil.popDjqDialog(mContext, true, false, orderInfo.originalPrice, orderInfo.djqPrice,
						couponMoney,orderInfo.deductionFlb,orderInfo.discount,new ICallBack() {
							@Override
							public void onOkClick() {

								orderInfo.payType = "djq";
								orderInfo.orderId = getOutTradeNo(orderInfo.payType);
								new AsyncTask<Void, Void, ResultCode>() {
									@Override
									protected ResultCode doInBackground(Void... stringprams) {

										return GetDataImpl.getInstance(ChargeActivity.this).chargeDZQ(
												orderInfo.payType,
												orderInfo.djqPrice, WancmsSDKAppService.userinfo.username,
												WancmsSDKAppService.userinfo.subUsername, orderInfo.roleId,
												orderInfo.serverId, discount, orderInfo.originalPrice,
												WancmsSDKAppService.gameid, orderInfo.orderId,
												AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
												WancmsSDKAppService.agentid, orderInfo.productName,
												orderInfo.productDesc, orderInfo.cpOderId,
												orderInfo.attach,
												cid,orderInfo.deductionFlb,false,orderInfo.sign);
									}

									@Override
									protected void onPostExecute(ResultCode result) {
										super.onPostExecute(result);
										try {
											ChargeActivity.this.dismissDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (result.code == 1) {
											PaymentCallbackInfo callInfo = new PaymentCallbackInfo();
											callInfo.money = orderInfo.realPrice;
											callInfo.msg = "购买成功";
											callInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
											paymentListener.paymentSuccess(callInfo);
											getUserInfo();// 刷新用户余额
											ChargeActivity.this.finish();
										} else {
											// This channel reports the server's code rather than
											// −1.
											paymentListener.paymentError(new PaymentErrorMsg(result.code, result.msg, orderInfo.realPrice));
											dealRealName(result.code, result.msg);
										}
									}
								}.execute();
							}

							@Override
							public void onCancel() {
								try {
									ChargeActivity.this.dismissDialog();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				break;
			// No balance check and no confirmation dialog. The server returns a page URL, the
			// WebView loads it, and onResume later queries the order because payType is "wx".
			case 5: // 微信H5
				orderInfo.payType = "wx";
				orderInfo.orderId = getOutTradeNo(orderInfo.payType);
				// 调起微信支付
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... stringprams) {

						return GetDataImpl.getInstance(ChargeActivity.this).WxH5Pay(
								orderInfo.payType,
								orderInfo.realPrice, WancmsSDKAppService.userinfo.username,
								WancmsSDKAppService.userinfo.subUsername, orderInfo.roleId, orderInfo.serverId,
								discount,
								orderInfo.originalPrice, WancmsSDKAppService.gameid,
								orderInfo.orderId, AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
								WancmsSDKAppService.agentid, orderInfo.productName,
								orderInfo.productDesc, orderInfo.cpOderId,
								orderInfo.attach,
								cid,orderInfo.deductionFlb,false,orderInfo.sign);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							ChargeActivity.this.dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result.code == 1) {
							String finalUrl = result.data;
							Map<String, String> extraHeaders = new HashMap<String, String>();
							extraHeaders.put("Referer", referer);
							// The Referer header is the server-supplied referer when getUserInfo
							// received one, or the default otherwise.
							wv.loadUrl(finalUrl, extraHeaders);
						} else {

							paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, orderInfo.realPrice));
							dealRealName(result.code, result.msg);
						}
					}

				}.execute();
				break;
			case 7:
				// On success, the returned URL opens in the web pay activity with request code
				// 400, and onActivityResult queries the order afterwards.
				orderInfo.payType = "zfb";
				orderInfo.orderId = getOutTradeNo(orderInfo.payType);
				// 调起支付宝支付
				Logger.msg("productName2 = " + orderInfo.productName);
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... stringprams) {

						return GetDataImpl.getInstance(ChargeActivity.this).alipayH5Pay(
								orderInfo.payType,
								orderInfo.realPrice,
								WancmsSDKAppService.userinfo.username,
								WancmsSDKAppService.userinfo.subUsername,
								orderInfo.roleId,
								orderInfo.serverId,
								discount,
								orderInfo.originalPrice,
								WancmsSDKAppService.gameid, orderInfo.orderId,
								AppUtil.getUniqueId(mContext),
								WancmsSDKAppService.appid,
								WancmsSDKAppService.agentid, orderInfo.productName,
								orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,
								cid,orderInfo.deductionFlb,false,orderInfo.sign);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							ChargeActivity.this.dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result!= null && result.code == 1) {
							Logger.msg("开始跳转AlipayH5WebActivity url = "+result.data);
							Intent alipayIntent = new Intent(ChargeActivity.this,
									AlipayH5WebActivity.class);
							alipayIntent.putExtra("url", result.data);
							startActivityForResult(alipayIntent, 400);
						} else {
							String msg;
							// A null result or an empty message is replaced with a generic
							// server-error text, and a null result is treated as code −1.
							if(result == null || TextUtils.isEmpty(result.msg)){
								msg = "服务端异常请稍后重试！";
							}else {
								msg = result.msg;
							}
							int code = result == null ? -1 : result.code;
							paymentListener.paymentError(new PaymentErrorMsg(-1, msg, orderInfo.realPrice));
							dealRealName(code, msg);
						}
					}
				}.execute();
				break;

			case 8:
				// On success, result.data goes to QrCodePayDialog. The dialog cannot be cancelled
				// by back or an outside touch, and closing it runs CheckOrderTask.
				orderInfo.payType = "qr_code";
				orderInfo.orderId = getOutTradeNo(orderInfo.payType);

				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... params) {
						return GetDataImpl.getInstance(ChargeActivity.this)
								.qrCodePay(orderInfo.payType,
										orderInfo.realPrice, WancmsSDKAppService.userinfo.username,
										WancmsSDKAppService.userinfo.subUsername, orderInfo.roleId, orderInfo.serverId,
										discount,
										orderInfo.originalPrice, WancmsSDKAppService.gameid,
										orderInfo.orderId, AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
										WancmsSDKAppService.agentid, orderInfo.productName,
										orderInfo.productDesc, orderInfo.cpOderId,
										orderInfo.attach,
										cid,orderInfo.deductionFlb,false,orderInfo.sign);
					}

					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							ChargeActivity.this.dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result != null && result.code == 1) {
							//发起扫码支付
							QrCodePayDialog qrCodePayDialog = new QrCodePayDialog(mContext, result.data,new QrCodePayDialog.OnCloseListener(){

								@Override
								public void onDismiss() {
									new CheckOrderTask().execute();
								}
							});
							qrCodePayDialog.show();
							qrCodePayDialog.setCancelable(false);
							qrCodePayDialog.setCanceledOnTouchOutside(false);
						} else {
							String msg;
							if(result == null || TextUtils.isEmpty(result.msg)){
								msg = "服务端异常请稍后重试！";
							}else {
								msg = result.msg;
							}
							int code = result == null ? -1 : result.code;
							paymentListener.paymentError(new PaymentErrorMsg(-1, msg, orderInfo.realPrice));
							dealRealName(code, msg);
						}
					}

				}.execute();
				break;
			case 9:
				// ldydjq is compared one to one with realPrice. A balance of −1 after a failed
				// load always fails.
				if (BigDecimalUtil.multiply(orderInfo.realPrice, 1) > WancmsSDKAppService.userinfo.ldydjq) {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(ChargeActivity.this, "平台币不足！1畅玩币 = 1元", Toast.LENGTH_SHORT).show();
					return;
				}
				if(selectedDeductionPosition > -1){
					couponMoney = Double.valueOf(canUserDatas.get(selectedDeductionPosition).getCoupon_money());
					if(couponMoney > orderInfo.originalPrice){
						couponMoney = orderInfo.originalPrice;
					}
					Log.e("ll", "doPay 2---- couponMoney="+couponMoney);
				}

				// Uses popLdyDjqDialog rather than popDjqDialog. Its confirm callback creates an
				// order with the "ldydjq" prefix and calls chargeLDYDJQ.
				DialogUtil.popLdyDjqDialog(mContext,false,false,orderInfo.originalPrice,orderInfo.realPrice,
						couponMoney,orderInfo.deductionFlb, discount, new ICallBack() {
							@Override
							public void onCancel() {
								try {
									ChargeActivity.this.dismissDialog();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onOkClick() {
								orderInfo.payType = "ldydjq";
								orderInfo.orderId = getOutTradeNo(orderInfo.payType);
								new AsyncTask<Void, Void, ResultCode>() {
									@Override
									protected ResultCode doInBackground(Void... stringparams) {

										return GetDataImpl.getInstance(ChargeActivity.this).chargeLDYDJQ(orderInfo.payType,
												BigDecimalUtil.multiply(orderInfo.realPrice, 1),
												WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername,
												orderInfo.roleId, orderInfo.serverId, discount,
												BigDecimalUtil.multiply(orderInfo.originalPrice, 1),
												WancmsSDKAppService.gameid, orderInfo.orderId, AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
												WancmsSDKAppService.agentid, orderInfo.productName,
												orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,
												cid,orderInfo.deductionFlb,false,orderInfo.sign);
									}

									@Override
									protected void onPostExecute(ResultCode result) {
										super.onPostExecute(result);
										try {
											ChargeActivity.this.dismissDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (result.code == 1) {
											getUserInfo();// 刷新用户余额
											PaymentCallbackInfo callInfo = new PaymentCallbackInfo();
											callInfo.money = orderInfo.realPrice;
											callInfo.msg = "购买成功";
											callInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
											paymentListener.paymentSuccess(callInfo);
											if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
												Logger.msg(orderInfo.toString());
												ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "\u00a5", true,(int)orderInfo.realPrice);
											}
											ChargeActivity.this.finish();
										} else {
											paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, orderInfo.realPrice));
											dealRealName(result.code, result.msg);
										}
									}
								}.execute();

							}
						});
				break;
		}

	}

	/**
	 * Code −21 opens the real-name dialog and keeps the screen open. Code −22 shows the under-18
	 * notice, and both of its buttons finish. Any other code toasts msg and finishes.
	 */
	void dealRealName(int code, String msg) {
		if(code == -21){
			realName();
		}else if (code == -22){
			DialogUtil.popupWarmPromptDialog(mContext, false, true,"您还未满18周岁","为响应国家规定,未满18周岁不能充值",
					"我知道了", "关闭", new ICallBack() {
						@Override
						public void onOkClick() {
							finish();
						}

						@Override
						public void onCancel() {
							finish();

						}
					});
		}else{

			Toast.makeText(ChargeActivity.this, msg, Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Hands a created order's pay data to the installed pay app, for WancmsSDKAppService.useNativePay.
	 */
	void startNativePay(String data, String payType) {
		// Any exception from startActivity, for example when no app handles the URI, ends in the
		// install toast.
		Logger.msg("startNativePay " + payType + " " + data);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
		} catch (Exception e) {
			Toast.makeText(ChargeActivity.this, "请检查是否安装客户端", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens IdentifyDialog, which cannot be dismissed by an outside touch or the back key. Cancel
	 * only closes the dialog, while a successful bind with isVic true closes it and finishes the
	 * activity.
	 */
	private void realName() {
		final IdentifyDialog identifyDialog = new IdentifyDialog(this);
		identifyDialog.setCanceledOnTouchOutside(false);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the dialog's inputs.
		identifyDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		EditText realname = new EditText(this);
		identifyDialog.setView(realname);
		identifyDialog.setCancelable(false);
		identifyDialog.show();
		identifyDialog.setClickListener(new IdentifyCallback() {
			@Override
			public void doCancel() {
				identifyDialog.dismiss();
			}

			@Override
			public void onBindSuccess(boolean isVic) {
				if (isVic) {
					Toast.makeText(ChargeActivity.this, "实名认证成功", Toast.LENGTH_SHORT).show();
					identifyDialog.dismiss();
					ChargeActivity.this.finish();
				}

			}
		});
	}

	String getOutTradeNo(String payType) {

		// nextInt(9999) gives 0..9998, and %9000+1000 maps it into 1000..9999. For example, 9500
		// becomes 500+1000 = 1500. The id is a prefix, the current milliseconds and these four
		// digits. An unlisted payType returns null.
		int result = new Random().nextInt(9999);
		result = result % 9000 + 1000;
		String currentTime = System.currentTimeMillis()+"";
		if (payType.equals("zfb")) {
			return "yxzfb" + currentTime + result;
		} else if (payType.equals("wx")) {
			return "yxwx" + currentTime + result;
		} else if (payType.equals("djq")) {
			return "yxdjq" + currentTime + result;
		} else if (payType.equals("flb")) {
			return "yxflb" + currentTime + result;
		} else if (payType.equals("ptb")) {
			return "yxptb" + currentTime + result;
		} else if (payType.equals("qr_code")) {
			return "yxcode" + currentTime + result;
		} else if (payType.equals("zero_pay")) {
			return "yxzero" + currentTime + result;
		} else if (payType.equals("ldydjq")) {
			return "yxldydjq" + currentTime + result;
		} else {
			return null;
		}
	}

	/**
	 * Pay-button guard for the 500 ms debounce in onClick.
	 */
	private boolean canClickPay = true;


	/**
	 * Submits a "zero_pay" order with the clamped realPrice and sends the same cid and
	 * deductionFlb as the other channels. On success it toasts, reports through paySuccess and
	 * finishes. On failure it reports −1 and hands the code to dealRealName.
	 */
	private void pay0() {
		showDialog("加载中...");
		orderInfo.payType = "zero_pay";
		orderInfo.orderId = getOutTradeNo(orderInfo.payType);
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				return GetDataImpl.getInstance(ChargeActivity.this)
						.zeroPay(orderInfo.payType,
								orderInfo.realPrice, WancmsSDKAppService.userinfo.username,
								WancmsSDKAppService.userinfo.subUsername, orderInfo.roleId, orderInfo.serverId,
								orderInfo.discount,
								orderInfo.originalPrice, WancmsSDKAppService.gameid,
								orderInfo.orderId, AppUtil.getUniqueId(mContext), WancmsSDKAppService.appid,
								WancmsSDKAppService.agentid, orderInfo.productName,
								orderInfo.productDesc, orderInfo.cpOderId,
								orderInfo.attach,
								cid,orderInfo.deductionFlb,false,orderInfo.sign);
			}

			protected void onPostExecute(ResultCode result) {
				super.onPostExecute(result);
				try {
					ChargeActivity.this.dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result.code == 1) {
					String msg;
					// An empty server message becomes the default success text, which is also what
					// the listener receives.
					if(TextUtils.isEmpty(result.msg)){
						msg = "支付成功";
					}else {
						msg = result.msg;
					}
					Toast.makeText(ChargeActivity.this, msg, Toast.LENGTH_SHORT).show();
					paySuccess(msg);
					finish();

				} else {
					String msg;
					if(TextUtils.isEmpty(result.msg)){
						msg = "服务端异常请稍后重试！";
					}else {
						msg = result.msg;
					}
					paymentListener.paymentError(new PaymentErrorMsg(-1, msg, orderInfo.realPrice));
					dealRealName(result.code, msg);
				}
			}

		}.execute();
	}

	/**
	 * Reports success with the current realPrice and subUsername; callers finish the activity
	 * themselves.
	 */
	private void paySuccess(String msg) {
		PaymentCallbackInfo info = new PaymentCallbackInfo();
		info.money = orderInfo.realPrice;
		info.msg = msg;
		info.subUserName = WancmsSDKAppService.userinfo.subUsername;
		paymentListener.paymentSuccess(info);
	}

	@Override
	protected void onDestroy() {
		try {
			// Closes any loading dialog still showing, so that it does not outlive the activity
			// window.
			dismissDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key reports a −5 cancel, and the default handling then closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			paymentListener.paymentError(new PaymentErrorMsg(-5, "用户取消支付！", orderInfo.realPrice));
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 处理支付状态
		if (!TextUtils.isEmpty(orderInfo.orderId)) {
			if ("wx".equals(orderInfo.payType)) {
				showDialog("支付结果查询中...");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new CheckOrderTask().execute();
					}
				}, 1000);
			}
		}

	}

	/**
	 * Queries the order by orderInfo.orderId. It reports success or a "充值失败" failure, sends the
	 * purchase event with its success flag when it is enabled, and finishes the activity in both
	 * cases.
	 */
	private class CheckOrderTask extends AsyncTask<Void, Void, ResultCode> {
		@Override
		protected ResultCode doInBackground(Void... params) {
			return GetDataImpl.getInstance(mContext).checkOrder(orderInfo.orderId);
		}

		@Override
		protected void onPostExecute(ResultCode result) {
			super.onPostExecute(result);
			try {
				ChargeActivity.this.dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result.code == 1) {
				PaymentCallbackInfo callInfo = new PaymentCallbackInfo();
				callInfo.money = orderInfo.realPrice;
				callInfo.msg = "充值成功";
				callInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
				paymentListener.paymentSuccess(callInfo);
				if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
					Logger.msg(orderInfo.toString());
					ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "\u00a5", true,(int)orderInfo.realPrice);
				}
			} else {
				paymentListener.paymentError(new PaymentErrorMsg(-1, "充值失败", orderInfo.realPrice));
				if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
					ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", false,(int)orderInfo.realPrice);
				}
			}
			ChargeActivity.this.finish();
		}
	}

	/**
	 * Same query and outcome handling as CheckOrderTask: both results close the activity after the
	 * listener is told.
	 */
	class OrderCheckTask extends AsyncTask<Void, Void, ResultCode> {
		@Override
		protected ResultCode doInBackground(Void... params) {
			return GetDataImpl.getInstance(mContext).checkOrder(orderInfo.orderId);
		}

		@Override
		protected void onPostExecute(ResultCode result) {
			super.onPostExecute(result);
			try {
				ChargeActivity.this.dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result.code == 1) {
				PaymentCallbackInfo callInfo = new PaymentCallbackInfo();
				callInfo.money = orderInfo.realPrice;
				callInfo.msg = "充值成功";
				callInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
				paymentListener.paymentSuccess(callInfo);
				if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
					Logger.msg(orderInfo.toString());
					ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "\u00a5", true,(int)orderInfo.realPrice);
				}
			} else {
				paymentListener.paymentError(new PaymentErrorMsg(-1, "充值失败", orderInfo.realPrice));
				if (dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
					ConvertReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", false,(int)orderInfo.realPrice);
				}
			}
			ChargeActivity.this.finish();
		}
	}
}
