/*
 * First-run welcome overlay. It inflates its layout into itself, colours it from ConfigManager and
 * fills its texts from LanguageManager. Tapping next removes the overlay and hands over to the
 * logon flow through navigateToLogon. It does no work in onStart or onStop.
 */
package com.talnotor.vinson.ui.init;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.managers.LanguageManager;

import nl.sbs.sbs6.utopia.R;

public class WelcomeScreen extends BaseScreen {
    private TextView title, subtitle, nextButton;
    private View content;

    public WelcomeScreen(Context context, Bundle arguments) {
        super(context, arguments);

        // The outer colour is set in the constructor, before attach; the inner content colour is
        // set later in bindTexts.
        this.setBackgroundColor(ConfigManager.getColor("welcome_background"));
    }

    @Override
    protected void inflateContent(ViewGroup container) {
        // The layout is attached directly to container, which attach passes as this screen, so the
        // lookups below search this view.
        inflater.inflate(R.layout.overlay_welcome, container, true);
        this.content = this.findViewById(R.id.init_welcome_content);
        this.title = (TextView) this.findViewById(R.id.init_welcome_title);
        this.subtitle = (TextView) this.findViewById(R.id.init_welcome_subtitle);
        this.nextButton = (TextView) this.findViewById(R.id.init_welcome_next);

        // Must come after the lookups, since bindTexts writes to all four views.
        bindTexts();

        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is removed before navigateToLogon marks setup done and posts the
                // logon screen event.
                activity.removeOverlay(WelcomeScreen.this);
                navigateToLogon();
            }
        });
    }

    @Override
    protected void onInit() {
        Logger.debug("Cycle", "Welcome");
    }

    private void bindTexts() {
        content.setBackgroundColor(ConfigManager.getColor("welcome_content_background"));
        title.setText(LanguageManager.getInstance().getValue("welcome_title"));
        subtitle.setText(LanguageManager.getInstance().getValue("welcome_subtitle"));
        nextButton.setText(LanguageManager.getInstance().getValue("welcome_next"));
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
