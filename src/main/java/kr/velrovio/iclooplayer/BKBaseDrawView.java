/*
 * Keeps a stack of drawable item lists with undo and redo, draws the current list, and turns
 * touches into selection changes or edits of the selected item. Each history entry is its own list
 * of cloned items. Edits change the list at nCurHistoryPos in place, then addHistory drops any
 * redo entries, appends a clone of that list and moves the position to it. nSelectedObjectID
 * indexes into the current list, so setHistoryPos clears it when it lands on an entry. Touches are
 * hit-tested from the top item down, forwarded to the selected item, and a snapshot is recorded
 * when a gesture ends with changes.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 그리기 객체 목록과 히스토리(실행취소)를 관리하는 뷰.
 */
public class BKBaseDrawView extends FrameLayout implements View.OnTouchListener {
	public static final String TAG = BKBaseDrawView.class.getSimpleName();
	public static final boolean USING_SHAPE_SELECT = false;
	public static final boolean USING_MEASURE_NEW_DEBUGPREVIEW = false; //Measure 관련 확인용 비트맵 만들어서 표시
	public static final boolean USING_MEASURE_NEW = true; //Measure 정확한 영역 없이 테두리만 적용하기
	/**
	 * When true, draw_to_canvas dims everything outside the items' crop rectangles before drawing
	 * the items.
	 */
	boolean bUsingClip = false;
	Context mContextParent = null;
	Handler mHandler = null;
	Paint mPaintShapeMeasure = null;
	/**
	 * Scratch bitmap for the pixel hit test in measureItem, created once on first use while the
	 * view has a nonzero size and reused afterwards.
	 */
	Bitmap mBitmapMeasure = null;

