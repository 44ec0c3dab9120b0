/*
 * Draws a speech-bubble background: a rounded rectangle with a triangular pointer on one side and
 * a soft drop shadow around it. The constructor fixes which side the pointer is on and turns all
 * dp sizes into pixels. onBoundsChange then works out the box size by taking the pointer and
 * shadow margins out of the bounds. Each draw rebuilds the outline clockwise from the top-left
 * corner, and one helper per edge inserts the pointer. getPadding reports the same margins plus
 * inner text padding, so content stays inside the box. Bounds must be set before drawing, because
 * the box size fields start at zero.
 */
package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import net.landerio.fivefish.R;

public class HelpOverlayBubble extends Drawable {
    /**
     * Kept only to read display density and the fill color resource during setup.
     */
    private Context mContext;
    private Paint mPaint;
    /**
     * Inner text padding in pixels, added to the pointer and shadow margins in getPadding.
     */
    private Rect mBoxPadding = new Rect();
    /**
     * Box size excludes the pointer and shadow; the offsets are where the box's top-left corner
     * sits inside the bounds.
     */
    private int mCornerRad, mOffsetX, mOffsetY, mBoxWidth, mBoxHeight, mPointerWidth, mPointerHeight, mPointerDistFromEdge;
    /**
     * mColor is the fill; setAlpha rewrites its alpha but leaves mShadowColor unchanged.
     */
    private int mColor, mShadowColor, mShadowSize;
    private PointerAlignment mAlignment;
    /**
     * Rebuilt from scratch on every draw, so it always matches the latest box size.
     */
    private Path mPath;

    /**
     * The first word is the side that carries the pointer and the second is where along that side
     * it sits; NONE draws a plain rounded rectangle.
     */
    public enum PointerAlignment { BOTTOMCENTER, BOTTOMLEFT, BOTTOMRIGHT, LEFTBOTTOM, LEFTCENTER,  LEFTTOP,
                              NONE, RIGHTBOTTOM, RIGHTCENTER, RIGHTTOP,TOPCENTER, TOPLEFT, TOPRIGHT }

    public HelpOverlayBubble(Context context, PointerAlignment alignment) {
        super();
        mContext = context;
        mAlignment = alignment;
        initBubble();
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is rebuilt here rather than stored, because the box size can change with each
        // bounds update.
        updateShapePath();
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Starts from the text padding, then grows on the pointer side and on all four sides for
        // the shadow. At density 2 a TOPCENTER bubble gets a top of 16 + 30 + 20 = 66 px and a
        // left of 24 + 20 = 44 px.
        padding.set(mBoxPadding);

        switch ( mAlignment ) {
            case TOPLEFT:
            case TOPCENTER:
            case TOPRIGHT:
                padding.top += mPointerHeight;
                break;

            case BOTTOMLEFT:
            case BOTTOMCENTER:
            case BOTTOMRIGHT:
                padding.bottom += mPointerHeight;
                break;

            case LEFTTOP:
            case LEFTCENTER:
            case LEFTBOTTOM:
                padding.left += mPointerHeight;
                break;

            case RIGHTTOP:
            case RIGHTCENTER:
            case RIGHTBOTTOM:
                padding.right += mPointerHeight;
                break;
        }

        padding.left += mShadowSize;
        padding.top += mShadowSize;
        padding.right += mShadowSize;
        padding.bottom += mShadowSize;

        // Returning true tells the caller that this drawable supplies padding.
        return true;
    }

    @Override
    public int getOpacity() {
        // The shadow and rounded corners leave see-through pixels, so the drawable can never be
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Replaces only the alpha channel of the fill color and keeps its RGB, so repeated calls
        // do not build on each other.
        mColor = Color.argb( alpha, Color.red( mColor ), Color.green( mColor ), Color.blue( mColor ) );
        mPaint.setColor( mColor );
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter( cf );
    }

