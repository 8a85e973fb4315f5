/*
 * Holds one annotation drawn over a ViewGroup: a freehand path, rectangle, oval, line, angle
 * marker, triangle, text box or Bézier curve, or a grey mask shape when nMaskType is nonzero. It
 * both paints the item and reacts to touches on it. Control points live in poObject as fractions
 * of the root view's width and height, and getPos, getCrop and getCrop_inside turn them into
 * pixels each time, so the shape follows the view's size; freehand items instead keep a Path in
 * pixels. On ACTION_DOWN, onTouchEvent either records a freehand stroke or uses measureEvent to
 * choose between dragging one point and dragging the whole item; later moves shift poObject, and
 * normalize_point keeps rectangle corners aligned. draw combines draw_single, draw_angle,
 * draw_angle_text, draw_apex and draw_guideline, erasing with DST_OUT before each translucent
 * stroke.
 */
package kr.velrovio.iclooplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;

// touch 처리 및 정의를 안에서 같이 하도록 한다.
public class BKObjectItem {
	final String TAG = BKObjectItem.class.getSimpleName();

	/**
	 * Half the starting shape width, as a fraction of the root view's width; the constructor turns
	 * it into a height fraction so the default shape is square in pixels.
	 */
	final float BKOBJITEMF_WIDTH = 0.1f;
	final float BKOBJITEMF_HEIGHT = 0.1f;

	final float BKOBJITEM_ARROW_LENGTH = (float) 50.f;
	final int SIZE_OF_RECTCOVER = 20;
	
	public static final int DEFAULT_CROP_SIZE = 960;
	public static final int MIN_CROP_SIZE = 720;

	/**
	 * Results of measureEvent: OBJSELECT for a touch inside the padded bounding box, POINTSELECT
	 * for a touch on a control-point handle; 0 means neither.
	 */
	public static final int BKOBJ_DRAGEVENT_OBJSELECT = 1;
	public static final int BKOBJ_DRAGEVENT_POINTSELECT = 2;

	/**
	 * Shape codes for nShapeType; getMaxPoint maps each one to the number of control points it
	 * uses, 0 for the two freehand kinds, which use pathFreedraw instead.
	 */
	public static final int BKOBJ_SHAPE_FREEDRAW = 0;
	public static final int BKOBJ_SHAPE_RECT = 1;
	public static final int BKOBJ_SHAPE_CIRCLE = 2;
	public static final int BKOBJ_SHAPE_LINE = 3;
	public static final int BKOBJ_SHAPE_ANGLER = 4;
	public static final int BKOBJ_SHAPE_FREEDRAW_ARROW = 5;
	public static final int BKOBJ_SHAPE_LINE_ARROW = 6;
	public static final int BKOBJ_SHAPE_TRIANGLE = 7;
	public static final int BKOBJ_SHAPE_TRIANGLE_ANGLER = 8;
	public static final int BKOBJ_SHAPE_DRAWTEXT = 9;
	public static final int BKOBJ_SHAPE_BEZIER_LINE4 = 10;
	public static final int BKOBJ_SHAPE_BEZIER_LINE3 = 11;

	ViewGroup mRootview = null;
	/**
	 * 0 paints the shape in its own colours; any other value paints it as a white outline or grey
	 * fill in draw.
	 */
	public int nMaskType;
	public int nShapeType;
	public float fShapeWidth = 1.f;
	/**
	 * Opacities in 0..1, multiplied by 255 for Paint.setAlpha in draw.
	 */
	public float fShapeStokeAlpha = 1.f;
	public float fShapeAlpha = 1.f;
	public int nShapeColor;
	public int nLastEventType;
	public int nLastEventType_resizePos;
	private Paint mPaintShape = null;
	private Paint mPaintAngleText = null;
	private Paint mPaintText = null;

	final int MAX_POINT = 4;
	/**
	 * Fractions of the root view size, so x 0.4 on a 1000 px wide view is pixel 400. For
	 * four-point shapes index 0 is top-left, 1 bottom-right, 2 bottom-left and 3 top-right, the
	 * order setRect and normalize_point rely on.
	 */
	public PointF[] poObject = new PointF[MAX_POINT];
	public Point[] point_first = new Point[2];
	/**
	 * [1] holds the latest move position and [0] the one before it; draw_apex caps the stroke end
	 * at [1].
	 */
	public Point[] point_last = new Point[2];	// freedraw 에서만 사용한다. 직전의 move 위치를 이용하기 위해...

	/**
	 * Freehand strokes in pixel coordinates; each ACTION_DOWN adds a new contour to this same path
	 * rather than replacing it.
	 */
	public Path pathFreedraw = null;
	/**
	 * While true, moves no longer extend the path, and draw_guideline shows the path's bounding
	 * box with corner dots.
	 */
	public boolean pathFreedraw_closed = false;
	
	public float fTextSize = 1.f;
	public int nTextColor;
	public int nTextType = 0; // 0:normal, 1:bg color
	public int nTextAlign = 0; // 0:left, 1:center, 2:right
	public int nTextShadow = 0; // 0:none, 1:shadow
	public String strText = "";

	/**
	 * 1 turns on the minimum-size rule in normalize_point for rectangles.
	 */
	public int nLockRate = 0;

	public boolean bUseArrowStart = false;
	public boolean bUseArrowEnd = false;

	/**
	 * Display density cached by dpToPx; 0 means it has not been read yet.
	 */
	private float density = 0.f;

	/**
	 * Copy of the last processed touch event, so each move's delta is measured from the previous
	 * position, not from the press.
	 */
	private MotionEvent bkMotionEvent = null;
	/**
	 * Set by measureEvent on a non-freehand ACTION_DOWN; stays -1 until then, and 0 or -1 makes
	 * moves do nothing.
	 */
	private int nDragType = -1;	// 동작 모드
	
	
	/**
	 * Reads the density from the root view once and rounds dp times density, e.g. 20 dp at density
	 * 2.75 gives 55 px.
	 */
	public int dpToPx(int dp) {
		if( 0.f == density )
			density = mRootview.getResources().getDisplayMetrics().density;
		return (int) Math.round((float) dp * density);
	}

