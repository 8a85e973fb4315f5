/*
 * Builds the drawing panel of the video player. It inflates the tool layout and wires palettes,
 * seek bars, check boxes and buttons so that each one edits the currently selected drawing item,
 * and it stores the last chosen values as preferences that onItemAdded applies to new items.
 * onItemSelectChanged switches between the add-object tab and the property tab and copies the
 * selected item's values into the controls, and updateTextStyle toggles the text option buttons.
 * Property edits go through onItemPropertyChanged, which posts a redraw or mask-change message to
 * the shared handler. saveToBitmap renders the items of one mask type into an ALPHA_8 mask at the
 * captured video size and caches it per type for getMaskBitmap.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKSpectrumPalette;
import kr.velrovio.tools.BKTools;

/**
 * Acts as the click listener for the tool, history and text-option buttons registered in the
 * constructor, so onClick dispatches on the tapped view's id.
 */
public class BKDrawView extends BKBaseDrawView implements View.OnClickListener {
    BKSpectrumPalette mPaletteBkgColor=null;		//미리만들자.
    BKSpectrumPalette mPaletteTextColor=null;		//미리만들자.
    BKVideoBaseActivity mRootActivity = null;
	final boolean USING_CORRECT_SURFACEVIEW = true;

    /**
     * Also sets the length of returnedBitmap, which is indexed directly by mask type, so only
     * types 0 to 9 have a slot.
     */
    final int MAX_EFFECT_LAYER = 10;	//최대 10장 레이어 가능
    /**
     * One cached mask per mask type. saveToBitmap fills an entry and getMaskBitmap hands it out,
     * so a slot holds whatever the last successful or failed render left there.
     */
    private Bitmap[] returnedBitmap = new Bitmap[MAX_EFFECT_LAYER];

