/*
 * Connects a CameraCaptureActivity to the views of its layout. The constructor looks up each
 * required view by id under the source root and casts it into the matching field of the target.
 * For the buttons, it also installs a click listener that forwards to the target's single
 * onButtonClick method. The clickable views are kept in fields of this binder so that unbind can
 * detach their listeners later. unbind clears every bound field on the target and every listener,
 * and it may run only once.
 */
package com.example.ev_capture.cameracapture;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ieway.evcapture.R;

import com.ieway.gpucamera.widget.GPUCameraView;
import com.xw.repo.BubbleSeekBar;

public class CameraCaptureActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null, and that null is how a second unbind call is
   * detected.
   */
  private CameraCaptureActivity target;

  /**
   * Click-bound views are held here, apart from the target's fields, so unbind can still reach
   * them to remove listeners after those fields are nulled.
   */
  private View cameraRecordView;

  private View settingBtnView;

  private View switchCameraView;

  private View mirrorVerticalView;

  private View mirrorView;

  private View flashView;

  private View recordPauseView;

  private View cameraReStartView;

  /**
   * The back image has a click handler but no field on the target, so this is its only reference.
   */
  private View backView;

  /**
   * Utils.findRequiredView fails when the id is absent from source, and castView fails when the
   * view is not of the given class; the quoted strings name the field and method for that error
   * message.
   */
  public CameraCaptureActivity_ViewBinding(CameraCaptureActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.cameraRecord, "field 'cameraRecord' and method 'onButtonClick'");
    target.cameraRecord = Utils.castView(view, R.id.cameraRecord, "field 'cameraRecord'", ImageView.class);
    cameraRecordView = view;
    // The debouncing listener suppresses rapid repeat clicks. Every button forwards to the same
    // onButtonClick, which must tell them apart by the view it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    // Views without a click handler are found and cast in one call.
    target.awbRv = Utils.findRequiredViewAsType(source, R.id.awbRv, "field 'awbRv'", RecyclerView.class);
    target.gpuCameraView = Utils.findRequiredViewAsType(source, R.id.cameraView, "field 'gpuCameraView'", GPUCameraView.class);
    view = Utils.findRequiredView(source, R.id.settingBtn, "field 'settingBtn' and method 'onButtonClick'");
    target.settingBtn = Utils.castView(view, R.id.settingBtn, "field 'settingBtn'", ImageView.class);
    settingBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.switchCameraBtn, "field 'switchCameraBtn' and method 'onButtonClick'");
    target.switchCameraBtn = Utils.castView(view, R.id.switchCameraBtn, "field 'switchCameraBtn'", ImageView.class);
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mirrorVerticalBtn, "field 'mirrorVerticalBtn' and method 'onButtonClick'");
    target.mirrorVerticalBtn = Utils.castView(view, R.id.mirrorVerticalBtn, "field 'mirrorVerticalBtn'", ImageView.class);
    mirrorVerticalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mirrorBtn, "field 'mirrorBtn' and method 'onButtonClick'");
    target.mirrorBtn = Utils.castView(view, R.id.mirrorBtn, "field 'mirrorBtn'", ImageView.class);
    mirrorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.flashBtn, "field 'flashBtn' and method 'onButtonClick'");
    target.flashBtn = Utils.castView(view, R.id.flashBtn, "field 'flashBtn'", ImageView.class);
    flashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    // The layout id cameraRecordPause differs from the field name recordPause; the description
    // strings follow the field name.
    view = Utils.findRequiredView(source, R.id.cameraRecordPause, "field 'recordPause' and method 'onButtonClick'");
    target.recordPause = Utils.castView(view, R.id.cameraRecordPause, "field 'recordPause'", ImageView.class);
    recordPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    target.recordTime = Utils.findRequiredViewAsType(source, R.id.recordTime, "field 'recordTime'", TextView.class);
    // The id recordBox binds the field recodeBox, and below, the id longtipsTv binds longTipsTv;
    // renaming either side must keep the pair in step.
    target.recodeBox = Utils.findRequiredViewAsType(source, R.id.recordBox, "field 'recodeBox'", LinearLayout.class);
    target.settingPop = Utils.findRequiredViewAsType(source, R.id.settingPop, "field 'settingPop'", LinearLayout.class);
    target.exposureSb = Utils.findRequiredViewAsType(source, R.id.exposureSb, "field 'exposureSb'", BubbleSeekBar.class);
    target.exposureTv = Utils.findRequiredViewAsType(source, R.id.exposureTv, "field 'exposureTv'", TextView.class);
    target.scaleSb = Utils.findRequiredViewAsType(source, R.id.scaleSb, "field 'scaleSb'", BubbleSeekBar.class);
    target.scaleTv = Utils.findRequiredViewAsType(source, R.id.scaleTv, "field 'scaleTv'", TextView.class);
    target.longTipsTv = Utils.findRequiredViewAsType(source, R.id.longtipsTv, "field 'longTipsTv'", TextView.class);
    target.tipsTv = Utils.findRequiredViewAsType(source, R.id.tipsTv, "field 'tipsTv'", TextView.class);
    target.tap_tips = Utils.findRequiredViewAsType(source, R.id.tap_tips, "field 'tap_tips'", LinearLayout.class);
    target.stateTips = Utils.findRequiredViewAsType(source, R.id.stateTips, "field 'stateTips'", LinearLayout.class);
    target.cameraTips = Utils.findRequiredViewAsType(source, R.id.cameraTips, "field 'cameraTips'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cameraReStart, "field 'cameraReStart' and method 'onButtonClick'");
    target.cameraReStart = Utils.castView(view, R.id.cameraReStart, "field 'cameraReStart'", TextView.class);
    cameraReStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
    // Only the click handler is bound here, since no field on the target receives this view.
    view = Utils.findRequiredView(source, R.id.back_img, "method 'onButtonClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local so the field can be nulled first; a repeated call then sees
    // null and throws IllegalStateException.
    CameraCaptureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops each of the activity's references to the views bound in the constructor.
    target.cameraRecord = null;
    target.awbRv = null;
    target.gpuCameraView = null;
    target.settingBtn = null;
    target.switchCameraBtn = null;
    target.mirrorVerticalBtn = null;
    target.mirrorBtn = null;
    target.flashBtn = null;
    target.recordPause = null;
    target.recordTime = null;
    target.recodeBox = null;
    target.settingPop = null;
    target.exposureSb = null;
    target.exposureTv = null;
    target.scaleSb = null;
    target.scaleTv = null;
    target.longTipsTv = null;
    target.tipsTv = null;
    target.tap_tips = null;
    target.stateTips = null;
    target.cameraTips = null;
    target.cameraReStart = null;

    // Listener removal uses this binder's own view references, since the target's fields are
    // already null by now. Each anonymous listener captured target, so removing it also releases
    // that reference.
    cameraRecordView.setOnClickListener(null);
    cameraRecordView = null;
    settingBtnView.setOnClickListener(null);
    settingBtnView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    mirrorVerticalView.setOnClickListener(null);
    mirrorVerticalView = null;
    mirrorView.setOnClickListener(null);
    mirrorView = null;
    flashView.setOnClickListener(null);
    flashView = null;
    recordPauseView.setOnClickListener(null);
    recordPauseView = null;
    cameraReStartView.setOnClickListener(null);
    cameraReStartView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
