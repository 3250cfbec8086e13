package com.example.ev_capture.member;

import android.content.Context;
import android.util.Log;

import cn.ieway.evcapture.R;

import com.example.ev_capture.utils.ToastUtils;

/**
 * The membership check. It stays in force: the billing service is not part of this app, so
 * nothing in the app makes anyone a member.
 */
public class MemberChecker {
    private static final String TAG = "MemberChecker";
    private static boolean member;

    public static boolean isMember() {
        return member;
    }

    public static boolean isVip() {
        return member;
    }

    /** Only tests call this; nothing in the app sets membership. */
    public static void setMember(boolean value) {
        member = value;
    }

    /** The billing service is not part of this app: says so and answers not a member. */
    public static boolean requestMembership(Context context) {
        Log.d(TAG, "requestMembership: billing unavailable");
        ToastUtils.INSTANCE.show(context.getString(R.string.member_unavailable));
        return false;
    }
}