    /**
     * Draws the bottom edge from right to left, ending where the bottom-left arc begins.
     */
    private void addBottomShapePath() {
        switch ( mAlignment ) {
            case BOTTOMCENTER:
                addHorizontalLineWithPointerToShapePath( 0, 1 );
                break;

            case BOTTOMLEFT:
                addHorizontalLineWithPointerToShapePath( 0, 2 );
                break;

            case BOTTOMRIGHT:
                addHorizontalLineWithPointerToShapePath( 0, 3 );
                break;

            default:
                // With no bottom pointer, a straight line runs to just right of the bottom-left
                // corner arc.
                mPath.lineTo( mOffsetX + mCornerRad, mOffsetY + mBoxHeight );
                break;
        }
    }

    // lineAt: 0 = bottom edge (drawn right to left), otherwise top edge (drawn left to right).
    // GravityAt: 1 = center, 2 = left, 3 = right.
    private void addHorizontalLineWithPointerToShapePath(int lineAt, int GravityAt) {

        // of is the pointer tip's x within the box, and df is the y of the edge being drawn (0 for
        // the top).
        int df = 0, of = mBoxWidth / 2;

        switch ( GravityAt ) {
            case 0:
                break;

            case 1:
                of = mBoxWidth / 2;
                break;

            case 2:
                // Left placement sits past the corner and the margin but never beyond the middle.
                // At density 2 with a 300 px box: min(12 + 20 + 30, 150) = 62, so the base spans x
                // 32 to 92.
                of = Math.min( (mCornerRad + mPointerDistFromEdge + mPointerWidth / 2), mBoxWidth/ 2);
                break;

            case 3:
                // Mirror of the left case: max(300 - 12 - 20 - 30, 150) = 238 in the same example,
                // so a narrow box pulls the pointer back to the center.
                of = Math.max( (mBoxWidth - mCornerRad - mPointerDistFromEdge - mPointerWidth / 2), mBoxWidth / 2);
                break;
        }

        int ext = Math.abs( mPointerHeight - 0 );

        int baseY = of - mPointerWidth / 2;
        // For the top edge the tip sits one pointer height above the box, inside the space that
        // determineOffsetY reserved.
        int edgeY = ( df - ext );
        int endY = of + mPointerWidth / 2;

        int rC = mBoxWidth - mCornerRad;

        // The bottom edge is traversed in the opposite direction, so the two base points swap, the
        // tip goes below the box, and the line ends at the bottom-left corner instead of the
        // top-right one.
        if ( lineAt == 0 ) {
            df = mBoxHeight;
            baseY = of + mPointerWidth / 2;
            edgeY = ( df + ext );
            endY = of - mPointerWidth / 2;

            rC = mCornerRad;
        }

        // Base corner, tip, other base corner, then on to where the next corner arc begins.
        mPath.lineTo( mOffsetX + baseY, mOffsetY + df );
        mPath.lineTo( mOffsetX + of, mOffsetY + edgeY );
        mPath.lineTo( mOffsetX + endY, mOffsetY + df );
        mPath.lineTo( mOffsetX + rC, mOffsetY + df );
    }

    /**
     * Draws the left edge from bottom to top, finishing where the top-left arc begins.
     */
    private void addLeftShapePath() {
        switch ( mAlignment ) {
            case LEFTCENTER:
                addVerticalLineWithPointerToShapePath( 2, 1 );
                break;

            case LEFTTOP:
                addVerticalLineWithPointerToShapePath( 2, 4 );
                break;

            case LEFTBOTTOM:
                addVerticalLineWithPointerToShapePath( 2, 0 );
                break;

            default:
                mPath.lineTo( mOffsetX, mOffsetY + mCornerRad );
                break;
        }
    }

