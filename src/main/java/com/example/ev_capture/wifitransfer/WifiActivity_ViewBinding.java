/*
 * Fills WifiActivity's four annotated view fields from the inflated layout and wires the retry
 * view to call retry through a debouncing click listener. Unbind clears those fields and the
 * listener, and it may run only once.
 */
package com.example.ev_capture.wifitransfer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ieway.evcapture.R;

public class WifiActivity_ViewBinding implements Unbinder {
  private WifiActivity target;

  private View retryView;

  public WifiActivity_ViewBinding(final WifiActivity target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw if an id is missing, so a layout without these views fails
    // at bind time.
    target.mTvWifiName = Utils.findRequiredViewAsType(source, R.id.mTvWifiName, "field 'mTvWifiName'", TextView.class);
    target.mTvWifiIp = Utils.findRequiredViewAsType(source, R.id.mTvWifiIp, "field 'mTvWifiIp'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvRetry, "field 'tvRetry' and method 'retry'");
    target.tvRetry = Utils.castView(view, R.id.tvRetry, "field 'tvRetry'", TextView.class);
    retryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.retry();
      }
    });
    target.fileDir = Utils.findRequiredViewAsType(source, R.id.file_add, "field 'fileDir'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvWifiName = null;
    target.mTvWifiIp = null;
    target.tvRetry = null;
    target.fileDir = null;

    // Removing the listener drops the view's reference to the activity through the anonymous
    // class.
    retryView.setOnClickListener(null);
    retryView = null;
  }
}
