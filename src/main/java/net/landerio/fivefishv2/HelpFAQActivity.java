/*
 * FAQ screen that applies the user's chosen locale, turns off the left drawer and shows help
 * topics in an expandable list backed by HelpFAQAdapter.
 */
package net.landerio.fivefishv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import net.landerio.fivefish.R;

public class HelpFAQActivity extends ActivityBase{

    private ExpandableListView mTopicsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale and drawer settings are applied before super.onCreate, so the base setup
        // already sees them.
        UserPreferencesV2.getInstance().setConfigToUserRequestedLocaleLanguage(this);

        setLeftDrawerFeatureEnabled(false);
        super.onCreate(savedInstanceState);

        FrameLayout content = findViewById(R.id.layout_main_content);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_help_faq, content);

        mTopicsList = findViewById(R.id.listTopics);

        mTopicsList.setAdapter(new HelpFAQAdapter(this));

        // A transparent drawable hides the default expand and collapse indicator on group rows.
        mTopicsList.setGroupIndicator(ContextCompat.getDrawable(this, android.R.color.transparent));
    }
}
