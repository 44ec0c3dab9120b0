/*
 * Help menu screen that inflates its button layout into the content frame and routes each button
 * to a help destination: the FAQ screen, the tutorial screen or an external web page. After
 * starting the destination, each handler clears its button's pressed state.
 */
package net.landerio.fivefishv2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import net.landerio.fivefish.R;

public class HelpActivity extends ActivityBase {

    private static final String LOG_TAG = HelpActivity.class.getSimpleName();

    public HelpActivity() {
    }

    // FAQ help screen
    public void onclickFaq(View v) {
        Intent intent = new Intent(this, HelpFAQActivity.class);
        startActivity(intent);

        // un-press button
        Button btnFaq = findViewById(R.id.btnFAQMain);
        // Clears the pressed look so the button does not stay highlighted when the user comes
        // back.
        btnFaq.setPressed(false);
    }

    // Web-based help screen
    public void onclickOnline(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://support.example/android-help"));
        // If no installed app can open the web address, only an error is logged and the user sees
        // nothing.
        try {
            startActivity(i);
        }
        catch(ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Online help not available?");
        }

        // un-press button
        Button btnOnline = findViewById(R.id.btnOnline);
        btnOnline.setPressed(false);
    }

    public void onclickTutorial(View v) {
        Intent intent = new Intent(this, HelpTutorialActivity.class);
        startActivity(intent);

        // un-press button
        Button btnTutorial = findViewById(R.id.btnTutorial);
        btnTutorial.setPressed(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame is looked up only after super.onCreate has run; the help layout is added as
        // its child.
        FrameLayout content = findViewById(R.id.layout_main_content);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.activity_help, content);
    }

}
