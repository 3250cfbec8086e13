/*
 * Screen for Wi-Fi file transfer. It shows the network name, the storage folder and the address
 * the transfer server listens on, and it starts that server once an IP address is found. Setup
 * runs on create and again from the retry button, requesting location and storage permissions;
 * either location outcome refreshes the network name. While the server runs, leaving asks for
 * confirmation, and onDestroy stops the server.
 */
package com.example.ev_capture.wifitransfer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseActivity;
import com.example.ev_capture.application.StorageUtils;
import com.example.ev_capture.utils.PermissionUtils;
import com.example.ev_capture.utils.WifiUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class WifiActivity extends BaseActivity {

  @BindView(R.id.mTvWifiName) TextView mTvWifiName;
  @BindView(R.id.mTvWifiIp) TextView mTvWifiIp;
  @BindView(R.id.tvRetry) TextView tvRetry;
  @BindView(R.id.file_add) TextView fileDir;


  private void requestStoragePermission(){
    PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new OnPermissionCallback() {
              @Override
              public void onGranted(final List<String> permissions, boolean allGranted) {
                try{
                  // If the storage folder cannot be read, the exception is swallowed and the label
                  // keeps its previous text.
                  String storageDir = StorageUtils.getStorageDir();
                  fileDir.setText(storageDir);
                }catch (Exception e){

                }



              }

              @Override
              public void onDenied(final List<String> permissions, boolean doNotAskAgain) {

                AlertDialog.Builder builder = new AlertDialog.Builder(WifiActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.non_permission_storage);
                // Not cancelable, so the user must either leave the screen or go to grant.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.cancel_exit, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {


                    finish();
                  }
                });
                builder.setPositiveButton(R.string.to_authorize, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    // On a permanent denial this goes through XXPermissions instead of asking again.
                    // Otherwise the request repeats, and this dialog returns after each denial.
                    if (doNotAskAgain) {
                      XXPermissions.startPermissionActivity(WifiActivity.this);
                    } else {
                      requestStoragePermission();
                    }
                  }
                });
                builder.create().show();

              }
            });
  }

  private void updateWifiName() {
    String ssid = WifiUtils.getWifiName(this);
    if (!TextUtils.isEmpty(ssid)) {
      // Strips every double quote, so a name reported with surrounding quotes shows bare. An empty
      // or null name shows the fallback text.
      mTvWifiName.setText(ssid.replace("\"", ""));
    } else {
      mTvWifiName.setText("Unknow");
    }
  }
  private void setTitleText(String title) {
    TextView tv_titile = (TextView) this.findViewById(R.id.tv_title);
    tv_titile.setText(title);

    // The back arrow goes through onBackPressed, so it gets the same confirmation while a transfer
    // runs.
    LinearLayout tv_return = (LinearLayout) this.findViewById(R.id.left_img);
    tv_return.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

  }

  /**
   * Each call repeats both permission requests and the address check, so retry redoes the whole
   * setup.
   */
  @SuppressLint("SetTextI18n") public void lockOrientation() {

    PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION,
            new OnPermissionCallback() {
              @Override
              public void onGranted(final List<String> permissions, boolean allGranted) {
                updateWifiName();

              }

              @Override
              public void onDenied(final List<String> permissions, boolean doNotAskAgain) {
                // The name is refreshed on denial as well, so the label is filled either way.
                updateWifiName();
              }
            });

    requestStoragePermission();



    // An empty IP address is read as having no Wi-Fi connection: the retry button appears and the
    // server is not started.
    if (!TextUtils.isEmpty(WifiUtils.getIpAddress(this))) {
      tvRetry.setVisibility(View.GONE);
      mTvWifiIp.setText("http://" + WifiUtils.getIpAddress(this) + ":" + WebServer.getPort());
      TransferServer.start();
    } else {
      mTvWifiIp.setText(R.string.open_wlan_retry);
      tvRetry.setVisibility(View.VISIBLE);
    }
  }

  @OnClick(R.id.tvRetry) public void retry() {
    lockOrientation();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up button is routed through the same back handling.
      case android.R.id.home:
        onBackPressed();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void onBackPressed() {
    // Confirming finishes the activity, and onDestroy then stops the server; cancelling keeps the
    // transfer going.
    if(TransferServer.isRunning){//transfering
      AlertDialog.Builder builder  = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setTitle(R.string.tips);
      builder.setMessage(R.string.close_trans_tips);
      builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
          dialogInterface.dismiss();
          WifiActivity.this.finish();
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
          dialogInterface.dismiss();
        }
      });
      builder.create().show();
    }else{
      super.onBackPressed();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wifi);
    // Binding must follow setContentView so the annotated views can be found.
    ButterKnife.bind(this);
    setTitleText(getString(R.string.file_transfer));
    lockOrientation();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Stops the server whenever the screen is destroyed, whichever path closed it.
    TransferServer.stop();
  }
}
