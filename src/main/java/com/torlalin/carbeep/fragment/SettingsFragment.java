/*
 * Builds the settings screen: when its view is created it marks the settings screen as current in
 * HostActivity, inflates the layout, and then wires up the action bar, two preference checkboxes
 * and three buttons. The checkboxes show and write two boolean preferences through PreferenceData,
 * under the keys "beepSound" and "notificationSound". The buttons hand off by intent: a plain-text
 * share, the TermsAndConditions activity, and a mailto feedback message shown through an app
 * chooser.
 */
package com.torlalin.carbeep.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torlalin.carbeep.HostActivity;
import com.torlalin.carbeep.R;
import com.torlalin.carbeep.TermsAndConditions;
import com.torlalin.carbeep.objects.PreferenceData;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class SettingsFragment extends SherlockFragment {
    private static final String tag = "ShareFragment";

    private View mView;
    private ActionBar mActionBar;
    private Button buttonShare, buttonPrivacy, buttonReport;
    private CheckBox checkBeepSound, checkNotificationSound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before inflation, so the shared static marker already names this screen while the
        // view is being built.
        HostActivity.currentFragment = HostActivity.SETTINGS;
        mView = inflater.inflate(R.layout.fragment_settings, null);
        // Must run after mView is assigned, because every view lookup in initGlobal goes through
        // mView.
        initGlobal();
        return mView;
    }

    private void initGlobal() {
        // setting ActionBar
        mActionBar = getSherlockActivity().getSupportActionBar();
        // The built-in title is blanked and replaced by a custom view whose TextView shows the
        // settings string, centred by the Gravity.CENTER layout params.
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        View actionBarView = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_actionbar_title, null);
        TextView actionTitle = (TextView) actionBarView.findViewById(R.id.text_actionbar_title);
        actionTitle.setText(R.string.settings);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(Gravity.CENTER);
        mActionBar.setCustomView(actionBarView, params);

        // Setting views
        buttonShare = (Button) mView.findViewById(R.id.button_share);
        buttonPrivacy = (Button) mView.findViewById(R.id.button_privacy);
        buttonReport = (Button) mView.findViewById(R.id.button_report);
        checkBeepSound = (CheckBox) mView.findViewById(R.id.check_beep_sound);
        checkNotificationSound = (CheckBox) mView.findViewById(R.id.check_notification_sound);

        // The initial states are applied before the change listeners are attached further down, so
        // restoring them does not write the same values back to the preferences.
        checkBeepSound.setChecked(PreferenceData.getBoolPref("beepSound", getActivity()));
        checkNotificationSound.setChecked(PreferenceData.getBoolPref("notificationSound", getActivity()));

        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/*");
                // The subject is the share title followed by the app name wrapped in double
                // quotes.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title) + "\"" + getString(R.string.app_name) + "\"");
                // The package name is appended directly to the share text with no separator.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + getActivity().getPackageName());
                startActivity(shareIntent);
            }
        });

        buttonPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TermsAndConditions.class);
                startActivity(i);
            }
        });

        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compose the e-mail intent
                StringBuffer mailIntent = new StringBuffer();
                // Builds "mailto:" plus the support address, then "?subject=Send Feedback&body=",
                // leaving the body empty.
                mailIntent.append("mailto:");
                mailIntent.append(getString(R.string.support_email));
                mailIntent.append("?subject=");
                mailIntent.append("Send Feedback");
                mailIntent.append("&body=");
                // Only spaces are escaped, so the subject becomes "Send%20Feedback"; any other
                // reserved character in the address or subject passes through unchanged.
                String mailString = mailIntent.toString().replace(" ", "%20");
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailString));
                // The chooser lets the user pick which app handles the ACTION_SENDTO mailto
                // intent.
                startActivity(Intent.createChooser(send, "Send Feedback"));
            }
        });

        checkBeepSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once under the same key that is read when the screen is
                // set up.
                PreferenceData.setBoolPref("beepSound", getActivity(), isChecked);

            }
        });

        checkNotificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceData.setBoolPref("notificationSound", getActivity(), isChecked);
            }
        });
    }
}