    /**
     * Wires the controls in the inflated layout to the selected item. It ends in the unselected
     * state, so the add-object tab shows first.
     */
    public BKDrawView(BKVideoBaseActivity pMain, Handler handler) {
        super(pMain, handler);
        mRootActivity = pMain;
        View vDrawObjectLo = inflate(pMain, R.layout.viewmode_draw2, null);
        addView(vDrawObjectLo);

        mPaletteBkgColor = (BKSpectrumPalette)vDrawObjectLo.findViewById(R.id.paletteBkgColor);
        mPaletteBkgColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // Each listener fetches the selection at event time, so a colour tap with nothing
                // selected changes neither the item nor the preferences.
                BKObjectItem obj = getSelectedObject();
				if(obj!=null) {
					// A text item's colour is its background, so it goes to a separate pref from
					// shape colours.
					if(obj.nShapeType==BKObjectItem.BKOBJ_SHAPE_DRAWTEXT)
						MainActivity.setPref("draw_textbkcolor", color);
					else
						MainActivity.setPref("draw_color", color);
                    // nShapeColor serves as the stroke or fill colour for shapes and as the
                    // background for text, which is why the preference key above depends on the
                    // shape type.
                    obj.nShapeColor = color;
					onItemPropertyChanged(obj);
					invalidate();
				}
            }
        });

        mPaletteTextColor = (BKSpectrumPalette)vDrawObjectLo.findViewById(R.id.paletteTextColor);
        mPaletteTextColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                BKObjectItem obj = getSelectedObject();
				if(obj!=null){
					// Unlike the background colour, the text colour has one preference for all
					// item types, and onItemAdded reads it back for every new item.
					MainActivity.setPref("draw_textcolor", color);
                    obj.nTextColor = color;
					onItemPropertyChanged(obj);
					invalidate();
				}
            }
        });

        // The stroke width seek bar gives its value straight in pixels, with no scaling.
        MainActivity.MapBKSeekbar(vDrawObjectLo, R.id.seekStrokeWidth, R.id.txtStrokeWidth, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int result, SeekBar seekBar, boolean bFromUser) {
                BKObjectItem obj = BKDrawView.this.getSelectedObject();
                if(obj==null)
                    return;
                // Text items get width 0 in onItemAdded, so their width edits are kept out of the
                // shape-width preference that new shapes start from.
                if(obj.nShapeType!=BKObjectItem.BKOBJ_SHAPE_DRAWTEXT) MainActivity.setPref("draw_width", result);
                obj.fShapeWidth = result;
                BKDrawView.this.onItemPropertyChanged(obj);
                BKDrawView.this.invalidate();

            }
        });

        // The stroke transparency bar also passes the same preference key to MapBKSeekbar, and the
        // listener below writes that key too.
        MainActivity.MapBKSeekbar(vDrawObjectLo, R.id.seekStrokeTransparent, R.id.txtStrokeTransparent, 0, "draw_stroke_alpha", new MainActivity.BKCallback() {
            @Override
            public void onEvent(int result, SeekBar seekBar, boolean bFromUser) {
                BKObjectItem obj = BKDrawView.this.getSelectedObject();
                if(obj==null)
                    return;
                if(obj.nShapeType!=BKObjectItem.BKOBJ_SHAPE_DRAWTEXT) MainActivity.setPref("draw_stroke_alpha", result);
                // Seek bar progress is a percentage, stored as a 0 to 1 fraction. For example,
                // progress 75 gives a stroke alpha of 0.75.
                obj.fShapeStokeAlpha = result/100.0f;
                BKDrawView.this.onItemPropertyChanged(obj);
                BKDrawView.this.invalidate();
            }
        });

        // Fill opacity and effect strength share fShapeAlpha. The preference written depends on
        // whether the item is a plain drawing (mask type 0) or a mask effect.
        MainActivity.MapBKSeekbar(vDrawObjectLo, R.id.seekSolidfill, R.id.txtSolidfill, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int result, SeekBar seekBar, boolean bFromUser) {
                BKObjectItem obj = BKDrawView.this.getSelectedObject();
                if(obj==null)
                    return;
                // Keeps the two defaults separate, so a mosaic strength such as 50 does not become
                // the fill opacity of the next shape.
                if(obj.nMaskType==0) {
                    MainActivity.setPref("draw_alpha", result);
                }
                else {
                    MainActivity.setPref("draw_effectvalue", result);
                }
                obj.fShapeAlpha = result/100.0f;
                BKDrawView.this.onItemPropertyChanged(obj);
                BKDrawView.this.invalidate();
            }
        });


        // Text size is stored in pixels as given. Text items and shapes share the one preference,
        // which onItemAdded reads for every new item.
        MainActivity.MapBKSeekbar(vDrawObjectLo, R.id.seekSizeText, R.id.txtSizeText, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int result, SeekBar seekBar, boolean bFromUser) {
                BKObjectItem obj = BKDrawView.this.getSelectedObject();
                if(obj==null)
                    return;
                MainActivity.setPref("draw_textsize", result);
                obj.fTextSize = result;
                BKDrawView.this.onItemPropertyChanged(obj);
                BKDrawView.this.invalidate();
            }
        });
        // Does exactly what the solid-fill listener does. Both bars edit fShapeAlpha, and
        // onItemSelectChanged sets both from it, so whichever one is visible shows the same value.
        MainActivity.MapBKSeekbar(vDrawObjectLo, R.id.seekEffectValue, R.id.txtEffectValue, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int result, SeekBar seekBar, boolean bFromUser) {
                BKObjectItem obj = BKDrawView.this.getSelectedObject();
                if(obj==null)
                    return;
                if(obj.nMaskType==0) {
                    MainActivity.setPref("draw_alpha", result);
                }
                else {
                    MainActivity.setPref("draw_effectvalue", result);
                }
                obj.fShapeAlpha = result/100.0f;
                BKDrawView.this.onItemPropertyChanged(obj);
                BKDrawView.this.invalidate();
            }
        });

        // Kept so the fold button's anonymous listener, where this means the listener, can pass
        // the draw view to showLayerAnim.
        final BKDrawView rootView = this;


        ((CheckBox)this.findViewById(R.id.chkArrowFirst)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BKObjectItem obj = getSelectedObject();
                if(obj!=null) {
                    // The arrow flags only trigger a redraw. They do not call
                    // onItemPropertyChanged, so no handler message is posted for them.
                    obj.bUseArrowStart = ((CheckBox) findViewById(R.id.chkArrowFirst)).isChecked();
                    invalidate();
                }
            }
        });
        ((CheckBox)this.findViewById(R.id.chkArrowEnd)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BKObjectItem obj = getSelectedObject();
                if(obj!=null) {
                    obj.bUseArrowEnd = ((CheckBox)findViewById(R.id.chkArrowEnd)).isChecked();
                    invalidate();
                }
            }
        });

        // All of these route to onClick below, which dispatches on the view id.
        findViewById(R.id.btnDrawFree).setOnClickListener(this);
        findViewById(R.id.btnDrawLine).setOnClickListener(this);
        findViewById(R.id.btnDrawRectangle).setOnClickListener(this);
        findViewById(R.id.btnDrawCircle).setOnClickListener(this);
        findViewById(R.id.btnDrawFreeArrow).setOnClickListener(this);
        findViewById(R.id.btnDrawLineArrow).setOnClickListener(this);
        findViewById(R.id.btnDrawTriangle).setOnClickListener(this);
        findViewById(R.id.btnDrawTriangleAngler).setOnClickListener(this);
        findViewById(R.id.btnDrawAngler).setOnClickListener(this);
        findViewById(R.id.btnDrawText).setOnClickListener(this);
        findViewById(R.id.btnModifyItemText).setOnClickListener(this);
        findViewById(R.id.btnDrawMosaic).setOnClickListener(this);
        findViewById(R.id.btnDrawBezier).setOnClickListener(this);
        findViewById(R.id.btnDrawBezier2).setOnClickListener(this);

        findViewById(R.id.btnDrawUndo).setOnClickListener(this);
        findViewById(R.id.btnDrawRedo).setOnClickListener(this);
        findViewById(R.id.btnDrawEraseAll).setOnClickListener(this);
        findViewById(R.id.btnDeleteItem).setOnClickListener(this);

        findViewById(R.id.btnTextType01).setOnClickListener(this);
        findViewById(R.id.btnTextType02).setOnClickListener(this);
        findViewById(R.id.btnTextAlign01).setOnClickListener(this);
        findViewById(R.id.btnTextAlign02).setOnClickListener(this);
        findViewById(R.id.btnTextShadow01).setOnClickListener(this);
        findViewById(R.id.btnTextShadow02).setOnClickListener(this);



        // Folding only hides the layer panel. The selection and the tab state stay as they are.
        findViewById(R.id.btnViewFold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerAnim(rootView, false);
            }
        });


        // With no item selected, the add-object tab shows and the property tab is hidden.
        onItemSelectChanged(null);

    }

    /**
     * 객체가 선택 or 해제되었을때 호출된다.
     */
    public void onItemSelectChanged(BKObjectItem item)
    {
        // With no selection, only the tab swap happens. None of the controls are synced.
        if(item==null)
        {
            findViewById(R.id.tab_addobjectroot).setVisibility(VISIBLE);
            findViewById(R.id.tab_property).setVisibility(GONE);

        }
        else
        {
            // Selecting an item while the panel is folded opens it first, so its properties are
            // visible.
            if(!isVisibleLayer()) showLayerAnim(this, true);
            findViewById(R.id.tab_addobjectroot).setVisibility(GONE);
            findViewById(R.id.tab_property).setVisibility(VISIBLE);
			// Mask items (mosaic and other effects) expose only the effect-strength row. Stroke,
			// fill, text and colour controls are hidden.
			if(item.nMaskType>0)
			{
				findViewById(R.id.tab_property_item_stroke).setVisibility(GONE);
				findViewById(R.id.tab_property_item_solidfill).setVisibility(GONE);
                findViewById(R.id.tab_property_item_text).setVisibility(GONE);
				findViewById(R.id.tab_property_item_effect).setVisibility(VISIBLE);
                findViewById(R.id.btnModifyItemText).setVisibility(GONE);
                findViewById(R.id.tab_text_option).setVisibility(GONE);
                findViewById(R.id.paletteBkgColor).setVisibility(GONE);
			}else{
                findViewById(R.id.tab_property_item_effect).setVisibility(GONE);
                findViewById(R.id.paletteBkgColor).setVisibility(VISIBLE);
				// Text items show text and fill rows but no stroke row. updateTextStyle runs after
				// these visibilities are set because it reads them to decide on the background
				// palette, and it may hide the fill row again for text type 0.
				if(item.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT) {
					findViewById(R.id.tab_property_item_stroke).setVisibility(GONE);
					findViewById(R.id.tab_property_item_text).setVisibility(VISIBLE);
					findViewById(R.id.tab_property_item_solidfill).setVisibility(VISIBLE);
                    findViewById(R.id.btnModifyItemText).setVisibility(VISIBLE);
                    findViewById(R.id.tab_text_option).setVisibility(VISIBLE);

                    updateTextStyle(item);

				} else {
					findViewById(R.id.tab_property_item_stroke).setVisibility(VISIBLE);
					findViewById(R.id.tab_property_item_text).setVisibility(GONE);
                    findViewById(R.id.btnModifyItemText).setVisibility(GONE);
                    findViewById(R.id.tab_text_option).setVisibility(GONE);
					// Fill is offered only for closed shapes with 3 or 4 points. For example, a
					// triangle or rectangle gets it, while lines, free drawing and circles with
					// other point counts do not.
					int nPoints = item.getMaxPoint();

					// The angler and the two bezier types also have 3 or 4 points, but they are
					// open lines, so they are excluded from fill.
					if(nPoints == 3 || nPoints == 4)
					{
						if(item.nShapeType==BKObjectItem.BKOBJ_SHAPE_ANGLER || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE3 || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE4)//각도기형 3이면서 채우기적용안됨
							findViewById(R.id.tab_property_item_solidfill).setVisibility(GONE);
						else
							findViewById(R.id.tab_property_item_solidfill).setVisibility(VISIBLE);
					} else
						findViewById(R.id.tab_property_item_solidfill).setVisibility(GONE);
				}
			}

            // Arrow heads are offered only for line-like shapes: free drawing, straight line,
            // angler, their arrow variants and both beziers.
            if(item.nShapeType==BKObjectItem.BKOBJ_SHAPE_FREEDRAW || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_LINE || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_ANGLER || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_FREEDRAW_ARROW
                || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_LINE_ARROW || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE4 || item.nShapeType==BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE3)
            {
                findViewById(R.id.tab_property_item_arrow).setVisibility(VISIBLE);
            }
            else
            {
                findViewById(R.id.tab_property_item_arrow).setVisibility(GONE);
            }

            //각 장비별 인터페이스 동기화 작업
            mPaletteBkgColor.setSelectedColor(item.nShapeColor);
            // Controls are synced from the item after the visibility pass. Alpha fractions are
            // scaled back to percent, so 0.4 shows as 40.
            mPaletteTextColor.setSelectedColor(item.nTextColor);

            ((SeekBar)findViewById(R.id.seekStrokeWidth)).setProgress((int) item.fShapeWidth);
            ((SeekBar)findViewById(R.id.seekStrokeTransparent)).setProgress((int)(item.fShapeStokeAlpha*100));
            ((SeekBar)findViewById(R.id.seekSizeText)).setProgress((int) item.fTextSize);
            ((SeekBar)findViewById(R.id.seekSolidfill)).setProgress((int)(item.fShapeAlpha*100));
            ((SeekBar)findViewById(R.id.seekEffectValue)).setProgress((int)(item.fShapeAlpha*100));

            ((CheckBox)findViewById(R.id.chkArrowFirst)).setChecked(item.bUseArrowStart);
            ((CheckBox)findViewById(R.id.chkArrowEnd)).setChecked(item.bUseArrowEnd);
            return;
        }
    }

    /**
     * Applies the stored preferences to a new item before the base class registers it. The
     * fallbacks are white text, a black text background, a white shape colour, width 5, stroke
     * alpha 1.0 and size 80.
     */
    public void onItemAdded(BKObjectItem item) {

        // Every item gets the text colour, even when it is not a text item.
        item.nTextColor = MainActivity.getPref("draw_textcolor", Color.WHITE);
        // Text items take no stroke: width and stroke alpha are zeroed, and their colour comes
        // from the text-background preference.
        if(item.nShapeType == BKObjectItem.BKOBJ_SHAPE_DRAWTEXT) {
            item.nShapeColor = MainActivity.getPref("draw_textbkcolor", Color.BLACK);
            item.fShapeWidth = 0;
            item.fShapeStokeAlpha = 0;
        } else {
            //펜
            item.nShapeColor = MainActivity.getPref("draw_color", Color.WHITE);
            // Stored stroke alpha is a percentage, so the fallback 100 becomes 1.0.
            item.fShapeWidth = MainActivity.getPref("draw_width", 5);
            item.fShapeStokeAlpha = MainActivity.getPref("draw_stroke_alpha", 100)/100.0f;
        }
        // Text size is applied to every item type, as the text colour is.
        item.fTextSize = MainActivity.getPref("draw_textsize", 80);
        // Plain drawings default to 40% fill (0.4), and mask effects to 50% strength (0.5).
        if(item.nMaskType==0)
            item.fShapeAlpha = MainActivity.getPref("draw_alpha", 40)/100.0f;
        else
            item.fShapeAlpha = MainActivity.getPref("draw_effectvalue", 50)/100.0f;
        // Called last, so the base class sees the item with its defaults already in place.
        super.onItemAdded(item);
    }


    /**
     * Notifies the shared handler after a property edit. Nothing is sent when no handler was
     * given.
     */
    public void onItemPropertyChanged(BKObjectItem item) {
        if(mHandler!=null) {
            // A null item means a general change, so the plain drawing and both mosaic and blur
            // masks are refreshed.
            if(item==null){
                mHandler.sendEmptyMessage(UPDATE_ITEM_DRAWING);
                mHandler.sendEmptyMessage(CHANGE_MASK_MOSAIC);	//레이어그리기만 있는경우 좌표계가 변할 수 있으므로 이 메세지를 핸들러에게 보낸다.
                mHandler.sendEmptyMessage(CHANGE_MASK_BLUR);
                return;
            }
            // Plain drawings request a redraw. Mask items send CHANGE_MASK_EFFECT offset by their
            // mask type, so each type gets its own message code.
            if(item.nMaskType==0)mHandler.sendEmptyMessage(UPDATE_ITEM_DRAWING);
            else mHandler.sendEmptyMessage(CHANGE_MASK_EFFECT + item.nMaskType);
        }
    }

    /**
     * Returns the mask cached by the last saveToBitmap call for this type, or null. The argument
     * is the mask type, which is used directly as the array index.
     */
    public Bitmap getMaskBitmap(int item)
    {
        return returnedBitmap[item];
    }

    /**
     * Renders every item of mask type `item` into an ALPHA_8 mask, then rescales the visible
     * region to the captured video size. Returns null when no item of that mask type exists, when
     * the view has no size, when there is no object list, or when the visible region can't be
     * cropped and rescaled (the video is out of the view).
     */
    public Bitmap saveToBitmap(int item) {
        boolean bIsActive = false;

        if(item<1 && item>MAX_EFFECT_LAYER) return null;

        // Returns null right away when there is no cache array.
        if(returnedBitmap==null) return null;

        // Returns null when the current object list is missing.
        ArrayList<BKObjectItem> items = getCurOBJLIST();
        if(items==null)
            return null;


        // Stops at the first item of the requested mask type. One match is enough to render the
        // mask, and with none the method returns null without touching the cache.
        for(int nDrawIndex=0; nDrawIndex<items.size(); nDrawIndex++) {
            BKObjectItem obj = items.get(nDrawIndex);
            if(obj==null)
                continue;
            if(obj.nMaskType==item) {
                bIsActive = true;
                break;
            }
        }
        if(bIsActive==false) return null;

        // The cache is reused only at the current working size. After a successful call the slot
        // holds a captured-size bitmap, so the next call recycles and reallocates it unless the
        // sizes happen to match.
        if(returnedBitmap[item] !=null)
        {
            // Width is rounded down to a multiple of 4. For example, a 1082-pixel-wide view gives
            // a 1080-wide mask, while the height is used unchanged.
            int nWidth = getWidth()/4*4, nHeight = getHeight();
            if(returnedBitmap[item].getWidth()!=nWidth || returnedBitmap[item].getHeight()!=nHeight)
            {
                returnedBitmap[item].recycle();
                returnedBitmap[item] = null;
            }
        }

        // A view with no size yet gets no bitmap, and the check below then returns null.
        if (returnedBitmap[item] == null) {
            int nWidth =getWidth()/4*4, nHeight = getHeight();
            if(nWidth>0 && nHeight >0)
                returnedBitmap[item] = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ALPHA_8);
        }
        if (returnedBitmap[item] == null) return null;

        // The canvas draws into the cached working bitmap. It is cleared first, so shapes from an
        // earlier render do not remain.
        Canvas mCanvas = new Canvas(returnedBitmap[item]);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	//캔버스 clear

        mCanvas.save();

        Matrix matrix = new Matrix();

        // The first array is the mask area (0, 0, width, height). measure_draw fills the second
        // array, which the code below reads as the video's x, y, width and height within that
        // area.
        float fDrawAreaSC[] = new float[4];
        float fBitmapAreaSC[] = new float[4];
        fDrawAreaSC[0]=fDrawAreaSC[1]=0;
        fDrawAreaSC[2] = returnedBitmap[item].getWidth();
        fDrawAreaSC[3] = returnedBitmap[item].getHeight();
        BKVideoActivity.pMain.mVSurface.measure_draw(fDrawAreaSC, fBitmapAreaSC);
        


        if (items != null) {

            // Only items of the requested mask type are drawn. The selected item is flagged by
            // comparing its list index with nSelectedObjectID.
            for (int i = 0; i < items.size(); i++) {

                BKObjectItem bko = items.get(i);
                if(bko==null || bko.nMaskType!=item)
                    continue;
                bko.draw(mCanvas, false, nSelectedObjectID == i);

            }


            // The crop below uses this rectangle. Its right and bottom edges are clamped to the
            // mask size.
            Rect bitmapSizeSave = new Rect(0,0,0,0);

            // Clamps the video area (x, y, width, height) to the rendered mask, so the crop never
            // reads outside it.
            bitmapSizeSave.left = Math.max((int)fBitmapAreaSC[0], 0);
            bitmapSizeSave.top = Math.max((int)fBitmapAreaSC[1], 0);
            // Example: with the video at x=-100, y=50, width 1200, height 600 in a 1080x700 mask,
            // the crop is (0,50)-(1080,650), which is 1080x600 pixels.
            bitmapSizeSave.right = Math.min((int)(fBitmapAreaSC[0] + fBitmapAreaSC[2]), returnedBitmap[item].getWidth());
            bitmapSizeSave.bottom = Math.min((int)(fBitmapAreaSC[1] + fBitmapAreaSC[3]), returnedBitmap[item].getHeight());

            try {
                Log.d(TAG, String.format("saveToBitmap crop 2  (%d,%d - %d,%d)",bitmapSizeSave.left,bitmapSizeSave.top,bitmapSizeSave.right,bitmapSizeSave.bottom));
                // If the crop has zero or negative width or height, for example when the video
                // lies fully off the mask, createBitmap throws and the catch returns null.
                Bitmap bitmapCroped = Bitmap.createBitmap(returnedBitmap[item], bitmapSizeSave.left, bitmapSizeSave.top, bitmapSizeSave.width(), bitmapSizeSave.height(), null, false);
                // The output mask is allocated at the captured video size, so the mask lines up
                // with video frames rather than with the screen.
                Bitmap bitmapNew = Bitmap.createBitmap(BKVideoActivity.pMain.mVSurface.getCapturedWidth(), BKVideoActivity.pMain.mVSurface.getCapturedHeight(), Bitmap.Config.ALPHA_8);
                Canvas canvasCropedToFullsize = new Canvas(bitmapNew);
                canvasCropedToFullsize.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	//캔버스 clear

                float ssX, ssY, ffW, ffH;

                // Where the video starts left of or above the mask, the crop is shifted into the
                // output by the hidden part, scaled to output pixels. Continuing the example with
                // a 1920x960 capture: ssX = 100*1920/1200 = 160, and ssY = 0 because y is
                // positive.
                ssX = Math.max(0, -fBitmapAreaSC[0]*bitmapNew.getWidth()/fBitmapAreaSC[2]);
                ssY = Math.max(0, -fBitmapAreaSC[1]*bitmapNew.getHeight()/fBitmapAreaSC[3]);
                // Scales the crop by output size over video size: ffW = 1080*1920/1200 = 1728 and
                // ffH = 600*960/600 = 960, giving a destination of (160,0)-(1888,960).
                ffW = bitmapCroped.getWidth()*bitmapNew.getWidth()/fBitmapAreaSC[2];
                ffH = bitmapCroped.getHeight()*bitmapNew.getHeight()/fBitmapAreaSC[3];
                Log.d(TAG, String.format("saveToBitmap crop 3   new (%d,%d - %d,%d)",(int)ssX,(int)ssY,(int)ffW,(int)ffH));
                Log.d(TAG, String.format("saveToBitmap crop 3  (%d,%d - %d,%d)",(int)fBitmapAreaSC[0],(int)fBitmapAreaSC[1],(int)fBitmapAreaSC[2],(int)fBitmapAreaSC[3]));

                Log.d(TAG, String.format("saveToBitmap crop 4  (%d,%d - %d,%d)",(int)ssX,(int)fBitmapAreaSC[1],(int)ffW,(int)fBitmapAreaSC[3]));
                canvasCropedToFullsize.drawBitmap(bitmapCroped, new Rect(0, 0, bitmapCroped.getWidth(), bitmapCroped.getHeight()), new RectF(ssX, ssY, ffW+ssX, ffH+ssY), null);
                // The cache now holds the captured-size mask. This is what getMaskBitmap returns
                // and what the size check on the next call compares against.
                returnedBitmap[item] = bitmapNew;
            }
            catch(IllegalArgumentException e)
            {
                // The slot keeps the working bitmap, but the caller gets null.
                Log.e(TAG, "ERROR bitmap create");
                return null;
            }

        }
        mCanvas.restore();

        // On success this is the captured-size mask for the requested type.
        return returnedBitmap[item];
    }

    /**
     * Handles the tool buttons. Shapes are added at mask type 0 through addNewObject, and the
     * mosaic button passes 1 instead.
     */
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.btnDeleteItem:
                // Deletes whatever index getSelectedObjectIndex reports.
                removeObject(getSelectedObjectIndex());
                break;
            case R.id.btnDrawFree:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_FREEDRAW);
                break;
            case R.id.btnDrawLine:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_LINE);
                break;
            case R.id.btnDrawRectangle:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_RECT);
                break;
            case R.id.btnDrawCircle:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_CIRCLE);
                break;
            case R.id.btnDrawFreeArrow:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_FREEDRAW_ARROW);
                break;
            case R.id.btnDrawLineArrow:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_LINE_ARROW);
                break;
            case R.id.btnDrawTriangle:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_TRIANGLE);
                break;
            case R.id.btnDrawTriangleAngler:
            case R.id.btnDrawAngler:

                // Both protractor tools need the protractor purchase. Without it, a purchase popup
                // shows, with a preview image matching the tapped tool, and nothing is added.
                if(!MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR)) {
                    int nPreviewID = R.drawable.preview_item_protector;
                    if(v.getId() == R.id.btnDrawTriangleAngler) nPreviewID = R.drawable.preview_item_protector2;
                    BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWPROTRACTOR, BKVideoActivity.pMain.getString(R.string.notice_buy_protector), nPreviewID);
                    break;
                }
                if(v.getId() == R.id.btnDrawTriangleAngler)
                    addNewObject(0, BKObjectItem.BKOBJ_SHAPE_TRIANGLE_ANGLER);
                else
                    addNewObject(0, BKObjectItem.BKOBJ_SHAPE_ANGLER);
                break;
            case R.id.btnDrawBezier:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE4);
                break;
            case R.id.btnDrawBezier2:
                addNewObject(0, BKObjectItem.BKOBJ_SHAPE_BEZIER_LINE3);
                break;
            // Mosaic is a rectangle created with 1 as the first argument instead of the 0 used for
            // the plain shapes above.
            case R.id.btnDrawMosaic:
                addNewObject(1, BKObjectItem.BKOBJ_SHAPE_RECT);
                break;
            // Undo and redo only step the history position by one. Handling of the ends is left to
            // setHistoryPos.
            case R.id.btnDrawUndo:
                setHistoryPos(getCurHistory() - 1);
                break;
            case R.id.btnDrawRedo:
                setHistoryPos(getCurHistory() + 1);
                break;
            case R.id.btnDrawEraseAll:
            {
                // Clears everything only after the user confirms. Dismissing the popup leaves the
                // items as they are.
                BKTools.AlertConfirmPopup(mContextParent, mContextParent.getString(R.string.notice_delete_all), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clear();
                    }
                });
            }
            break;
            case R.id.btnDrawText:
            case R.id.btnModifyItemText:
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(BKVideoActivity.pMain);
                alert.setTitle(BKVideoActivity.pMain.getString(R.string.title_addtext));

                final EditText input = new EditText(BKVideoActivity.pMain);
                alert.setView(input);

                // Edit mode pre-fills the selected item's text and selects it all, so typing
                // replaces it.
                if(R.id.btnModifyItemText==v.getId()) {
                    BKObjectItem item = getSelectedObject();
                    input.setText(item.strText);
                    input.selectAll();
                } else {
                    // For a new text, the selection is cleared first, so the OK handler finds no
                    // selected item and creates a new text item instead of editing the previously
                    // selected one.
                    nSelectedObjectID = -1;
                }
                alert.setPositiveButton(BKVideoActivity.pMain.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String strText = input.getEditableText().toString();
                        // The selection is read again when OK is pressed, not when the dialog
                        // opens.
                        BKObjectItem item = getSelectedObject();
                        if (item == null)
                        {
                            item = addNewObject(0, BKObjectItem.BKOBJ_SHAPE_DRAWTEXT);
                        }
                        // The item is changed and notified only when the text actually differs, so
                        // confirming unchanged text triggers no handler message.
                        if(item!=null  && !item.strText.equals(strText))
                        {
                            item.strText = strText;
                            BKDrawView.this.onItemPropertyChanged(item);
                            BKDrawView.this.invalidate();
                        }
                    }
                });
                alert.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
            break;
            case R.id.btnTextType01:
            case R.id.btnTextType02:
            {
                BKObjectItem item = getSelectedObject();
                // The type is the tapped id minus btnTextType01's id, so btnTextType01 gives 0,
                // and the purchase check treats a result of 1 as the second type.
                int type = v.getId()-R.id.btnTextType01;
                // Only type 1 is gated. Without the text purchase, a popup shows and the item
                // keeps its type.
                if(type==1 && !BKVideoActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWTEXT))
                {
                    BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
                    break;
                }
                if(item!=null) item.nTextType = type;
                updateTextStyle(item);
                invalidate();
            }
            break;
            case R.id.btnTextAlign01:
            case R.id.btnTextAlign02:
            {
                BKObjectItem item = getSelectedObject();
                if(item!=null) item.nTextAlign = v.getId()-R.id.btnTextAlign01;
                updateTextStyle(item);
                invalidate();
            }
                break;
            case R.id.btnTextShadow01:
            case R.id.btnTextShadow02:
            {
                BKObjectItem item = getSelectedObject();
                // The second shadow option is gated only while the banner is showing and the text
                // purchase is not registered.
                if(v.getId()-R.id.btnTextShadow01==1 && MainActivity.g_main.isBannerShow() && !BKVideoActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT))
                {
                    BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
                    break;
                }
                // As with the type and align buttons, the value is the id offset from the first
                // button of the pair.
                if(item!=null) item.nTextShadow = v.getId()-R.id.btnTextShadow01;
                updateTextStyle(item);
                invalidate();
            }
                break;
        }
    }

    /**
     * Shows, for each text option, the button for the state not currently active, so tapping it
     * switches. For example, type 0 hides btnTextType01 and shows btnTextType02. Values other than
     * 0 or 1 leave the buttons as they are.
     */
    void updateTextStyle(BKObjectItem item)
    {
        // Type 1 has a background fill, so its fill row is shown. Type 0 hides it, which overrides
        // what onItemSelectChanged set.
        switch (item.nTextType){
            case 0:
                findViewById(R.id.tab_property_item_solidfill).setVisibility(GONE);
                findViewById(R.id.btnTextType01).setVisibility(GONE);
                findViewById(R.id.btnTextType02).setVisibility(VISIBLE);
                break;
            case 1:
                findViewById(R.id.tab_property_item_solidfill).setVisibility(VISIBLE);
                findViewById(R.id.btnTextType01).setVisibility(VISIBLE);
                findViewById(R.id.btnTextType02).setVisibility(GONE);
                break;
        }

        // The background palette is shown only while a stroke or fill row is visible, so this must
        // run after the switch above has set the fill row.
        if(findViewById(R.id.tab_property_item_stroke).getVisibility()==VISIBLE || findViewById(R.id.tab_property_item_solidfill).getVisibility()==VISIBLE)
            findViewById(R.id.paletteBkgColor).setVisibility(VISIBLE);
        else
            findViewById(R.id.paletteBkgColor).setVisibility(GONE);
        // Same toggle scheme for alignment: align 0 shows the button that sets 1, and align 1
        // shows the button that sets 0.
        switch (item.nTextAlign){
            case 0:
                findViewById(R.id.btnTextAlign01).setVisibility(GONE);
                findViewById(R.id.btnTextAlign02).setVisibility(VISIBLE);
                break;
            case 1:
                findViewById(R.id.btnTextAlign01).setVisibility(VISIBLE);
                findViewById(R.id.btnTextAlign02).setVisibility(GONE);
                break;
        }

        // Same toggle scheme for the shadow setting.
        switch (item.nTextShadow){
            case 0:
                findViewById(R.id.btnTextShadow01).setVisibility(GONE);
                findViewById(R.id.btnTextShadow02).setVisibility(VISIBLE);
                break;
            case 1:
                findViewById(R.id.btnTextShadow01).setVisibility(VISIBLE);
                findViewById(R.id.btnTextShadow02).setVisibility(GONE);
                break;
        }
    }
}