	public BKBaseDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContextParent = context;
		// ViewGroups skip onDraw by default; without this the items would never be painted.
		setWillNotDraw(false);
		setOnTouchListener(this);
		// Field initializers have already run at this point, so mItemHistory exists when clear
		// empties it.
		clear();
	}

	public BKBaseDrawView(Context context) {
		super(context);
		mContextParent = context;
		setWillNotDraw(false);
		setOnTouchListener(this);
		clear();
	}

	public BKBaseDrawView(Context context, Handler handler) {
		super(context);
		mContextParent = context;
		mHandler = handler;
		setWillNotDraw(false);
		setOnTouchListener(this);
		clear();
	}

	public void clear()
	{
		// After this getCurOBJLIST returns null until addHistory or addNewObject creates an entry.
		mItemHistory.clear();
		nCurHistoryPos = -1;

		if(nSelectedObjectID!=-1){
			//선택객체ID 변경시에
			nSelectedObjectID=-1;
			onItemSelectChanged(null);
		}
		invalidate();
	}
	public int getSelectedObjectIndex() {
		return nSelectedObjectID;
	}

	public BKObjectItem getSelectedObject() {
		return getObject(nSelectedObjectID);
	}

	/**
	 * Entries share no item objects, so changing the current entry leaves the other entries as
	 * they were.
	 */
	ArrayList<ArrayList<BKObjectItem>> mItemHistory = new ArrayList<ArrayList<BKObjectItem>>();
	/**
	 * Index into the current entry's list, -1 for none; removeObject and setHistoryPos keep it in
	 * step with list changes.
	 */
	int nSelectedObjectID = -1;
	/**
	 * Gate for addHistory: a snapshot is taken only while this is true, and taking one resets it.
	 */
	boolean bChangedCurrentObjects = false;
	/**
	 * Index of the entry shown and edited; -1 means no entry, which getCurOBJLIST reports as null.
	 */
	int nCurHistoryPos = -1;

	public static final int CHANGE_MASK_EFFECT = 100;
	public static final int CHANGE_MASK_BLUR = 102;
	public static final int CHANGE_MASK_MOSAIC = 101;
	public static final int CHANGE_MASK_EDGEDETECT = 105;
	public static final int CHANGE_MASK_HIGHLIGHT = 103;
	public static final int CHANGE_MASK_SHARPNESS = 104;
	public static final int UPDATE_ITEM_DRAWING = 112;
	public static final int CHANGE_SELECTED_ITEM = 111;
	int nBKColor = Color.TRANSPARENT;

	public ArrayList<BKObjectItem> getCurOBJLIST() {
		ArrayList<BKObjectItem> curList = null;
		// The live list is returned, not a copy, so a caller that changes it changes the current
		// entry.
		if (nCurHistoryPos >= 0 && nCurHistoryPos <= mItemHistory.size() - 1)
			curList = mItemHistory.get(nCurHistoryPos);
		return curList;
	}

	public int getCurHistory() {
		return nCurHistoryPos;
	}

	public void setHistoryPos(int nPos) {
		// The second-to-last entry holds the same items as the last one, so it is stepped over: with
		// 5 entries, nPos 3 becomes 2 on undo and 4 on redo.
		if(mItemHistory.size()-2==nPos){
			nPos += nPos < nCurHistoryPos ? -1 : 1;
		}
		Log.d(TAG, "History set : "+mItemHistory.size()+", nPos:"+nPos+" /cur:"+getCurHistory());
		// Any negative position hides every item and leaves the history and the selection as they
		// are.
		if(nPos<0){
			nCurHistoryPos = -1;
			invalidate();
			return;
		}
		// Positions past the last entry are ignored.
		if(nPos>mItemHistory.size()-1)
			return;
		ArrayList<BKObjectItem> curList = mItemHistory.get(nPos);
		nCurHistoryPos = nPos;

		// The selected index referred to the previous list, so it is dropped.
		if(nSelectedObjectID!=-1){
			//선택객체ID 변경시에
			nSelectedObjectID=-1;
			onItemSelectChanged(null);
		}
		onItemPropertyChanged(null);
		invalidate();
	}

	public int getObjectSize() {
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist != null)
			return curlist.size();
		return 0;
	}

	public BKObjectItem getObject(int i) {
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist != null && i >= 0 && curlist.size() > i)
			return (BKObjectItem) curlist.get(i);
		return null;
	}

	/**
	 *
	 * 새 아이템을 추가하고 선택 상태로 만듦.
	 * */
	public BKObjectItem addNewObject(int nMaskType, int nShapeType)
	{
		//히스토리가 없으면 빈 목록을 먼저 히스토리에 추가함.
		if(getCurHistory()<0){
			// An empty list is recorded first, so undo can return to the state before the first
			// item.
			bChangedCurrentObjects=true;
			addHistory();
		}

		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist == null)
			return null;
		BKObjectItem new_item = new BKObjectItem(this, nMaskType, nShapeType);
		// The item goes into the current entry in place; addHistory then appends a clone of that
		// entry.
		curlist.add(new_item);
		onItemAdded(new_item);
		bChangedCurrentObjects = true;
		addHistory();

		// 히스토리에 복사된 목록의 마지막 아이템을 선택함
		ArrayList<BKObjectItem> addedList = getCurOBJLIST();
		// The returned item is the clone in the new entry, not new_item. Example with no history:
		// entry 0 becomes [A], addHistory appends [A'] at position 1, index 0 is selected and A'
		// is returned.
		BKObjectItem addedItem = addedList.get(addedList.size() - 1);
		if(nSelectedObjectID!=addedList.size() - 1){
			//선택객체ID가 변경시에 속성창 변경해야함.
			nSelectedObjectID=addedList.size() - 1;
			onItemSelectChanged(addedItem);
		}
		onItemPropertyChanged(addedItem);
		invalidate();
		return addedItem;
	}

	public void removeObject(int i) {
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist == null)
			return;
		if (i < 0 || i > curlist.size() - 1)
			return;
		BKObjectItem removed_item = curlist.get(i);
		onItemDelete(removed_item); // 아이템 지워지기 전에 아템 받아서...
		curlist.remove(i);
		bChangedCurrentObjects = true;
		// The selection is cleared when the removed index was selected. A higher selected index
		// shifts down with its item.
		if (nSelectedObjectID == i && nSelectedObjectID != -1) {
			//선택객체ID 변경시에
			nSelectedObjectID = -1;
			onItemSelectChanged(null);
		} else if (nSelectedObjectID > i) {
			nSelectedObjectID--;
		}
		onItemPropertyChanged(null);
		// Appends a copy of the reduced list as the new current entry.
		addHistory();
		invalidate();
	}
	public void addHistory() {
		if (bChangedCurrentObjects == false)
			return;

		/** 현재 지점 이전을 바꾸려는 동작이면 그 이후 삭제 */
		while (mItemHistory.size() - 1 > nCurHistoryPos){
			mItemHistory.remove(nCurHistoryPos+1);
		}

		// Cloning each item keeps the new entry independent of the one it was copied from; with no
		// current entry the snapshot is an empty list.
		ArrayList<BKObjectItem> drawitem_list = new ArrayList<BKObjectItem>();
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist != null) {
			for (BKObjectItem oel : curlist) {
				drawitem_list.add(oel.clone());
			}
		}

		mItemHistory.add(drawitem_list);
		nCurHistoryPos = mItemHistory.size() - 1;
		bChangedCurrentObjects = false;
		Log.d(TAG, "History add : "+mItemHistory.size());
	}

	/**
	 *  View 콘텐츠 비트맵 취득
	 * */
	public Bitmap getBitmap() {
		int nWidth = getWidth();
		int nHeight = getHeight();

		Bitmap output = null;
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		if (curlist != null && curlist.size() >= 1) {
			Log.d(TAG, TAG+":getBitmap start");
			// Bitmap.createBitmap throws for a zero width or height, so the view must already be
			// laid out; with no current entry, or an empty one, null is returned instead.
			output = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			if (output != null) {
				Canvas canvas = new Canvas(output);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if (curlist != null) {
					for (int i = 0; i < curlist.size(); i++)
						if (curlist.get(i) != null)
						{
							if(curlist.get(i).nMaskType==0) {//mask적용 경우 적용 X
								// Items are drawn with bIsMainView false, and the selected flag
								// still follows nSelectedObjectID.
								curlist.get(i).draw(canvas, false, nSelectedObjectID == i);
							}

						}
				}
			}
			Log.d(TAG, TAG+":getBitmap end");
		}
		return output;
	}

	public void draw_to_canvas(Canvas canvas, boolean bIsMainView)
	{
		ArrayList<BKObjectItem> list = getCurOBJLIST();
		if(list==null)
			return;
		if(bUsingClip)
		{
			// 아이템 영역 바깥을 반투명으로 덮음
			for (int i = 0; i < list.size(); i++) {
				BKObjectItem item = list.get(i);
				// clipOutRect exists from API 26; older versions get the same effect from clipRect
				// with Region.Op.DIFFERENCE. Each crop rectangle is removed from the clip in turn.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
					canvas.clipOutRect(item.getCrop());
				}else{
					canvas.clipRect(item.getCrop(), Region.Op.DIFFERENCE);
				}
			}
			// 0x70000000 is black at alpha 0x70 (112 of 255), so the area outside the crops is
			// darkened, not hidden.
			canvas.drawColor(0x70000000);
		}
		for (int i = 0; i < list.size(); i++) {
			BKObjectItem item = list.get(i);
			if(item!=null)
				item.draw(canvas, bIsMainView,nSelectedObjectID == i);
		}
	}

	public void setBkColor(int bkcolor)
	{
		nBKColor = bkcolor;
	}
	/**
	 *
	 * 캔버스 그리기 경우
	 *
	 * */
	@Override
	protected void onDraw(Canvas canvas) {
		// setBkColor does not invalidate, so a new color shows on the next redraw.
		canvas.drawColor(nBKColor);
		draw_to_canvas(canvas, true);
	}

	/***
	 *
	 * 선택객체 변경시 수행
	 * */
	public void onItemSelectChanged(final BKObjectItem item)
	{
		//선택객체 변경시 속성창 수정하기 위해 호출되는 루틴.
	}
	/**
	 * Called before the item leaves the list, so the hook still sees it there.
	 */
	public void onItemDelete(final BKObjectItem item) {
		onItemPropertyChanged(item);
	}

	public void onItemAdded(final BKObjectItem item) {
		onItemPropertyChanged(item);
	}

	/**
	 *
	 * 좌표에 걸리는 가장 위의 객체 인덱스를 찾음. 없으면 -1.
	 * */
	public int measureItem(float x, float y) {
		ArrayList<BKObjectItem> curlist = getCurOBJLIST();
		Canvas canvas;
		if(mPaintShapeMeasure==null){
			mPaintShapeMeasure=new Paint();
		}
		mPaintShapeMeasure.setAlpha(255);
		mPaintShapeMeasure.setARGB(255, 255, 255, 255);
		mPaintShapeMeasure.setStyle(Paint.Style.FILL);
		if(mBitmapMeasure==null) {
			if (getWidth() > 0 && getHeight() > 0) {
				mBitmapMeasure = Bitmap.createBitmap(getWidth(), getHeight(),
						Bitmap.Config.ARGB_8888);
			}
		}

			int nHitType = 0;
			for (int i = curlist.size() - 1; i >= 0; i--) {//선택된 객체를 상위에(거꾸로 체크)
				BKObjectItem item = curlist.get(i);
				// With USING_MEASURE_NEW on, the item's own measureEvent is asked first, and the
				// drawn test runs only when it gives no accepted hit.
				if(USING_MEASURE_NEW) {
					nHitType = item.measureEvent((int) x,(int) y);
					// A point hit is always a hit. A box hit counts only for text, rectangle and
					// bezier shapes. Any other result falls through to the pixel test below.
					if(BKObjectItem.BKOBJ_DRAGEVENT_POINTSELECT==nHitType){
						return i;
					}
					//경계 인식(1)은 일부 도형 타입에서만 선택으로 처리함.
					if(BKObjectItem.BKOBJ_DRAGEVENT_OBJSELECT==nHitType
							&& (item.nShapeType==BKObjectItem.BKOBJ_SHAPE_DRAWTEXT
							|| item.nShapeType==BKObjectItem.BKOBJ_SHAPE_RECT
							|| item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE3
							|| item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE4)){
						return i;
					}
				}
				// 도형을 측정용 비트맵에 그려서 해당 픽셀이 칠해졌는지 확인
				canvas = new Canvas(mBitmapMeasure);
				// Cleared for each item so that only this item's pixels are tested.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// For stroked shapes the extra 30 px widens the hit area by 15 px on each side: a
				// 5 px line is tested as 35 px wide.
				mPaintShapeMeasure.setStrokeWidth(item.fShapeWidth+30.0F);
				// Two-point shapes are traced as strokes; others are filled, so a touch inside
				// them counts.
				if(item.getMaxPoint()==2) {
					mPaintShapeMeasure.setStyle(Paint.Style.STROKE);
				}
				else
					mPaintShapeMeasure.setStyle(Paint.Style.FILL);

				item.draw_single(canvas, mPaintShapeMeasure);

				// getPixel throws outside the bitmap, so such points count as a miss for this
				// item.
				if ((int) x >= 0 && (int) y >= 0
						&& mBitmapMeasure.getWidth() > (int) x
						&& mBitmapMeasure.getHeight() > (int) y) {
					// Any non-zero pixel counts as a hit, including partly transparent edge
					// pixels.
					if (0 != mBitmapMeasure.getPixel((int) x, (int) y))
						return i;
				}
			}
		return -1;
	}

	/***
	 *
	 * 터치 이벤트로 객체 선택을 바꾸거나 선택 객체의 onTouchEvent 를 호출함
	 * */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int result = -1;
		BKObjectItem selectedObject = getSelectedObject();
		BKObjectItem cur_item=null;
		// 닫히지 않은 자유곡선 계열 객체는 터치를 그대로 전달함
		if (selectedObject != null
				&& (selectedObject.nShapeType== BKObjectItem.BKOBJ_SHAPE_FREEDRAW
				|| selectedObject.nShapeType== BKObjectItem.BKOBJ_SHAPE_FREEDRAW_ARROW)
				&& selectedObject.pathFreedraw_closed==false)
		{
			// While an open freehand stroke is selected, every event goes to it and no hit test
			// runs; ACTION_UP closes the stroke and ends its selection.
			selectedObject.onTouchEvent(event);
			if (MotionEvent.ACTION_UP == event.getAction()) {
				//자유곡선 close 지시 UP 만 인식시킴
				nSelectedObjectID = -1;
				selectedObject.pathFreedraw_closed=true;
				onItemSelectChanged(null);
				onItemPropertyChanged(null);
				// Records a snapshot only if bChangedCurrentObjects was already set; this branch
				// does not set it.
				addHistory();
			}
			invalidate();
		}
		else {
			ArrayList<BKObjectItem> curlist = getCurOBJLIST();
			if (curlist != null) {
				switch (event.getAction()) {
				//1.down/up시에만 선택 객체를 다시 찾습니다.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					onItemPropertyChanged(selectedObject);
					result = measureItem(event.getX(), event.getY());
					// A DOWN changes the selection only when it misses everything; an UP selects
					// whatever it hits. Example: with item 2 selected, a DOWN on item 1 keeps 2
					// selected and passes the DOWN to it, and the UP then selects 1.
					if(nSelectedObjectID!=result
							&& (event.getAction()==MotionEvent.ACTION_DOWN && result<0
							|| event.getAction()==MotionEvent.ACTION_UP)){
						Log.d(TAG, String.format("SELECT CHANGED %d>%d",nSelectedObjectID,result));
						nSelectedObjectID = result;
						onItemSelectChanged(getSelectedObject());
						// 선택된 항목 바꼈을 뿐 별다른 변경은 없음.
						invalidate();
						// Returning here skips the ACTION_UP snapshot below. Returning false for
						// an ACTION_DOWN also stops the rest of that gesture from reaching this
						// listener.
						return false;
					}

				//2.선택된 아이템에 이벤트를 전달합니다.
				default:
					// Reached for moves and other actions, and for a DOWN or UP that left the
					// selection unchanged.
					if(nSelectedObjectID>=0
							&&curlist.size()>nSelectedObjectID) {
						cur_item = curlist.get(nSelectedObjectID);
					}
					if(cur_item!=null){
						if(cur_item.onTouchEvent(event))
						{
							// The item reports whether it changed; the snapshot waits for
							// ACTION_UP.
							bChangedCurrentObjects = true;
							invalidate();
						}
					}
					break;
				}
			}
		}
		// At most one snapshot per gesture, and only if something marked the objects changed.
		if(event.getAction() == MotionEvent.ACTION_UP){
			addHistory();
		}

		// True keeps the gesture's later events coming while an item is selected or was just hit.
		return nSelectedObjectID!=-1||result!=-1;
	}

	public void onItemPropertyChanged(final BKObjectItem item) {
	}

	boolean isVisibleLayer()
	{
		// True only when this view is visible and contains a visible view with id viewmode_root;
		// false when that view is not found.
		if(getVisibility()==View.VISIBLE){
			View layerMode = findViewById(R.id.viewmode_root);
			if(layerMode!=null)
				 return  layerMode.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	public static void showLayerAnim(final View parent, final boolean bShow)
	{
		Animation animation = AnimationUtils.loadAnimation(parent.getContext(),
				bShow?R.anim.fab_show:R.anim.fab_hide);

		// Showing makes the layer visible as the animation starts; hiding sets it GONE only when
		// the animation ends, so the hide animation stays on screen while it runs.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(bShow){
					parent.findViewById(R.id.viewmode_root).setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(bShow==false){
					parent.findViewById(R.id.viewmode_root).setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The parent is made visible in both cases; when hiding, only viewmode_root is set to
		// GONE.
		parent.setVisibility(View.VISIBLE);
			parent.findViewById(R.id.viewmode_root).startAnimation(animation);
	}
}
