/*
 * Shows the service agreement and privacy policy in a centered window, records the user's choice
 * under the "statement" preference, and finishes with a result code. The agree button counts only
 * while the checkbox is ticked; it then stores true and returns 1. The exit link stores false and
 * returns 0, and the two policy links open WebViewActivity and set 2. Back needs two presses
 * within 2000 ms, stores false and ends the process.
 */
package com.example.ev_capture.welcome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.ev_capture.utils.ToastUtils;

import cn.ieway.evcapture.R;

import com.example.ev_capture.WebViewActivity;
import com.example.ev_capture.application.AppPreferences;

public class ShowClauseActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Time of the last back press that showed the warning. It starts at 0, so the first press
     * always warns.
     */
    private long lastBackTime;
    TextView contentText;
    TextView agreeText, descText,exitText;
    LinearLayout checkboxLayout;
    CheckBox checkBox;

    /**
     * Returns true only for a back press within 2000 ms of the previous warning; otherwise it
     * warns, restarts the window and returns false. Example: a warning at 10000 ms, then a press
     * at 11500 ms, gives 1500, so it returns true.
     */
    private boolean checkDoubleTapExit() {
        long now = System.currentTimeMillis();
        if (now - lastBackTime > 2000) {
            Toast.makeText(this,  R.string.exit_tap_again,Toast.LENGTH_LONG).show();
            lastBackTime = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }
    private void exitApp() {

        finish();
        // Ends the whole process after finishing, so no result reaches WelcomeActivity.
        System.exit(0);
    }

    @SuppressLint("SetTextI18n")
    private void initView() {

        agreeText =  findViewById(R.id.tv_agree);
        agreeText.setOnClickListener(this);
        contentText =  findViewById(R.id.tv_text_content);
        descText =  findViewById(R.id.tv_text_desc);
        exitText = findViewById(R.id.tv_exit);
        checkboxLayout =  findViewById(R.id.ll_checkbox);
        checkBox =  findViewById(R.id.checkbox);
        // Styles the agree button from the checkbox's starting state, since the listener set below
        // fires only on later changes.
        updateAgreeButton(checkBox.isChecked());
        contentText.setText(getString(R.string.text_agreement));
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        checkBox.setOnCheckedChangeListener(this);
        // A tap anywhere on the row goes through onClick, which toggles the box, and the toggle
        // then restyles the button through onCheckedChanged.
        checkboxLayout.setOnClickListener(this::onClick);
        exitText.setOnClickListener(v -> {

            if (v.getId()== R.id.tv_exit){
                // Clears stored consent so the clause shows again on the next start;
                // WelcomeActivity treats result 0 as a refusal and ends the app.
                AppPreferences.putBoolean(this,"statement",false);
                setResult(0);
                finish();
            }
        });

        SpannableStringBuilder sp1 = new SpannableStringBuilder();
        sp1.append(getString(R.string.read_and_agree));
        descText.setText(sp1);

        SpannableStringBuilder sp = new SpannableStringBuilder();
        // The span offsets below expect the two link labels at characters 0-3 and 5-8 of this
        // string; setSpan throws if the string is shorter than 9 characters.
        sp.append(getString(R.string.service_agreement_and_privacy_policy));

        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                Intent intent = new Intent(ShowClauseActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.text_service_agreement));
                intent.putExtra("url", getString(R.string.service_agreement_url));
                startActivity(intent);
                // Only the last setResult before finishing counts, so agreeing after reading a
                // policy still returns 1.
                setResult(2);

            }
        }, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours the same first four characters as the clickable span so the link stands out.
        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                Intent intent = new Intent(ShowClauseActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.text_privacy_policy));
                intent.putExtra("url", getString(R.string.privacy_policy_url));
                startActivity(intent);
                setResult(2);
            }
        }, 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what makes the ClickableSpans react to taps; without it the
        // coloured text would not respond.
        descText.setMovementMethod(LinkMovementMethod.getInstance());
        descText.append(sp);
    }


    /**
     * White on blue when checked, grey on light grey when not. Only the look changes; onClick
     * reads the checkbox itself.
     */
    private void updateAgreeButton(boolean chk){
        if (chk) {
            agreeText.setTextColor(ContextCompat.getColor(this, R.color.white));
            agreeText.setBackground(ContextCompat.getDrawable(this, R.drawable.shap_blue_10dp_bg));
        }
        else {
            agreeText.setTextColor(ContextCompat.getColor(this, R.color.color_text_99));
            agreeText.setBackground(ContextCompat.getDrawable(this, R.drawable.shap_lightgray_10dp_bg));
        }
    }

    @Override
    public void onBackPressed() {
        boolean isExit = checkDoubleTapExit();
        if (isExit) {
            // Reached on the second press within the window; consent is cleared before the process
            // ends.
            AppPreferences.putBoolean(this, "statement", false);
            exitApp();
        }
        else {
            Toast.makeText(this,  R.string.exie_double_tap,Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_clause);

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        int width = outSize.x;
        int height = outSize.y;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Landscape windows get 45% of the width and portrait ones 85%. For example, 1920x1080
        // gives 864 px and 1080x1920 gives 918 px.
        lp.width = (int) (width > height ? width * 0.45 : width * 0.85);
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        // On stored consent, finish only schedules the close, so initView still runs on this pass.
        if (AppPreferences.getBoolean(this,
                "statement")) {
            finish();
        }
        initView();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the agreement box is handled here.
        if (compoundButton.getId() == R.id.checkbox)
            updateAgreeButton(isChecked);
    }

    @Override
    public void onClick(View view) {

        // Agreement only counts with the box checked; otherwise a hint is shown and the screen
        // stays open. A tap elsewhere on the box's row toggles the box.
        if (view.getId() == R.id.tv_agree){
            if (checkBox.isChecked()) {
                AppPreferences.putBoolean(this,"statement",true);
                setResult(1);
                finish();
            }
            else {
                ToastUtils.INSTANCE.show(getString(R.string.read_consent_and_check));
            }
        } else if (view.getId() == R.id.ll_checkbox) {
            checkBox.toggle();
        }
    }

}