    /**
     * Draws the right edge from top to bottom, finishing where the bottom-right arc begins.
     */
    private void addRightShapePath() {
        switch ( mAlignment ) {
            case RIGHTCENTER:
                addVerticalLineWithPointerToShapePath( 3, 1 );
                break;

            case RIGHTTOP:
                addVerticalLineWithPointerToShapePath( 3, 4 );
                break;

            case RIGHTBOTTOM:
                addVerticalLineWithPointerToShapePath( 3, 0 );
                break;

            default:
                mPath.lineTo( mOffsetX + mBoxWidth, mOffsetY + mBoxHeight - mCornerRad );
                break;
        }
    }

    /**
     * Draws the top edge from left to right, finishing where the top-right arc begins.
     */
    private void addTopShapePath() {
        switch ( mAlignment ) {
            case TOPCENTER:
                addHorizontalLineWithPointerToShapePath( 4, 1 );
                break;

            case TOPLEFT:
                addHorizontalLineWithPointerToShapePath( 4, 2 );
                break;

            case TOPRIGHT:
                addHorizontalLineWithPointerToShapePath( 4, 3 );
                break;

            default:
                mPath.lineTo( mOffsetX + mBoxWidth - mCornerRad, mOffsetY );
                break;
        }
    }

    // lineAt: 3 = right edge (drawn top to bottom), otherwise left edge (drawn bottom to top).
    // GravityAt: 1 = center, 4 = top, 0 = bottom.
    private void addVerticalLineWithPointerToShapePath(int lineAt, int GravityAt) {

        // Same scheme as the horizontal helper with the axes swapped: of is now the tip's y, and
        // df is the x of the edge.
        int of = mBoxHeight / 2, df = 0;

        switch ( GravityAt ) {
            case 1:
                of = mBoxHeight / 2;
                break;

            case 4:
                of = Math.min( (mCornerRad + mPointerDistFromEdge + mPointerWidth / 2), mBoxHeight/ 2);
                break;

            case 0:
                of = Math.max( (mBoxHeight - mCornerRad - mPointerDistFromEdge - mPointerWidth / 2), mBoxHeight / 2);
                break;
        }

        int ext = Math.abs( mPointerHeight - 0 );

        int baseY = of + mPointerWidth / 2;
        int edgeY = ( df - ext );
        int endY = of - mPointerWidth / 2;

        int rC = mCornerRad;

        // The right edge runs downward, so its base points swap, the tip lies to the right of the
        // box, and the line ends above the bottom-right arc.
        if ( lineAt == 3 ) {
            df = mBoxWidth;
            baseY = of - mPointerWidth / 2;
            edgeY = ( df + ext );
            endY = of + mPointerWidth / 2;

            rC = mBoxHeight - mCornerRad;
        }

        // Base corner, tip, other base corner, then on to where the next corner arc begins.
        mPath.lineTo( mOffsetX + df, mOffsetY + baseY );
        mPath.lineTo( mOffsetX + edgeY, mOffsetY + of );
        mPath.lineTo( mOffsetX + df, mOffsetY + endY );
        mPath.lineTo( mOffsetX + df, mOffsetY + rC );
    }

    /**
     * Only a left pointer needs the box pushed right; right pointers fit because onBoundsChange
     * narrows the box instead.
     */
    private int determineOffsetX() {
        switch ( mAlignment ) {
            case LEFTTOP:
            case LEFTCENTER:
            case LEFTBOTTOM:
                return ( mPointerHeight + mShadowSize );

            default:
                return mShadowSize;
        }
    }

    /**
     * Only a top pointer needs the box pushed down; bottom pointers fit in the height that
     * onBoundsChange removed.
     */
    private int determineOffsetY() {
        switch ( mAlignment ) {
            case TOPLEFT:
            case TOPCENTER:
            case TOPRIGHT:
                return ( mPointerHeight + mShadowSize );

            default:
                return mShadowSize;
        }
    }

    private int getPXfromDP( int dp ) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; 15 dp at density 1.5 gives
        // 22.5 + 0.5 = 23.
        int px = (int) ( dp * scale + 0.5f );

