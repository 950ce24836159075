/*
 * Shows the members of a device, each with an avatar, a name and a badge marking the manager. When
 * the current user manages the device, one extra last cell invites a family member. setDeviceUsers
 * does not notify the view, so the caller must call notifyDataSetChanged afterward for the change
 * to show.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.roobo.appcommon.util.GlideUtils;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.User;
import com.mimevex.a3.xiaozhi.widget.XFCircleImageView;

import java.util.ArrayList;

public class XFMemberListAdapter extends BaseAdapter {

    private static final String TAG = "XFMemberListAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<User> mDeviceUsers;
    private MemberChildViewHolder childViewHolder;
    /**
     * When true, getCount adds one cell past the last user, and getView draws it as the invite
     * cell.
     */
    private boolean currentDeviceIsManager;

    public ArrayList<User> getmDeviceUsers() {
        return mDeviceUsers;
    }

    public void setDeviceUsers(ArrayList<User> mDeviceUsers, boolean isManager) {
        this.currentDeviceIsManager = isManager;
        this.mDeviceUsers = mDeviceUsers;
    }

    public XFMemberListAdapter(Context context) {
        super();
        this.mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (mDeviceUsers == null)
            return 0;
        // A list size is never negative, so a manager sees size + 1 cells: 3 users give 4, the
        // last one being the invite cell. Other users see exactly 3.
        return mDeviceUsers.size() >= 0 && currentDeviceIsManager ? mDeviceUsers.size() + 1 : mDeviceUsers.size();
    }

    @Override
    public Object getItem(int position) {
        // The invite cell has no User behind it, so its position returns null.
        if (mDeviceUsers != null && position < mDeviceUsers.size())
            return mDeviceUsers.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {


        childViewHolder = null;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.layout_member_item, parent, false);
            childViewHolder = new MemberChildViewHolder();
            childViewHolder.memberIconView = (XFCircleImageView) rowView.findViewById(R.id.gv_iv_membericon);
            childViewHolder.tvIsManager = (TextView) rowView.findViewById(R.id.gv_tv_ismanager);
            childViewHolder.tvMemberName = (TextView) rowView.findViewById(R.id.gv_tv_name);
            rowView.setTag(childViewHolder);
        } else {
            childViewHolder = (MemberChildViewHolder) rowView.getTag();
        }
        //设置图片背景和文字

        childViewHolder.tvIsManager.setVisibility(View.INVISIBLE);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            childViewHolder.memberIconView.setBackground(mContext.getResources().getDrawable(R.drawable.default_pic));
        } else {
            childViewHolder.memberIconView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_pic));
        }
        childViewHolder.tvMemberName.setText("");

        // mDeviceUsers is not null here, since getCount returns 0 for a null list and then no row
        // is requested.
        if (position < mDeviceUsers.size()) {
            User user = mDeviceUsers.get(position);
            String avatarUrl = user.getAvatar();
            String nickName = user.getName();

            // The badge follows each user's own isManager flag, not currentDeviceIsManager.
            if (user.isManager()) {
                childViewHolder.tvIsManager.setVisibility(View.VISIBLE);
            } else {
                childViewHolder.tvIsManager.setVisibility(View.INVISIBLE);
            }

            // The avatar is loaded into the image view itself, while the default_pic background
            // set above stays behind it.
            GlideUtils.loadImageView(mContext, avatarUrl, childViewHolder.memberIconView);

            childViewHolder.tvMemberName.setText(nickName);
        } else {
            // Positions past the last user exist only when currentDeviceIsManager is true, so this
            // branch draws the invite cell.
            if (currentDeviceIsManager) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    childViewHolder.memberIconView.setBackground(mContext.getResources().getDrawable(R.drawable.membersetting_add));
                } else {
                    childViewHolder.memberIconView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.membersetting_add));
                }

                childViewHolder.tvMemberName.setText("邀请家人");

                GlideUtils.loadImageViewLoding(mContext, "", childViewHolder.memberIconView, R.drawable.membersetting_add, R.drawable.membersetting_add);
            }
        }

        return rowView;

    }

    public class MemberChildViewHolder {
        XFCircleImageView memberIconView;
        TextView tvIsManager;
        TextView tvMemberName;
    }

}
