package net.landerio.fivefishv2;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

import net.landerio.fivefish.R;

/**
 * Full-screen controller for the media playing on a Cast device. The Cast framework opens it from
 * its notification and mini controller (see CastOptionsProvider); the app opens it when casting
 * starts. The framework's screen is used as is, with the Cast button added to its menu.
 */
public class ExpandedMediaControlsActivity extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }
}