        return px;
    }

    private void initBubble() {
        mBoxPadding.left = getPXfromDP( 12 );
        mBoxPadding.top = getPXfromDP( 8 );
        mBoxPadding.right = getPXfromDP( 12 );
        mBoxPadding.bottom = getPXfromDP( 8 );

        mCornerRad = getPXfromDP( 6 );

        mPointerWidth = getPXfromDP( 30 );
        mPointerHeight = getPXfromDP( 15 );
        mPointerDistFromEdge = getPXfromDP( 10 );

        // The shadow size is both the blur radius and the margin kept on every side, so the blur
        // is not clipped.
        mShadowSize = getPXfromDP( 10 );
        // The offsets depend on the pointer and shadow sizes, so they must be worked out after
        // those sizes are set.
        mOffsetX = determineOffsetX();
        mOffsetY = determineOffsetY();

        mColor = ContextCompat.getColor( mContext, R.color.background_material_light );
        mShadowColor = Color.argb( 180 , 0, 0, 0 );

        mPaint = new Paint();
        mPaint.setAntiAlias( true );
        mPaint.setColor( mColor );
        // A zero offset spreads the shadow evenly on all sides, matching the even margins in
        // getPadding.
        mPaint.setShadowLayer( mShadowSize, 0.0f, 0.0f, mShadowColor );
    }

    private void updateShapePath() {
        mPath = new Path();
        mPath.setFillType( Path.FillType.EVEN_ODD );
        // Starts just right of the top-left arc; each edge helper ends exactly where the next
        // corner arc begins.
        mPath.moveTo( mOffsetX + mCornerRad, mOffsetY );

        addTopShapePath();
        // arcTo joins the current point to the arc start with a line; each arc sweeps 90 degrees
        // clockwise, starting at the top (270).
        mPath.arcTo( new RectF( mOffsetX + mBoxWidth - 2 * mCornerRad, mOffsetY, mOffsetX + mBoxWidth, mOffsetY + 2 * mCornerRad ), 270, 90 );

        addRightShapePath();
        mPath.arcTo( new RectF( mOffsetX + mBoxWidth - 2 * mCornerRad, mOffsetY + mBoxHeight - 2 * mCornerRad, mOffsetX + mBoxWidth, mOffsetY + mBoxHeight  ), 0, 90 );

        addBottomShapePath();
        mPath.arcTo( new RectF( mOffsetX, mOffsetY + mBoxHeight - 2 * mCornerRad, mOffsetX + 2 * mCornerRad, mOffsetY + mBoxHeight ), 90, 90 );

        addLeftShapePath();
        mPath.arcTo( new RectF( mOffsetX , mOffsetY , mOffsetX + mCornerRad * 2, mOffsetY + mCornerRad * 2 ), 180, 90 );

        mPath.close();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Takes the pointer height out of the axis the pointer lies on. For a 400×200 TOPCENTER
        // bubble at density 2, the box is 400 × 170 before the shadow is taken out.
        switch ( mAlignment ) {
            case TOPLEFT:
            case TOPCENTER:
            case TOPRIGHT:
            case BOTTOMLEFT:
            case BOTTOMCENTER:
            case BOTTOMRIGHT:
                mBoxWidth = bounds.width();
                mBoxHeight = bounds.height() - mPointerHeight;
                break;

            case LEFTTOP:
            case LEFTCENTER:
            case LEFTBOTTOM:
            case RIGHTTOP:
            case RIGHTCENTER:
            case RIGHTBOTTOM:
                mBoxWidth = bounds.width() - mPointerHeight;
                mBoxHeight = bounds.height();
                break;

            default:
                mBoxWidth = bounds.width();
                mBoxHeight = bounds.height();
                break;
        }

        // The shadow margin comes off both sides of each axis; in the example the final box is 360
        // × 130, drawn at offset (20, 50).
        mBoxWidth -= mShadowSize * 2;
        mBoxHeight -= mShadowSize * 2;

        super.onBoundsChange( bounds );
    }

}
