/*
 * Step-by-step help overlay for gestures. After inflation it colours the panels, labels the
 * buttons and shows an intro. The start button begins three steps, each showing one hint view,
 * followed by an outro. A single click handler moves the step counter forward or back. Each show
 * method redraws the views and reports progress to a HelpStepListener, which also receives
 * onComplete when close is tapped. The listener must be set before any button is pressed.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.listeners.HelpStepListener;
import com.talnotor.vinson.managers.LanguageManager;

import nl.sbs.sbs6.utopia.R;

public class HelpView extends LinearLayout implements View.OnClickListener {
    private HelpStepListener listener;
    /**
     * Current position: 1 to 3 for the steps, and 100 once the outro is shown.
     */
    private int step = 1;
    private TextView infoText;
    private TextView closeButton;
    private TextView prevButton;
    private TextView nextButton;
    private TextView startButton;
    private View swipeLeftView;
    private View swipeRightView;
    private View tapView;

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setHelpStepListener(HelpStepListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        // Looked up after inflation, so the layout must contain every id used here.
        this.findViewById(R.id.help_overlay_container).setBackgroundColor(ConfigManager.getColor("overlay_background"));
        this.findViewById(R.id.help_overlay_top).setBackgroundColor(ConfigManager.getColor("overlay_background"));

        infoText = (TextView) findViewById(R.id.help_overlay_info);
        infoText.setText(LanguageManager.getInstance().getValue("help_intro"));

        closeButton = (TextView) findViewById(R.id.help_overlay_close);
        closeButton.setText(LanguageManager.getInstance().getValue("help_nothanks"));
        closeButton.setOnClickListener(this);

        prevButton = (TextView) findViewById(R.id.help_overlay_prev);
        prevButton.setText(LanguageManager.getInstance().getValue("help_prev"));
        prevButton.setOnClickListener(this);

        nextButton = (TextView) findViewById(R.id.help_overlay_next);
        nextButton.setText(LanguageManager.getInstance().getValue("help_next"));
        nextButton.setOnClickListener(this);

        startButton = (TextView) findViewById(R.id.help_overlay_start);
        startButton.setText(LanguageManager.getInstance().getValue("ok"));
        startButton.setOnClickListener(this);

        swipeLeftView = findViewById(R.id.help_swipe_left);
        swipeRightView = findViewById(R.id.help_swipe_right);
        tapView = findViewById(R.id.help_tap);

        super.onFinishInflate();
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            // Close ends the help at any point, including from the intro, without changing step.
            listener.onComplete();
        } else if (v == startButton) {
            // Start is hidden for good after one tap and close is relabelled, so later taps move
            // through the steps.
            startButton.setVisibility(GONE);
            closeButton.setText(LanguageManager.getInstance().getValue("close"));
            nextButton.setVisibility(VISIBLE);

            // step is not reset here; it is still 1 because start can only be tapped once.
            showFirstStep();
        } else if (v == nextButton) {
            if (step == 1) {
                step = 2;
                showSecondStep();
            } else if (step == 2) {
                step = 3;
                showThirdStep();
            } else {
                // After step 3 the outro follows; next is then hidden, so this branch is not
                // reached again from the outro.
                showOutro();
            }

        } else if (v == prevButton) {
            if (step == 3) {
                step = 2;
                showSecondStep();
            } else if (step == 2) {
                step = 1;
                showFirstStep();
            } else {
                // Reached from the outro, where step is 100, so back goes to the last step: 100
                // becomes 3. At step 1 the prev button is hidden, so step 1 never gets here.
                step = 3;
                showThirdStep();
            }
        }
    }

    private void showFirstStep() {
        infoText.setText(LanguageManager.getInstance().getValue("help_phone_step1"));
        swipeLeftView.setVisibility(View.VISIBLE);
        swipeRightView.setVisibility(View.GONE);
        tapView.setVisibility(View.GONE);
        // Step 1 has no previous step, so prev is hidden.
        prevButton.setVisibility(View.GONE);
        listener.onProgress(1);
    }

    private void showSecondStep() {
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        infoText.setText(LanguageManager.getInstance().getValue("help_phone_step2"));
        swipeLeftView.setVisibility(View.GONE);
        swipeRightView.setVisibility(View.VISIBLE);
        tapView.setVisibility(View.GONE);
        listener.onProgress(2);
    }

    private void showThirdStep() {
        prevButton.setVisibility(View.VISIBLE);
        // Next is shown again because showOutro hides it and prev can return here from the outro.
        nextButton.setVisibility(View.VISIBLE);
        infoText.setText(LanguageManager.getInstance().getValue("help_phone_step3"));
        swipeLeftView.setVisibility(View.GONE);
        swipeRightView.setVisibility(View.GONE);
        tapView.setVisibility(View.VISIBLE);
        listener.onProgress(3);
    }

    private void showOutro() {
        // 100 marks the outro, so the prev handler falls through to step 3 and the listener sees
        // 100 rather than a step number.
        step = 100;
        nextButton.setVisibility(GONE);
        infoText.setText(LanguageManager.getInstance().getValue("help_outro"));
        swipeLeftView.setVisibility(View.GONE);
        swipeRightView.setVisibility(View.GONE);
        tapView.setVisibility(View.GONE);
        listener.onProgress(100);
    }
}
