/*
 * Shows a full-screen, title-less settings dialog whose about entry swaps the settings content for
 * a WebView that loads the configured about URL. Close taps, taps on the root view and the back
 * key all go through dismiss. Dismiss works in two stages: while the WebView is visible it only
 * hides it and shows the content again. Only the next call notifies the dismiss listener, if one
 * is set, and closes the dialog. Labels come from LanguageManager and colours from ConfigManager
 * while the view is built.
 */
package com.talnotor.vinson.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.util.DrawableFactory;

import nl.sbs.sbs6.utopia.R;

public class SettingsDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    private DialogInterface.OnDismissListener dismissListener;
    private WebView webView;
    private TextView aboutButton;
    private View contentView;
    private View closeButton;
    
    public SettingsDialogFragment() {
        // The style is set in the constructor so it is already in place when the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogSettingsTheme);
    }
    
    public static SettingsDialogFragment newInstance() {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is not cancelable, so the framework never closes it by itself; back presses
        // reach onKey instead.
        setCancelable(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_settings, null);
        // Taps on the root that miss any child with its own listener fall through to the last
        // branch of onClick and close the dialog.
        view.setOnClickListener(this);
        // Window features must be requested before the dialog's content is set, and the framework
        // sets it only after this method returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().setOnKeyListener(this);
        contentView = view.findViewById(R.id.settings_content);
        webView = (WebView) view.findViewById(R.id.settings_webview);
        
        view.findViewById(R.id.settings_main).setBackgroundColor(ConfigManager.getColor("backgrounds"));
        view.findViewById(R.id.title_bar).setBackgroundColor(ConfigManager.getColor("title_bar"));

        closeButton = view.findViewById(R.id.topbar_back);
        closeButton.setOnClickListener(this);

        aboutButton = (TextView) view.findViewById(R.id.settings_general_about);
        aboutButton.setOnClickListener(this);
        aboutButton.setBackground(DrawableFactory.createLoaderSelector());
       
        TextView version = (TextView) view.findViewById(R.id.settings_version);
        version.setText(getResources().getString(R.string.app_name) + " v3103 (3.1.1)");

        ((TextView) view.findViewById(R.id.settings_title)).setText(LanguageManager.getInstance().getValue("settings_title"));
        ((TextView) view.findViewById(R.id.settings_section_general)).setText(LanguageManager.getInstance().getValue("settings_section_general"));
        aboutButton.setText(LanguageManager.getInstance().getValue("settings_general_about"));
        return view;
    }
    
    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismiss();
        } else if (view == aboutButton) {
            String url = ConfigManager.getInstance().getConfig().abouturl;
            // With no about URL configured, tapping the about entry does nothing.
            if (url != null) {
                contentView.setVisibility(View.GONE);
                webView.loadUrl(url);
                webView.setVisibility(View.VISIBLE);
            }
        } else {
            dismiss();
        }
    }
    
    @Override
    public void dismiss() {
        // False means the WebView was only just hidden, so this call returns to the settings
        // content and leaves the dialog open.
        if (closeWebViewIfShowing()) {
            if (dismissListener != null) {
                dismissListener.onDismiss(getDialog());
            }
            
            super.dismiss();
        }
    }
    
    private boolean closeWebViewIfShowing() {
        // Any visibility other than GONE, including INVISIBLE, counts as showing.
        if (webView.getVisibility() != View.GONE) {
            webView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-down is handled. Returning true consumes the back press so the dialog does
        // not act on it a second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                return true;
            }
        }
        
        return false;
    }
}
