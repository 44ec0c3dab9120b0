package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can force the fast scroller to rebuild its list of sections.
 */
public class ListViewWithSectionIndexerFix extends ListView {

    public ListViewWithSectionIndexerFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turning fast scroll off, resetting the same adapter and turning it back on makes the
     * scroller rebuild its sections. The same-size call then lays it out again.
     */
    public void invalidateSectionIndexer() {
        this.setFastScrollEnabled(false);
        this.setAdapter(getAdapter());
        this.setFastScrollEnabled(true);

        final int width = getWidth();
        final int height = getHeight();
        super.onSizeChanged(width, height, width, height);
    }

}