	/**
	 * Places a default shape around the middle of the view. offset turns a width fraction into a
	 * height fraction: on a 1000x500 view it is 1000*0.1/500 = 0.2, so the rectangle spans x
	 * 0.4–0.6 (200 px) and y 0.3–0.7 (200 px), a square. Freehand and unknown shape codes get no
	 * points.
	 */
	BKObjectItem(ViewGroup rootview, int masktype, int shapetype) {
		mRootview = rootview;
		nMaskType = masktype;
		nShapeType = shapetype;
		
		int i, nMax;
		float offset = ((float) mRootview.getWidth() * BKOBJITEMF_WIDTH) / (float) mRootview.getHeight();
		nMax = getMaxPoint();
		switch( nMax )
		{
		case 2:
			poObject[0] = new PointF(0.4f, 0.5f - offset);
			poObject[1] = new PointF(0.4f, 0.5f + offset);
			break;
		case 3:
			poObject[0] = new PointF(0.4f, 0.5f - offset);
			poObject[1] = new PointF(0.6f, 0.5f - offset);
			poObject[2] = new PointF(0.5f, 0.5f + offset);
			break;
		case 4:
			// The Bézier points run diagonally from start to end, with the two middle handles a
			// quarter and three quarters of the way along.
			if( BKOBJ_SHAPE_BEZIER_LINE4 == nShapeType ) {
				poObject[0] = new PointF(0.4f, 0.5f - offset);
				poObject[1] = new PointF(0.45f, 0.5f - offset / 2.f);
				poObject[2] = new PointF(0.55f, 0.5f + offset / 2.f);
				poObject[3] = new PointF(0.6f, 0.5f + offset);
			}else{
				// Corners in the order top-left, bottom-right, bottom-left, top-right.
				poObject[0] = new PointF(0.4f, 0.5f - offset);
				poObject[1] = new PointF(0.6f, 0.5f + offset);
				poObject[2] = new PointF(0.4f, 0.5f + offset);
				poObject[3] = new PointF(0.6f, 0.5f - offset);
			}
			break;
		}
		nLastEventType = 0;

		mPaintShape = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintAngleText = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Paint for the degree labels drawn by draw_angle_text: white, centred on the x position,
		// with a black shadow behind.
		mPaintAngleText.setTextSize(38);
		mPaintAngleText.setStyle(Paint.Style.FILL);
		mPaintAngleText.setTextAlign(Paint.Align.CENTER);
		mPaintAngleText.setColor(Color.WHITE);
		mPaintAngleText.setShadowLayer(5, 2, 2, Color.BLACK);

		// These entries must exist before any freehand touch, because onTouchEvent calls set on
		// them.
		for (i = 0; i < 2; i++) {
			point_last[i] = new Point(0, 0);
		}
	}

	/**
	 * Builds the copy through the constructor and then overwrites its defaults. Points and the
	 * freehand path are new objects, so editing the copy leaves this item unchanged;
	 * pathFreedraw_closed and the drag state keep the constructor's values.
	 */
	@Override
	public BKObjectItem clone() {
		BKObjectItem copy = new BKObjectItem(mRootview, nMaskType, nShapeType);
		copy.nMaskType = nMaskType;
		copy.nShapeType = nShapeType;
		copy.fShapeWidth = fShapeWidth;
		copy.fShapeStokeAlpha = fShapeStokeAlpha;
		copy.fShapeAlpha = fShapeAlpha;
		copy.nShapeColor = nShapeColor;
		copy.strText = strText;	
		copy.nTextColor = nTextColor;
		copy.fTextSize = fTextSize;
		copy.nTextType = nTextType;
		copy.nTextAlign = nTextAlign;
		copy.nTextShadow = nTextShadow;
		
		copy.nLockRate = nLockRate;
		
		for( int i = 0; i < MAX_POINT; i++ ) {
			if( null != poObject[i] ) {
				copy.poObject[i] = new PointF(poObject[i].x, poObject[i].y);
			}
		}
		if( null != pathFreedraw ) {
			copy.pathFreedraw = new Path(pathFreedraw);
			copy.point_last[0] = new Point(point_last[0].x, point_last[0].y);
			copy.point_last[1] = new Point(point_last[1].x, point_last[1].y);
		}
		copy.bUseArrowStart = bUseArrowStart;
		copy.bUseArrowEnd = bUseArrowEnd;
		return copy;
	}

	/**
	 * Takes a pixel offset (fractions of a pixel kept) and turns it into view fractions before
	 * moving every control point; freedraw shapes have no points, so this does nothing for them.
	 */
	public void setOffset(float nOffsetX, float nOffsetY) {
		// For example, 50 px on a 1000 px wide view moves each point by 0.05.
		float fOffsetX = (float)nOffsetX / (float)mRootview.getWidth();
		float fOffsetY = (float)nOffsetY / (float)mRootview.getHeight();
		int i, nMax;
		nMax = getMaxPoint();
		for( i = 0; i < nMax; i++ ) {
			poObject[i].offset(fOffsetX, fOffsetY);
		}
	}

	/**
	 * Stores a pixel rectangle as fractions: point 0 gets the top-left, point 1 the bottom-right,
	 * and on four-point shapes 3 and 2 get the other two corners. Edges are not reordered, so the
	 * rectangle is stored exactly as given.
	 */
	public void setRect(Rect rc) {
		float l, t, r, b;
		l = (float)rc.left / (float) mRootview.getWidth();
		t = (float)rc.top / (float) mRootview.getHeight();
		r = (float)rc.right / (float) mRootview.getWidth();
		b = (float)rc.bottom / (float) mRootview.getHeight();
		
		poObject[0].x = l;
		poObject[0].y = t;
		poObject[1].x = r;
		poObject[1].y = b;
		if( getMaxPoint() >= 4 ) {
			poObject[3].x = r;
			poObject[3].y = t;
			poObject[2].x = l;
			poObject[2].y = b;
		}
	}

