/*
 * Shows a web page in an in-app screen whose URL and title arrive as intent extras, and lets that
 * page report a payment outcome back to native code. onCreate sets up the header, configures and
 * loads the AdvancedWebView, then exposes PayJsBridge to page script under the name
 * AndroidWebView. When the page calls payResult, a dialog that cannot be cancelled is shown on the
 * UI thread; confirming it broadcasts the order id and result within this app's package and closes
 * the screen. The pause, resume and destroy callbacks forward to the web view so it follows the
 * activity lifecycle.
 */
package com.example.ev_capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.ieway.evcapture.R;

import com.example.ev_capture.application.BaseActivity;
import com.example.ev_capture.application.BaseApplication;

import im.delight.android.webview.AdvancedWebView;

public class WebViewActivity extends BaseActivity {
    /**
     * Replaced in onCreate by the "title" extra, so it is null there if the intent carried none.
     */
    String title = "";

    /**
     * Fills the header text and makes the left back area finish this activity, the same exit as
     * the toolbar home item.
     */
    private void setTitleText(String title) {
        TextView textView = findViewById(R.id.tv_title);
        LinearLayout left_img = findViewById(R.id.left_img);
        textView.setText(title);
        left_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }

     AdvancedWebView webView;

    private class PayJsBridge {

         private Context context;

         public PayJsBridge(Context context) {
             super();
             this.context = context;
         }

         /**
          * WebView calls interface methods on its own background thread, so all dialog work is
          * moved onto the UI thread with runOnUiThread.
          */
         @JavascriptInterface
         public void payResult(int orderId, boolean success) {
             runOnUiThread(() -> {
                 if (success) {
                     showResultDialog(getString(R.string.paypal_success), orderId, true);
                 } else {
                     showResultDialog("Payment not completed!", orderId, false);
                 }
             });
         }

         /**
          * Being non-cancelable, the dialog closes only through its positive button, so the
          * broadcast is always sent before the screen finishes.
          */
         private void showResultDialog(String text, final int order, final boolean success) {
             AlertDialog.Builder dlg = new AlertDialog.Builder(WebViewActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
             dlg.setMessage(text);
             dlg.setCancelable(false);
             dlg.setPositiveButton(WebViewActivity.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     Intent intent = new Intent("event.paypal");
                     intent.putExtra("order", order);
                     intent.putExtra("result", success);
                     // setPackage limits delivery to receivers in this app; they read "order" as
                     // an int and "result" as a boolean.
                     intent.setPackage(BaseApplication.instance.getPackageName());
                     BaseApplication.instance.sendBroadcast(intent);

                     dialog.dismiss();
                     WebViewActivity.this.finish();
                 }
             });
             dlg.show();
         }
     }


     /**
      * JavaScript is on and file access off; wide viewport plus overview mode fit pages to the
      * screen, zoom works with built-in controls, DOM storage is on, and LOAD_NO_CACHE makes every
      * load skip the cache.
      */
     protected void configureWebView(WebView webView) {
         WebSettings webSettings = webView.getSettings();
         webSettings.setDefaultTextEncodingName("utf-8");
         //启用JavaScript
         webSettings.setJavaScriptEnabled(true);
         // Starts the page at 70 percent scale until overview mode or the user changes it.
         webView.setInitialScale(70);
         webSettings.setAllowFileAccess(false);
         webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
         webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小

         webSettings.setSupportZoom(true);// 支持缩放，默认为true。是下面那个的前提。
         webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件。若为false，则该WebView不可缩放


         // Enable responsive layout
         webSettings.setUseWideViewPort(true);

         webSettings.setSupportMultipleWindows(true);

         // Enable cache
         webSettings.setDomStorageEnabled(true);
         webSettings.setGeolocationEnabled(true);
         webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
         webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE);

         // Auto load images
         webSettings.setLoadsImagesAutomatically(true);
         webSettings.setUseWideViewPort(true);
         webView.requestFocus();
         // Loading the URL in this same view and returning true keeps every link navigation inside
         // the screen instead of handing it to another app.
         webView.setWebViewClient(new WebViewClient() {
             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 view.loadUrl(url);
                 return true;
             }
         });
     }


     @SuppressLint("JavascriptInterface")
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_web_view);
         Intent intent = getIntent();
         String url = intent.getStringExtra("url");
         title = intent.getStringExtra("title");
         setTitleText(title);

         webView = findViewById(R.id.web_view);
         configureWebView(webView);
         // Blocks HTTP subresources on HTTPS pages.
         webView.setMixedContentAllowed(false);

         webView.loadUrl(url);
         webView.addJavascriptInterface(new PayJsBridge(this), "AndroidWebView");

         // Confirming the JsResult and returning true tells WebView the alert is handled, so page
         // alert() calls return at once without any dialog.
         webView.setWebChromeClient(new WebChromeClient() {
             @Override
             public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                 super.onJsAlert(webView, url, message, jsResult);
                 jsResult.confirm();
                 return true;
             }
         });
     }


     @Override
     protected void onDestroy() {
         // Releases the web view before the activity is torn down.
         webView.onDestroy();
         super.onDestroy();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             case android.R.id.home:
                 finish();
                 return true;
         }
         return super.onOptionsItemSelected(item);
     }

     @Override
     protected void onPause() {
         webView.onPause();
         super.onPause();
     }

     @Override
     protected void onResume() {
         super.onResume();
         webView.onResume();
     }
}
