/*
 * Full-size view that darkens the screen with a tinted layer and cuts a soft-edged transparent
 * circle out of it to highlight a spot. The layer is drawn into an off-screen bitmap, which
 * onSizeChanged allocates to match the view. onDraw fills the bitmap with the overlay color,
 * erases the stored circles, and copies the result to the screen. setHighlightedRegion swaps in
 * the single circle and asks for a redraw.
 */
package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.landerio.fivefish.R;

public class OverlayPanel extends View {
    private Context mContext;

    /**
     * Off-screen layer: erasing pixels in it leaves holes that let content behind the view show
     * through.
     */
    private Bitmap mOverlayBmp;
    private Canvas mOverlayCvs;
    private Paint mEraser;

    // Only handle 1 region for now!
    private ArrayList<Integer> transparentX = new ArrayList<>();
    private ArrayList<Integer> transparentY = new ArrayList<>();
    private ArrayList<Integer> transparentR = new ArrayList<>();

    public OverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPaint();
    }

    /**
     * Replaces any earlier circle so exactly one stays stored, then redraws; coordinates are in
     * this view's pixels.
     */
    public void setHighlightedRegion( int x, int y, int r ) {
        transparentX.clear();
        transparentX.add( x );

        transparentY.clear();
        transparentY.add( y );

        transparentR.clear();
        transparentR.add( r );

        this.invalidate();
    }

    private int getPXfromDP( int dp ) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        int px = (int) ( dp * scale + 0.5f );

        return px;
    }

    private void initPaint() {
        mEraser = new Paint();
        // CLEAR mode sets the pixels it covers to fully transparent rather than painting a color.
        mEraser.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
        mEraser.setAntiAlias( true );
        // The blur feathers the hole's edge by about 4 dp, so the cut-out fades in instead of
        // having a hard rim.
        mEraser.setMaskFilter( new BlurMaskFilter( getPXfromDP( 4 ), BlurMaskFilter.Blur.NORMAL ) );
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The bitmap is cleared first, so holes from an earlier region do not carry over.
        mOverlayBmp.eraseColor( Color.TRANSPARENT );
        mOverlayCvs.drawColor( ContextCompat.getColor( mContext, R.color.help_overlay_background ) );

        // The three lists are read in parallel by index, so they must always have the same length.
        for ( int i = 0; i < transparentX.size(); i++ ) {
            mOverlayCvs.drawCircle( transparentX.get( i ), transparentY.get( i ), transparentR.get( i ), mEraser );
        }

        canvas.drawBitmap( mOverlayBmp, 0, 0, null);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new bitmap is allocated only when the size actually changes.
        if ( w != oldw || h != oldh ) {
            mOverlayBmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
            mOverlayCvs = new Canvas( mOverlayBmp );
        }

        super.onSizeChanged( w, h, oldw, oldh );
    }

}