	/**
	 * Gives 0 as well for codes outside the list.
	 */
	public int getMaxPoint() {
		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:
		case BKOBJ_SHAPE_FREEDRAW_ARROW:
			return 0;
		case BKOBJ_SHAPE_RECT:
		case BKOBJ_SHAPE_CIRCLE:
		case BKOBJ_SHAPE_DRAWTEXT:
		case BKOBJ_SHAPE_BEZIER_LINE4:
			return 4;
		case BKOBJ_SHAPE_LINE:
		case BKOBJ_SHAPE_LINE_ARROW:
			return 2;
		case BKOBJ_SHAPE_ANGLER:
		case BKOBJ_SHAPE_TRIANGLE:
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:
		case BKOBJ_SHAPE_BEZIER_LINE3:
			return 3;
		}
		return 0;
	}

	/**
	 * Pixel bounding box of all control points, or of the freehand path, used for hit testing and
	 * drag clamping. Returns null when point 0 or 1 is unset, which is the case for freehand items
	 * as the constructor leaves them.
	 */
	public Rect getCrop() {
		if( poObject[0] == null || poObject[1] == null ) {
			return null;
		}
		Rect rc = new Rect();

		rc.left = Math.round((float) mRootview.getWidth() * poObject[0].x);
		rc.top = Math.round((float) mRootview.getHeight() * poObject[0].y);
		rc.right = Math.round((float) mRootview.getWidth() * poObject[1].x);
		rc.bottom = Math.round((float) mRootview.getHeight() * poObject[1].y);
		
		Point[] po = getPos();
		
		// collision, resize 의 위치 기준
		rc = new Rect(99999, 99999, 0, 0);
		// Starting at 99999 for left and top and 0 for right and bottom lets the min/max fold take
		// the first point's values; points (200,100) and (400,300) give 200,100-400,300.
		int i, nMax = getMaxPoint();

		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:
		case BKOBJ_SHAPE_FREEDRAW_ARROW:
			RectF rcF = new RectF();
			// Path bounds are truncated to int.
			pathFreedraw.computeBounds(rcF, false);
			rc.left = (int) rcF.left;
			rc.top = (int) rcF.top;
			rc.right = (int) rcF.right;
			rc.bottom = (int) rcF.bottom;
			return rc;

		case BKOBJ_SHAPE_TRIANGLE:
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:
		case BKOBJ_SHAPE_ANGLER:
		case BKOBJ_SHAPE_RECT:
		case BKOBJ_SHAPE_CIRCLE:
		case BKOBJ_SHAPE_LINE:
		case BKOBJ_SHAPE_LINE_ARROW:
		case BKOBJ_SHAPE_DRAWTEXT:
		case BKOBJ_SHAPE_BEZIER_LINE4:
		case BKOBJ_SHAPE_BEZIER_LINE3:
			// Unset points are skipped, so they never widen the box.
			for (i = 0; i < nMax; i++) {
				if( null != po[i] )
					rc.left = Math.min(rc.left, po[i].x);
				if( null != po[i] )
					rc.right = Math.max(rc.right, po[i].x);

				if( null != po[i] )
					rc.top = Math.min(rc.top, po[i].y);
				if( null != po[i] )
					rc.bottom = Math.max(rc.bottom, po[i].y);
			}
			if (nShapeType == BKOBJ_SHAPE_BEZIER_LINE4) {
				Log.d(TAG, String.format("Obj %dx%d, %dx%d, %dx%d, %dx%d => rc:%d,%d-%d,%d", po[0].x, po[0].y, po[1].x, po[1].y, po[2].x, po[2].y, po[3].x, po[3].y, rc.left, rc.top, rc.right, rc.bottom));
			}
		}
		return rc;
	}
	
	/**
	 * Box spanned by points 0 and 1 only, using min/max so it stays positive however the corners
	 * are ordered, with truncated pixels. Points (0.6,0.7) and (0.4,0.3) on a 1000x500 view give
	 * 400,150-600,350. Rectangles, ovals and text are drawn in this box.
	 */
	public Rect getCrop_inside() {
		if (poObject[0] == null || poObject[1] == null) {
			return null;
		}
		Rect rc = new Rect();
		
		rc.left = (int) ((float) mRootview.getWidth() * Math.min(poObject[0].x, poObject[1].x));
		rc.top = (int) ((float) mRootview.getHeight() * Math.min(poObject[0].y, poObject[1].y));
		rc.right = (int) ((float) mRootview.getWidth() * Math.max(poObject[0].x, poObject[1].x));
		rc.bottom = (int) ((float) mRootview.getHeight() * Math.max(poObject[0].y, poObject[1].y));
		return rc;
	}

	/**
	 * Pixel positions truncated to int, in an array of length MAX_POINT; entries past
	 * getMaxPoint() or for unset points stay null.
	 */
	public Point[] getPos() {
		Point po[] = new Point[MAX_POINT];
		int i, nMax = getMaxPoint();
		for (i = 0; i < nMax; i++) {
			if( poObject[i] == null ) continue;
			po[i] = new Point();
			po[i].x = (int) ((float) mRootview.getWidth() * poObject[i].x);
			po[i].y = (int) ((float) mRootview.getHeight() * poObject[i].y);
		}
		return po;
	}

	/**
	 * Hit test for a touch at a pixel position. Each control point has a square handle reaching 20
	 * dp on every side, tested with strict bounds in index order, so the first match wins: at
	 * density 2, a point at (300,200) catches (330,180) because 260<330<340 and 160<180<240. If no
	 * handle matches, the getCrop box grown by the same 20 dp is tested instead. The hit index
	 * goes to nLastEventType_resizePos, -1 if there is none.
	 */
	public int measureEvent(int xDis, int yDis) {
		Point[] po;
		int i;
		int nWidth_L = dpToPx(20), nWidth_R = dpToPx(20);
		nLastEventType = 0;
		nLastEventType_resizePos = 0;

		po = getPos();
		nLastEventType_resizePos = -1;
		for (i = 0; i < getMaxPoint(); i++) {
			if (po[i].x - nWidth_L < xDis && po[i].x + nWidth_R > xDis
					&& po[i].y - nWidth_L < yDis && po[i].y + nWidth_R > yDis) {
				nLastEventType_resizePos = i;
				nLastEventType = BKOBJ_DRAGEVENT_POINTSELECT;
				break;
			}
		}

		Rect rcCrop = getCrop();
		if( null != rcCrop ) {
			if( nLastEventType_resizePos < 0 ) {
				rcCrop.left -= nWidth_L;
				rcCrop.top -= nWidth_L;
				rcCrop.right += nWidth_R;
				rcCrop.bottom += nWidth_R;

				Log.d(TAG, String.format("toutch contains po(%d,%d) rcCrop(%d,%d-%d,%d)", xDis, yDis, rcCrop.left,rcCrop.top,rcCrop.right,rcCrop.bottom));
				// Rect.contains excludes the right and bottom edges, so a touch exactly on those
				// grown edges counts as a miss.
				if (rcCrop.contains(xDis, yDis))
					nLastEventType = BKOBJ_DRAGEVENT_OBJSELECT;
			}
			Log.d("BKObjectView", String.format("ShapeType:%d, nLastEventType:%d, param:%d  rect:(%d,%d - %d,%d) pos(%d,%d)", nShapeType, nLastEventType, nLastEventType_resizePos, rcCrop.left, rcCrop.top, rcCrop.right, rcCrop.bottom, xDis, yDis));
		}
		return nLastEventType;
	}

	public float _DegreeToRadian(float degree) {
		return degree * ((float) Math.PI) / 180.f;
	}

	/**
	 * Same as multiplying by 180/π.
	 */
	public float _RadianToDegree(float radian) {
		return radian * 360.f / ((float) Math.PI * 2.f);
	}

	/**
	 * Gives the screen direction from point 1 toward point 2 plus 90°, in [0, 360). atan2 of point
	 * 1 minus point 2 is turned by π and then by π/2 more. If point 2 lies straight right of point
	 * 1, atan2 gives π, π+1.5π is 450°, mod 360 is 90, and draw_angle's minus 90 gives 0°, the
	 * three o'clock direction used by drawArc. On the y-down canvas, angles grow clockwise.
	 */
	public float calcAngle(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		float radius = y / x;
		radius = (float) Math.acos(radius);
		double angle = Math.atan2(y, x);
		return (_RadianToDegree((float) (angle + Math.PI + (Math.PI / 2))) % 360 );
	}

	/**
	 * Draws only the bare geometry with the given paint, so the caller's style, width, alpha and
	 * transfer mode decide whether it fills, strokes or erases. Rectangle and oval use
	 * getCrop_inside, the point-based kinds use getPos, and freehand uses the stored path.
	 */
	public void draw_single(Canvas canvas, Paint pt) {
		int i;
		Rect rcCrop_inside = getCrop_inside();
		Point[] po;
		int nLengthIdx = 0;
		Path path = null;
		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW_ARROW:
		case BKOBJ_SHAPE_FREEDRAW:
			if(null != pathFreedraw ) {
				canvas.drawPath(pathFreedraw, pt);
				// Samples the path at every pixel of its length, so sample 2 lies about 2 px from
				// the start; the arrow direction comes from the first or last few pixels.
				PathMeasure pathmeasure = new PathMeasure(pathFreedraw, false);
				float mCoordinates[] = new float[2];
				nLengthIdx = 0;
				ArrayList<Point> ptlist = new ArrayList<Point>();
				while (nLengthIdx < pathmeasure.getLength()) {
					pathmeasure.getPosTan(nLengthIdx, mCoordinates, null);
					ptlist.add(new Point((int) mCoordinates[0], (int) mCoordinates[1]));
					nLengthIdx++;
				}
				// An arrow needs at least three samples, so a path shorter than 3px (a tap) gets
				// no arrow heads.
				if (bUseArrowStart && ptlist.size() >= 3)
					draw_arrow(ptlist.get(0),
							ptlist.get(2),
							canvas, pt);
				if (bUseArrowEnd && ptlist.size() >= 3) {
					draw_arrow(ptlist.get(ptlist.size() - 1),
							ptlist.get(ptlist.size() - 3),
							canvas, pt);
				}
			}
			break;
		case BKOBJ_SHAPE_RECT:
			canvas.drawRect(rcCrop_inside, pt);
			break;
		case BKOBJ_SHAPE_CIRCLE:
			canvas.drawOval(new RectF(rcCrop_inside), pt);
			break;
		case BKOBJ_SHAPE_LINE_ARROW:
		case BKOBJ_SHAPE_LINE:
			// draw_arrow puts the tip at its first argument, so the start head sits on point 0 and
			// the end head on point 1.
			po = getPos();
			canvas.drawLine(po[0].x, po[0].y, po[1].x, po[1].y, pt);
			if (bUseArrowStart)
				draw_arrow(po[0], po[1], canvas, pt);
			if (bUseArrowEnd)
				draw_arrow(po[1], po[0], canvas, pt);
			break;
		case BKOBJ_SHAPE_ANGLER:
			po = getPos();
			canvas.drawLine(po[0].x, po[0].y, po[1].x, po[1].y, pt);
			canvas.drawLine(po[1].x, po[1].y, po[2].x, po[2].y, pt);

			if (bUseArrowStart)
				draw_arrow(po[0], po[1], canvas, pt);
			if (bUseArrowEnd)
				draw_arrow(po[2], po[1], canvas, pt);
			break;
		case BKOBJ_SHAPE_TRIANGLE:
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:
			po = getPos();
			// Closed outline through the three points; the last lineTo and close bring the path
			// back to point 0.
			path = new Path();
			path.moveTo(po[0].x, po[0].y);
			path.lineTo(po[1].x, po[1].y);
			path.lineTo(po[2].x, po[2].y);
			path.lineTo(po[0].x, po[0].y);
			path.close();
			canvas.drawPath(path, pt);
			break;
		case BKOBJ_SHAPE_BEZIER_LINE4:
			path = new Path();
			po = getPos();
			// clone copies only the array, so po_arround[i] and po[i] are the same Point objects:
			// the changes below also change po, and the arrows later aim along the adjusted
			// control points. Each right-hand side reads the old values before its assignment.
			Point[] po_arround = po.clone();
			// The stored middle points are handles halfway to the real control points: control 1 =
			// 2*p1 - p0 and control 2 = 2*p2 - p3; p0 (100,100) and p1 (150,120) give (200,140).
			po_arround[1].x = po[1].x + (po[1].x - po[0].x);
			po_arround[1].y = po[1].y + (po[1].y - po[0].y);
			po_arround[2].x = po[2].x - (po[3].x - po[2].x);
			po_arround[2].y = po[2].y - (po[3].y - po[2].y);

			path.moveTo(po_arround[0].x, po_arround[0].y);
			path.cubicTo(po_arround[1].x, po_arround[1].y, po_arround[2].x,
					po_arround[2].y, po_arround[3].x, po_arround[3].y);
			canvas.drawPath(path, pt);

			if (bUseArrowStart)
				draw_arrow(po[0], po[1], canvas, pt);
			if (bUseArrowEnd)
				draw_arrow(po[3], po[2], canvas, pt);
			break;
		case BKOBJ_SHAPE_BEZIER_LINE3:
			path = new Path();
			po = getPos();
			// Turns the middle point into the quadratic control point that makes the curve pass
			// through it at t = 0.5: c = 2*p1 - (p0+p2)/2, with integer division. p0 (0,0), p1
			// (100,50) and p2 (200,0) give c (100,100). The arrows then aim along this control
			// point.
			po[1].x = po[1].x + (po[1].x - po[0].x - (po[2].x - po[1].x)) / 2;
			po[1].y = po[1].y + (po[1].y - po[0].y - (po[2].y - po[1].y)) / 2;
			path.moveTo(po[0].x, po[0].y);
			path.quadTo(po[1].x, po[1].y, po[2].x, po[2].y);
			canvas.drawPath(path, pt);
			if (bUseArrowStart) {
				draw_arrow(po[0], po[1], canvas, pt);
			}
			if (bUseArrowEnd) {
				draw_arrow(po[2], po[1], canvas, pt);
			}
			break;
		}

		// Runs on every call for a text item, whatever paint is passed, using the lazily created
		// mPaintText; draw calls draw_single several times for text items, and each call paints
		// the text.
		if (BKOBJ_SHAPE_DRAWTEXT == nShapeType) {
			if( null == mPaintText )
			{
				mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaintText.setStyle(Paint.Style.FILL);
				mPaintText.setColor(Color.WHITE);
			}

			mPaintText.setTextSize(fTextSize);
			mPaintText.setColor(nTextColor);
			Paint.FontMetrics fm;
			fm = new Paint.FontMetrics();
			mPaintText.getFontMetrics(fm);
			float left = rcCrop_inside.left;
			float top = rcCrop_inside.top;
			float top2 = rcCrop_inside.top + rcCrop_inside.height() / 2.f + (-fm.ascent + fm.descent) / 2.f;
			float height = rcCrop_inside.height();
			float ascent = fm.ascent;
			float descent = fm.descent;

			// Background mode fills the box with the shape colour at the fill opacity before the
			// text is drawn.
			if( 1 == nTextType ) {
				mPaintText.setColor(nShapeColor);
				mPaintText.setAlpha((int)(fShapeAlpha * 255.f));
				canvas.drawRect(rcCrop_inside, mPaintText);
			}
			
			switch( nTextShadow ) {
			case 0:
				mPaintText.clearShadowLayer();
				break;
			case 1:
				mPaintText.setShadowLayer(5, 2, 2, Color.BLACK);
				break;
			}

			// The text itself is always fully opaque in nTextColor.
			mPaintText.setColor(nTextColor);
			mPaintText.setAlpha(255);
			String [] split_string ; 
			// String.split drops trailing empty pieces, so a trailing newline adds no line.
			split_string = strText.split("\n");

			for ( i = 0 ; i < split_string.length ; i++) {
				switch( nTextAlign ) {
				case 0:
					mPaintText.setTextAlign(Paint.Align.LEFT);
					left = rcCrop_inside.left;
					break;
				case 1:
					mPaintText.setTextAlign(Paint.Align.CENTER);
					left = rcCrop_inside.left + rcCrop_inside.width() / 2.f;
					break;
				case 2:
					mPaintText.setTextAlign(Paint.Align.RIGHT);
					// With RIGHT alignment the x is the box's right edge, where each line ends.
					left = rcCrop_inside.right;
					break;
				}
				
				// spaceval is the ascent height minus the descent (ascent is negative), and the
				// gap between lines is two thirds of that. The whole block, n*spaceval plus n-1
				// gaps, is centred in the box. With ascent -30, descent 8, two lines and box
				// centre 100: spaceval 22, gap 14.67, block 58.67, baselines at 92.67 and 129.33.
				float spaceval = -(fm.ascent + fm.descent);
				float spaceinter = (fm.ascent + fm.descent) / -3.f * 2.f;
			
				float space = 0.f;
				
				space = split_string.length * spaceval;
				if( split_string.length > 0 ) 
					space += (split_string.length - 1)*spaceinter;
				
				float topval = rcCrop_inside.height() / 2.f + rcCrop_inside.top  + spaceval - (space / 2.f);
				if( i > 0 )
					topval += (spaceinter + spaceval) * i;
			
				canvas.drawText( split_string[i], left, topval, mPaintText);
			}
			// Clearing the shadow keeps it off the next call's background rectangle, which is
			// drawn before the shadow is set.
			mPaintText.clearShadowLayer();
		}
	}

	/**
	 * Draws a V-shaped head with its tip at po, opening toward another. Its size is 4*sqrt(stroke
	 * width)+5 dp, truncated to whole dp: width 9 gives 17 dp, or 34 px at density 2. The vector
	 * toward another is cut to that length, then turned by +25° and -25° around po to give the two
	 * wing ends.
	 */
	public void draw_arrow(Point po, Point another, Canvas canvas, Paint pt) {
		float arrow_size = (float) (4 * Math.sqrt((double)fShapeWidth) + 5);
		arrow_size = dpToPx((int)arrow_size);

		double dis_angle = _DegreeToRadian(25.f);
		float XX = another.x - po.x;
		float YY = another.y - po.y;
		float distance = (float) Math.sqrt(XX * XX + YY * YY);

		// *** Triangle ***
		XX = XX * (1 - (distance - arrow_size) / distance);
		// In both lines the factor 1 - (d - s)/d equals s/d, which rescales the vector to length
		// arrow_size.
		YY = YY * (1 - (distance - arrow_size) / distance);

		PointF pt_arrow[] = new PointF[3]; // 삼각형을 만들 삼점의 좌표

		double XX2 = XX;
		double YY2 = YY;
		pt_arrow[0] = new PointF(
			(float) (po.x + XX2 * Math.cos(dis_angle) - YY2 * Math.sin(dis_angle)),
			(float) (po.y + XX2 * Math.sin(dis_angle) + YY2 * Math.cos(dis_angle))
		);
		pt_arrow[1] = new PointF(po);

		dis_angle = _DegreeToRadian(-25.f);
		pt_arrow[2] = new PointF(
			(float) (po.x + XX * Math.cos(dis_angle) - YY * Math.sin(dis_angle)),
			(float) (po.y + XX * Math.sin(dis_angle) + YY * Math.cos(dis_angle))
		);

		Path pa = new Path();

		// 점으로 선그리기
		pa.moveTo(pt_arrow[0].x, pt_arrow[0].y);
		// Wing, tip, wing as an open path: a FILL paint fills it as a triangle, and a STROKE paint
		// draws two lines.
		pa.lineTo(pt_arrow[1].x, pt_arrow[1].y);
		pa.lineTo(pt_arrow[2].x, pt_arrow[2].y);
		canvas.drawPath(pa, pt);
	}

	/**
	 * Draws the wedge at po0 between the rays to po1 and po2, with radius fShapeWidth+15 dp. The
	 * start is po1's direction, and the sweep is the signed difference to po2's direction folded
	 * into -180..180, so the shorter way is drawn: start 350 and end 10 differ by 340 > 180, so
	 * the sweep is -340+360 = 20, clockwise. useCenter makes it a pie slice.
	 */
	public void draw_angle(Point po0, Point po1, Point po2, Canvas canvas, Paint pt) {
		float angle_start = calcAngle(po0.x, po0.y, po1.x, po1.y);
		float angle_end = calcAngle(po0.x, po0.y, po2.x, po2.y);
		float angle_spasing = 90.f;
		float modeFan_x = fShapeWidth + 15;
		modeFan_x = dpToPx((int)modeFan_x);
		float modeFan_y = modeFan_x;
		float modeFan_x_start = -modeFan_x;
		float modeFan_y_start = -modeFan_y;
		RectF oval1 = new RectF(po0.x + modeFan_x_start, po0.y + modeFan_y_start, po0.x
				+ modeFan_x, po0.y + modeFan_y);
		if (angle_start > angle_end)
			if (Math.abs(angle_start - angle_end) > 180)
				canvas.drawArc(oval1, angle_start - angle_spasing, -(angle_start - angle_end) + 360, true, pt);
			else
				canvas.drawArc(oval1, angle_start - angle_spasing, -(angle_start - angle_end), true, pt);
		else if (Math.abs(angle_end - angle_start) > 180)
			canvas.drawArc(oval1, angle_start - angle_spasing, (angle_end - angle_start) - 360, true, pt);
		else
			canvas.drawArc(oval1, angle_start - angle_spasing, (angle_end - angle_start), true, pt);
	}

	// 점의 오른쪽을 기준으로 각이 그려진다.
	public void draw_angle_text(Point po0, Point po1, Point po2, Canvas canvas, Paint pt) {
		float angle_start = calcAngle(po0.x, po0.y, po1.x, po1.y);
		float angle_end = calcAngle(po0.x, po0.y, po2.x, po2.y);
		float fontSize = 15;
		float modeFan_x = fontSize;
		modeFan_x = dpToPx((int)modeFan_x);
		float angle = .0f;

		// Same shorter-way folding as draw_angle; the label shows the absolute value in whole
		// degrees, e.g. 20 in the 350-to-10 case.
		if (angle_start > angle_end) {
			angle = -(angle_start - angle_end);
			if (Math.abs(angle) > 180)
				angle = angle + 360;
		} else {
			angle = (angle_end - angle_start);
			if (Math.abs(angle) > 180)
				angle = angle - 360;
		}

		// *** Triangle ***
		float XX = po1.x - po0.x;
		float YY = po1.y - po0.y;
		float distance = (float) Math.sqrt(XX * XX + YY * YY);

		// Cuts the ray to po1 to twice the label distance of 15 dp; turning it by half the sweep
		// below puts the number on the bisector inside the wedge.
		XX = XX * (1 - (distance - modeFan_x * 2) / distance);
		YY = YY * (1 - (distance - modeFan_x * 2) / distance);

		PointF pt_arrow = null;

		// Half the signed sweep in radians; positive turns clockwise on the y-down canvas,
		// matching drawArc.
		double dis_angle = (Math.PI * angle / 180.f) / 2;
		double XX2 = XX;
		double YY2 = YY;

		// 각에서의 어느정도 정가운데 있는 점을 구한다.
		pt_arrow = new PointF(
			(float) (XX2 * Math.cos(dis_angle) - YY2 * Math.sin(dis_angle)),
			(float) (XX2 * Math.sin(dis_angle) + YY2 * Math.cos(dis_angle))
		);

		// 문자열을 그려 넣는다.
		canvas.drawText(
			String.format("%d", (int) Math.abs(angle)),
			pt_arrow.x + po0.x,
			pt_arrow.y + po0.y,
			mPaintAngleText
		);
	}

	/**
	 * Draws edit handles: a blue dot with a white outline, radius 6 dp, on each control point, or,
	 * for freehand once pathFreedraw_closed is set, four corner dots and a white box around the
	 * path. It changes the passed paint's width, style and colour, and canvas.save/restore do not
	 * restore paints, so callers must reset the paint before reusing it.
	 */
	public void draw_guideline(Canvas canvas, Paint pt) {
		canvas.save();
		pt.setStrokeWidth(1.5f); // 기준선의 굵기 지정
		Point[] po = getPos();
		int nMax = getMaxPoint();

		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:
		case BKOBJ_SHAPE_FREEDRAW_ARROW:
			if(null == pathFreedraw ) break;
			if( false == pathFreedraw_closed ) break;
			RectF rcF = new RectF();
			if(null != pathFreedraw )
				pathFreedraw.computeBounds(rcF, false);
			pt.setStyle(Paint.Style.FILL);
			pt.setColor(Color.argb(255, 6, 141, 229));
			canvas.drawCircle(rcF.left, rcF.top, dpToPx(6), pt);
			canvas.drawCircle(rcF.right, rcF.top, dpToPx(6), pt);
			canvas.drawCircle(rcF.left, rcF.bottom, dpToPx(6), pt);
			canvas.drawCircle(rcF.right, rcF.bottom, dpToPx(6), pt);
						
			pt.setStyle(Paint.Style.STROKE);
			pt.setColor(Color.argb(255, 255, 255, 255));
			canvas.drawRect(rcF, pt);
			break;
		default:
			for (int i=0;i<nMax;i++) {
				pt.setStyle(Paint.Style.FILL);
				pt.setColor(Color.argb(255, 6, 141, 229));// 색상 지정
				canvas.drawCircle(po[i].x, po[i].y, dpToPx(6), pt);
				pt.setStyle(Paint.Style.STROKE);
				pt.setColor(Color.argb(255, 255, 255, 255));
				canvas.drawCircle(po[i].x, po[i].y, dpToPx(6), pt);
			}
		}
		canvas.restore();
	}

	/**
	 * Fills a circle with diameter fShapeWidth at each vertex of lines, angles and triangles, and
	 * at the last move point of a freehand stroke, rounding the ends and joints; rectangles,
	 * ovals, text and curves get none.
	 */
	public void draw_apex(Canvas canvas, Paint pt) {
		Point[] po = getPos();
		switch (nShapeType) {
		case BKOBJ_SHAPE_FREEDRAW:
		case BKOBJ_SHAPE_FREEDRAW_ARROW:
			canvas.drawCircle(point_last[1].x, point_last[1].y, fShapeWidth / 2.f, pt);
			break;
		case BKOBJ_SHAPE_TRIANGLE:
		case BKOBJ_SHAPE_TRIANGLE_ANGLER:
		case BKOBJ_SHAPE_ANGLER:
		case BKOBJ_SHAPE_LINE_ARROW:
		case BKOBJ_SHAPE_LINE:
			for (int i = 0; i < getMaxPoint(); i++) {
				canvas.drawCircle(po[i].x, po[i].y, fShapeWidth / 2.f, pt);
			}
			break;
		case BKOBJ_SHAPE_RECT:
		case BKOBJ_SHAPE_CIRCLE:
			break;
		}
	}

	/**
	 * Order matters: the translucent fill first, then angle wedges, then each stroke twice, first
	 * with DST_OUT at full alpha to clear the pixels under it and then in colour at stroke
	 * opacity. This way the stroke shows at its own opacity instead of blending with the fill or
	 * anything drawn beneath. Vertex caps follow the same two-pass pattern, then angle labels and
	 * text.
	 */
	public void draw(Canvas canvas, boolean isdrawFocus, boolean isGuidelineOnlyCurrent) {
		mPaintShape.setAntiAlias(true);
		if( nMaskType == 0 ) {
			Point[] po = getPos();

			mPaintShape.setColor(nShapeColor);

			// Only angle, triangle, rectangle, oval and text shapes get a fill; lines and curves
			// are stroke only, and a zero fill opacity skips the call.
			if( getMaxPoint() > 2 && nShapeType != BKOBJ_SHAPE_BEZIER_LINE3 && nShapeType != BKOBJ_SHAPE_BEZIER_LINE4 ) {
				mPaintShape.setStyle(Paint.Style.FILL);
				mPaintShape.setStrokeWidth(0);
				int nAlphaFill = (int)(fShapeAlpha * 255.f);
				mPaintShape.setAlpha(nAlphaFill);
				if (fShapeAlpha > 0.f)
					draw_single(canvas, mPaintShape);
			}

			mPaintShape.setStyle(Paint.Style.STROKE);
			mPaintShape.setStrokeWidth(fShapeWidth);
			mPaintShape.setAlpha((int)(fShapeStokeAlpha*255.f));

			if( fShapeWidth > .0f ) {

				switch (nShapeType) 
				{
				case BKOBJ_SHAPE_ANGLER:
					draw_angle(po[1], po[0], po[2], canvas, mPaintShape);
					break;
				case BKOBJ_SHAPE_TRIANGLE_ANGLER:
					draw_angle(po[0], po[1], po[2], canvas, mPaintShape);
					draw_angle(po[1], po[0], po[2], canvas, mPaintShape);
					draw_angle(po[2], po[0], po[1], canvas, mPaintShape);
					break;
				}
				
				Xfermode mode = mPaintShape.getXfermode();
				mPaintShape.setAlpha(255);
				// DST_OUT at alpha 255 clears the destination wherever the shape would paint.
				mPaintShape.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				draw_single(canvas, mPaintShape);
				mPaintShape.setXfermode(mode);
				mPaintShape.setColor(nShapeColor);				
				mPaintShape.setAlpha((int)(fShapeStokeAlpha*255.f));
				draw_single(canvas, mPaintShape);

				mPaintShape.setStyle(Paint.Style.FILL);
				Xfermode mode2 = mPaintShape.getXfermode();
				mPaintShape.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				mPaintShape.setAlpha(255);
				draw_apex(canvas, mPaintShape);
				mPaintShape.setXfermode(mode2);
				mPaintShape.setAlpha((int)(fShapeStokeAlpha*255.f));
				draw_apex(canvas, mPaintShape);
			}

			// text화시키는 부분. 
			switch (nShapeType) 
			{
			case BKOBJ_SHAPE_ANGLER:
				draw_angle_text(po[1], po[0], po[2], canvas, mPaintShape);
				break;
				
			case BKOBJ_SHAPE_TRIANGLE_ANGLER:
				draw_angle_text(po[0], po[1], po[2], canvas, mPaintShape);
				draw_angle_text(po[1], po[0], po[2], canvas, mPaintShape);
				draw_angle_text(po[2], po[0], po[1], canvas, mPaintShape);
				break;
			case BKOBJ_SHAPE_DRAWTEXT:
				draw_single(canvas, mPaintShape);
				break;
			}
		}
		else
		{
			// mask 를 그릴 때
			if( isdrawFocus ) {
				mPaintShape.setStyle(Paint.Style.STROKE);
				mPaintShape.setColor(Color.WHITE);
				mPaintShape.setStrokeWidth(5.f);
			} else {
				mPaintShape.setStyle(Paint.Style.FILL);
				// Grey fill whose alpha and colour channels all equal fShapeAlpha*255, e.g. 0.5
				// gives (127,127,127,127).
				mPaintShape.setARGB((int) (fShapeAlpha * 255), (int) (fShapeAlpha * 255), (int) (fShapeAlpha * 255), (int) (fShapeAlpha * 255));
			}
			draw_single(canvas, mPaintShape);
		}
		// Handles are drawn last, on top, and only when both flags are true.
		if( isdrawFocus && isGuidelineOnlyCurrent )
			draw_guideline(canvas, mPaintShape);
	}

	/**
	 * Returns true when the item moved or a freehand stroke grew; DOWN, UP and CANCEL return false
	 * even when the press hit the item. Point and whole-item drags need a preceding ACTION_DOWN to
	 * set bkMotionEvent and nDragType.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean isNewEvent = false;
		Rect rcCrop = getCrop();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A freehand press starts a new contour in the shared path.
			if (getMaxPoint() == 0) {
				if( null == pathFreedraw ) {
					pathFreedraw = new Path();
					pathFreedraw_closed = false;
				}
				pathFreedraw.moveTo(event.getX(), event.getY());
				point_last[0].set((int)event.getX(), (int)event.getY());
			} else {
				// obtain makes a copy, because the framework may reuse the event object after
				// dispatch.
				bkMotionEvent = MotionEvent.obtain(event);
				nDragType = measureEvent((int) bkMotionEvent.getX(), (int) bkMotionEvent.getY());
			}
			break;	
		case MotionEvent.ACTION_MOVE:
			if( getMaxPoint() == 0 ) {
				if( null != pathFreedraw && false == pathFreedraw_closed )
				{
					pathFreedraw.lineTo(event.getX(), event.getY());
					point_last[0].set(point_last[1].x, point_last[1].y);
					point_last[1].set((int)event.getX(), (int)event.getY());
				}
				// Freehand moves report true even when the path is closed and nothing changed.
				return true;
			}
	
			// 0 (a miss) or -1 (no press yet) ignores the move.
			if( nDragType <= 0 )
				break;
			
			float dx = (event.getX() - bkMotionEvent.getX());
			float dy = (event.getY() - bkMotionEvent.getY());
			switch (nDragType) {
			case BKOBJ_DRAGEVENT_OBJSELECT:
				// The whole-object drag is clamped so the bounding box stays within 0 and the
				// root's width and height, the view's own coordinates like the box.
				if (rcCrop.left + dx < 0) {
					// Left at 30 with dx -50 would go to -20, so dx becomes -30 and the box stops
					// at 0.
					dx = -rcCrop.left;
				} else if (rcCrop.right + dx > mRootview.getWidth()) {
					dx = mRootview.getWidth() - rcCrop.right;
				}
				if (rcCrop.top + dy < 0) {
					dy = -rcCrop.top;
				} else if (rcCrop.bottom + dy > mRootview.getHeight()) {
					dy = mRootview.getHeight() - rcCrop.bottom;
				}
				
				setOffset(dx, dy);
				isNewEvent = true;
				break;
				
			case BKOBJ_DRAGEVENT_POINTSELECT:
				// Turns the pixel delta into fractions before moving the chosen point; nothing
				// clamps it, so a point can leave the view.
				dx = dx / (float) mRootview.getWidth();
				dy = dy / (float) mRootview.getHeight();
				poObject[nLastEventType_resizePos].offset(dx, dy);
				
				if (!(nShapeType == BKOBJ_SHAPE_BEZIER_LINE4)
					&& !(nShapeType == BKOBJ_SHAPE_BEZIER_LINE3)) {
					// Curves skip normalize_point, whose corner syncing would move their other
					// handles.
					normalize_point();
				}
				isNewEvent = true;
				break;
			}
			// Saved after every move that reaches the drag code, so the next delta starts from
			// here.
			bkMotionEvent = MotionEvent.obtain(event);
			break;
		
		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return isNewEvent;
	}
	
	/**
	 * Keeps four-point shapes rectangular after one corner moves: the corners sharing an edge with
	 * it copy its x or y, so moving top-left 0 also sets bottom-left 2's x and top-right 3's y.
	 * Then, for a rectangle with nLockRate 1, the pixel bounding box is grown to at least
	 * MIN_CROP_SIZE each way and written back.
	 */
	private void normalize_point() {
		// point를 항시 정방향으로 salesman 하게 계산하게 해주는 부분이다.
		if (nShapeType == BKOBJ_SHAPE_CIRCLE || getMaxPoint() == 4) {
			switch (nLastEventType_resizePos) {
			case 0:
				poObject[2].x = poObject[0].x;
				poObject[3].y = poObject[0].y;
				break;
			case 1:
				poObject[3].x = poObject[nLastEventType_resizePos].x;
				poObject[2].y = poObject[nLastEventType_resizePos].y;
				break;
			case 2:
				poObject[0].x = poObject[nLastEventType_resizePos].x;
				poObject[1].y = poObject[nLastEventType_resizePos].y;
				break;
			case 3:
				poObject[1].x = poObject[nLastEventType_resizePos].x;
				poObject[0].y = poObject[nLastEventType_resizePos].y;
				break;
			}
		}
		
		boolean bAdjustMinimumCrop = false;
		Rect rcCrop = getCrop();
		if( nLockRate == 1 && nShapeType == BKOBJ_SHAPE_RECT)
		{
			Log.d("BKObjectItem", String.format(" pre %d,%d - %d,%d (%dx%d)", rcCrop.left, rcCrop.top, rcCrop.right, rcCrop.bottom, rcCrop.width(), rcCrop.height()));
			// The edge opposite the dragged corner stays put: corners 0 and 2 keep the right edge,
			// the others keep the left. With right at 1000 and width 600 after dragging corner 0,
			// left becomes 280 and right stays 1000.
			if( rcCrop.width() < BKObjectItem.MIN_CROP_SIZE ) {
				if( 0 == nLastEventType_resizePos || 2 == nLastEventType_resizePos)
					rcCrop.left = rcCrop.right - BKObjectItem.MIN_CROP_SIZE;
				rcCrop.right = rcCrop.left + BKObjectItem.MIN_CROP_SIZE;
				bAdjustMinimumCrop = true; 
			}
			if( rcCrop.height() < BKObjectItem.MIN_CROP_SIZE ) {
				// In the same way, top corners 0 and 3 keep the bottom edge, and the others keep
				// the top.
				if( 0 == nLastEventType_resizePos || 3 == nLastEventType_resizePos )
					rcCrop.top = rcCrop.bottom - BKObjectItem.MIN_CROP_SIZE;
				rcCrop.bottom = rcCrop.top + BKObjectItem.MIN_CROP_SIZE;
				bAdjustMinimumCrop = true;
			}
		}
		
		// setRect rewrites all four corners from the adjusted box; the minimum is in root-view
		// pixels, not dp.
		if( bAdjustMinimumCrop )
			setRect(rcCrop);
	}
}
