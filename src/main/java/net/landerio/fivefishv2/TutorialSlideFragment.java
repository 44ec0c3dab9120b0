/*
 * Shows one page of the help tutorial, chosen by a zero-based position passed through the fragment
 * arguments. newInstance stores the position and onCreate reads it back. onCreateView inflates the
 * welcome layout for position 0, or the shared slide layout plus that slide's image layout
 * otherwise, and onViewCreated sets the slide text. Images are decoded only after layout, through
 * a posted Runnable, so the bitmaps can be sized to their views.
 */
package net.landerio.fivefishv2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.landerio.fivefish.R;
import net.landerio.fivefish.global.Utility;

public class TutorialSlideFragment extends Fragment {
    private final static String LOG_TAG = TutorialSlideFragment.class.getSimpleName();
    /**
     * Image layouts and texts for slides 1 to 4, indexed by slideNumber - 1 because the welcome
     * slide has no entry; position 2 uses the second element of each array.
     */
    private final static int[] CONTENT_IMAGES = {R.layout.tutorial_slide_image_1, R.layout.tutorial_slide_image_2, R.layout.tutorial_slide_image_3, R.layout.tutorial_slide_image_4};
    private final static int[] CONTENT_STRINGS = {R.string.tutorial_slide_content_1, R.string.tutorial_slide_content_2, R.string.tutorial_slide_content_3, R.string.tutorial_slide_content_4};

    /**
     * Positions 0 to 4 match the layouts and strings available; the value travels in the arguments
     * bundle under "position", which onCreate reads.
     */
    public static TutorialSlideFragment newInstance(int position) {
        TutorialSlideFragment f = new TutorialSlideFragment();
        Bundle args = new Bundle(1);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    // Slide number, starting with 0 instead of 1.
    private int slideNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain slide number from arguments.
        slideNumber = getArguments().getInt("position");
        // Logged 1-based for readability, while slideNumber itself stays zero-based.
        Log.d(LOG_TAG, "instantiating help tutorial slide number "+(slideNumber+1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first view pager item uses a layout different from all the others.
        View rootView;
        if(slideNumber==0) {
            // Welcome view.
            rootView = inflater.inflate(R.layout.fragment_tutorial_welcome, container, false);
        } else {
            // For the non-welcome views, obtaining the layout for the current slide's content.
            rootView = inflater.inflate(R.layout.fragment_tutorial_slide, container, false);
            FrameLayout mTutorialImageContainer = rootView.findViewById(R.id.tutorial_image_container);

            // Adding the images to the slide's layout for the current slide to the slide's frame layout.
            inflater.inflate(CONTENT_IMAGES[slideNumber - 1],mTutorialImageContainer,true);
        }

        // To load the images, I first have to get the image view's sizes, which are known only when
        // the view tree is complete.
        rootView.post(
                new Runnable() {
                    public void run() {
                        // The posted Runnable can run after the fragment is detached, so images
                        // load only while it still has an activity and is added.
                        if(getActivity() != null && isAdded()) {
                            loadImages();
                        }
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Slides after the first take their text from CONTENT_STRINGS; the welcome slide keeps its
        // layout's own text.
        if(slideNumber>0) {
            ((TextView) view.findViewById(R.id.tutorial_slide_content_text_view)).setText(CONTENT_STRINGS[slideNumber - 1]);
        } else if(UserPreferencesV2.getInstance().getUpgradeFromVersion()==-1) {
            // Hide the second welcome tip when the app was not upgraded from an earlier version.
            ((TextView) view.findViewById(R.id.welcome_tutorial_vin_blanc_tip_2)).setVisibility(View.GONE);
        }
    }

    /**
     * Each branch lists the image view ids that slide's layout contains and the drawable for each;
     * slide 0 and any other position load nothing.
     */
    private void loadImages() {
        final int orientation = getResources().getConfiguration().orientation;

        switch (slideNumber) {
            case 1:
                setImageViewDrawableFromResource(R.id.intro_slide_image_1,R.drawable.device_play_large);
                break;
            case 2:
                setImageViewDrawableFromResource(R.id.intro_slide_image_2,R.drawable.device_discover_large);
                break;
            case 3:
                setImageViewDrawableFromResource(R.id.intro_slide_image_3,R.drawable.phone_in_list_format);
                setImageViewDrawableFromResource(R.id.intro_slide_image_4,R.drawable.phone_in_grid_format);
                break;
            case 4:
                setImageViewDrawableFromResource(R.id.intro_slide_image_5,R.drawable.device_share_large);
                setImageViewDrawableFromResource(R.id.intro_slide_image_7,R.drawable.device_share_small);
                setImageViewDrawableFromResource(R.id.intro_slide_image_8,R.drawable.device_share_small);
                setImageViewDrawableFromResource(R.id.intro_slide_image_6,R.drawable.feature_overview_share);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the drawable at the view's current width and height, which is why this runs after
     * layout; a view id absent from the current layout, or a decode that returns null, leaves the
     * slide unchanged.
     */
    private void setImageViewDrawableFromResource(int viewId, int drawableId) {
        View rootView = getView();
        View imageView = rootView.findViewById(viewId);
        if(imageView!=null) {
            ImageView imageView_ = (ImageView) imageView;
            Bitmap img = Utility.loadBitmapFromResource(drawableId, imageView_.getWidth(), imageView_.getHeight(), false);
            if(img!=null) imageView_.setImageBitmap(img);
        }
    }
}
