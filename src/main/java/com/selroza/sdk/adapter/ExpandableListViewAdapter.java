/*
 * Backs a single-group expandable list of coupons: the group header is drawn from a
 * DeductionCategroyBean and each child row from one DeductionInfo of the list passed in. The
 * caller owns both the bean and the list. setDeductionCategroyBean and setOriginalPrice only store
 * the new values, so the list must be refreshed before rows show them. Child rows cap the shown
 * coupon money at the stored original price.
 */
package com.selroza.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.sdk.domain.DeductionCategroyBean;
import com.selroza.sdk.domain.DeductionInfo;
import com.selroza.sdk.util.MResource;

import java.util.List;

/**
 * The coupon list: one group whose header shows the usable count and the selected coupon's
 * money, and one child row a coupon, usable ones first.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
    private DeductionCategroyBean categroyBean;
    private final List<DeductionInfo> datas;
    /**
     * Stays 0 until setOriginalPrice is called, so before that no row shows more than ￥0.0,
     * because Math.min takes the smaller of the coupon money and 0.
     */
    private double originalPrice;

    public ExpandableListViewAdapter(DeductionCategroyBean categroyBean, List<DeductionInfo> datas) {
        this.categroyBean = categroyBean;
        this.datas = datas;
    }

    public void setDeductionCategroyBean(DeductionCategroyBean categroyBean) {
        this.categroyBean = categroyBean;
    }

    /** A coupon takes off at most the original price. */
    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    @Override
    public int getGroupCount() {
        // There is always exactly one group, so the group getters below ignore groupPosition.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return datas.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categroyBean;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition indexes straight into the caller's list, so an index past its size throws.
        return datas.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the list changes, so they are not declared
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            // Inflates only when there is no recycled view; the texts are set on every call, so a
            // reused header shows the current count and money.
            convertView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "ttw_item_deduction_group"), parent, false);
        }
        ((TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_group_title")))
                .setText("优惠券（" + categroyBean.count + "张可用）");
        ((TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_group_money")))
                .setText(categroyBean.money > 0 ? "-￥" + categroyBean.money : "未使用");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "ttw_item_deduction"), parent, false);
        }
        DeductionInfo info = datas.get(childPosition);
        // "1" maps to 可用, "2" to 未领取, and any other value, null included, to 不可用; equals is called
        // on the literal, so a null av does not throw.
        String state = "1".equals(info.getAv()) ? "可用" : "2".equals(info.getAv()) ? "未领取" : "不可用";
        ((TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_coupon")))
                .setText("￥" + Math.min(info.getCoupon_money(), originalPrice) + " " + state);
        ((ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "iv_coupon_select")))
                .setImageResource(MResource.getIdByName(context, "drawable", info.isSelect() ? "aiqu_selected" : "aiqu_unselected"));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the ExpandableListView pass child clicks on to its listener.
        return true;
    }
}
