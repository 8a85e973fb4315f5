package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKRadioButton2;

public class BKVideoBaseActivity extends BKBillingActivity {
	public Handler mHandler;

	public interface OnRunPopupListener {
		void onPrepare(final View dialogLayout, final AlertDialog alertDialog);
		boolean onComplete(final View dialogLayout, final AlertDialog alertDialog);
	}

	/**
	 * Makes the view rid show the description and preview image for the given choice when it is
	 * clicked. Choices 0 and 10 use description 1, choices 1 and 11 use description 2, and choice
	 * 2 uses description 3. Any other choice hides all three descriptions and leaves the image
	 * unchanged.
	 */
	private void switchDesc(View dialogview, int rid, int choice) {
		dialogview.findViewById(rid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialogview.findViewById(R.id.txtPriceDesc1) != null)
					dialogview.findViewById(R.id.txtPriceDesc1).setVisibility(choice == 0 || choice == 10 ? View.VISIBLE : View.GONE);
				if (dialogview.findViewById(R.id.txtPriceDesc2) != null)
					dialogview.findViewById(R.id.txtPriceDesc2).setVisibility(choice == 1 || choice == 11 ? View.VISIBLE : View.GONE);
				if (dialogview.findViewById(R.id.txtPriceDesc3) != null)
					dialogview.findViewById(R.id.txtPriceDesc3).setVisibility(choice == 2 ? View.VISIBLE : View.GONE);
				ImageView imgPreviewProduct = dialogview.findViewById(R.id.imgPreviewProduct);
				if (imgPreviewProduct != null) {
					switch (choice) {
						case 0: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g01)); break;
						case 1: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g02)); break;
						case 2: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview_g03)); break;
						case 10: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview01)); break;
						case 11: imgPreviewProduct.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.img_preview02)); break;
					}
				}
			}
		});
	}
	/**
	 * Inflates nLayout into a dialog and wires Close and Cancel to dismiss it. OK dismisses it
	 * only when onComplete returns true, or when there is no listener. onPrepare runs after the
	 * buttons are wired and before the price views are filled in. The layout must contain
	 * btnClose, btnCancel and btnOK.
	 */
	public void runPopup_templete(int nLayout, final OnRunPopupListener mOKListener) {
		Log.d(TAG, "runPopup_templete  nLayout :" + nLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoBaseActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = inflater.inflate(nLayout, null);
		builder.setView(dialogview);
		final AlertDialog alertDialog = builder.create();

		// Only these two layouts refresh the cash balance first, so that txtMyCash below can show
		// a current value when the check finishes in time.
		if (nLayout == R.layout.popup_buyghost2 || nLayout == R.layout.popup_buyghost_select3) {
			CheckCashTask checkCashTask = new CheckCashTask(BKVideoBaseActivity.this, null);
			checkCashTask.start();
			// wait up to 5 seconds for the cash check to finish
			try {
				// Poll the check thread every 100 ms for at most 50 rounds, so the caller blocks
				// for up to about 5 seconds. The dialog is still built and shown if the thread is
				// still running when the wait ends.
				for (int waiter = 0; waiter < 50; ++waiter) {
					if (checkCashTask.isAlive()) {
						Thread.sleep(100);
					}
					else {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		dialogview.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		dialogview.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean ret = true;
				if (mOKListener != null)
					ret = mOKListener.onComplete(dialogview, alertDialog);
				if (ret)
					alertDialog.dismiss();
			}
		});
		if (mOKListener != null)
			mOKListener.onPrepare(dialogview, alertDialog);
		// If product info has not been loaded, the dialog is shown without any cash or price
		// entries.
		if (MainActivity.mProductInfo != null) {
			TextView txtMyCash = (TextView) dialogview.findViewById(R.id.txtMyCash);
			if (txtMyCash != null) {
				txtMyCash.setText(String.format(getString(R.string.desc_mycash), MainActivity.mProductInfo.cash));
			}
			switch (nLayout) {
				case R.layout.popup_buyghost_select:
				case R.layout.popup_buyghost_select2: {
					BKRadioButton2 bkRadioButton2 = (BKRadioButton2) dialogview.findViewById(R.id.chkPrice11);
					if (bkRadioButton2 != null) {
						String name;
						// Starts the minimum at 99999 and the maximum at 0. If no format-0 product
						// exists, the label reads "99999~0".
						int min_cash = 99999, max_cash = 0;
						int ncash;
						for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
							if (bkProductItem.req_format == 0) {
								ncash = bkProductItem.cash;
								min_cash = Math.min(ncash, min_cash);
								max_cash = Math.max(ncash, max_cash);
							}
						}
						name = String.format("%d~%d ", min_cash, max_cash) + getString(R.string.cash);
						bkRadioButton2.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
						bkRadioButton2.setString("", getString(R.string.title_makeghost_pname_format0), name);
						bkRadioButton2.setVisibility(View.VISIBLE);
					}
					bkRadioButton2 = (BKRadioButton2) dialogview.findViewById(R.id.chkPrice12);
					if (bkRadioButton2 != null) {
						// Only the first format-1 product is used for the second button. If none
						// exists, the button keeps its layout visibility.
						BKProductInfo.BKProductItem bkProductItem4Format1 = null;
						for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
							if (bkProductItem.req_format == 1) {
								bkProductItem4Format1 = bkProductItem;
								break;
							}
						}
						if (bkProductItem4Format1 != null) {
							String name0 = "";
							// Only req_type 10 to 12 gets a name. Any other type leaves the name
							// empty.
							switch (bkProductItem4Format1.req_type) {
								case 10:
								case 11:
								case 12:
									name0 = getString(R.string.title_makeghost_pname_format1_type2);
									break;
							}
							bkRadioButton2.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
							bkRadioButton2.setString("", name0, findCashString(bkProductItem4Format1.req_type, bkProductItem4Format1.req_format, bkProductItem4Format1.req_quality));
							bkRadioButton2.setVisibility(View.VISIBLE);
						}

					}
					switchDesc(dialogview, R.id.chkPrice11, 10);
					switchDesc(dialogview, R.id.chkPrice12, 11);
				}
				break;

				default: {
					RadioGroup radioGroup = (RadioGroup) dialogview.findViewById(R.id.chkPrice1);
					if (radioGroup != null) {
						// Locks the shared product info while ids are rewritten and buttons are
						// built, so the id numbering and the button list come from the same pass
						// over product2.
						synchronized (MainActivity.mProductInfo) {
							boolean first = true;
							int regid = 100;
							// Product ids are renumbered from 100 in list order on every call. The
							// radio button id and the switchDesc choice (id - 100) both depend on
							// this numbering, so the first product maps to choice 0, the second to
							// 1, and so on.
							for (BKProductInfo.BKProductItem bkProductItem: MainActivity.mProductInfo.product2) {
								bkProductItem.id = regid++;
							}
							for (BKProductInfo.BKProductItem bkProductItem : MainActivity.mProductInfo.product2) {
								// Format-1 products are skipped but still receive an id, so later
								// buttons keep id - 100 equal to their list position. For example,
								// if the second product is format 1, the third button gets id 102
								// and choice 2.
								if (bkProductItem.req_format == 1)
									continue;
								BKRadioButton2 newButton = new BKRadioButton2(getBaseContext());
								newButton.setTextAppearance(R.style.txt_subscibe_radio_ghost);
								int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
										getResources().getDisplayMetrics());
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
								layoutParams.weight = 1;
								layoutParams.bottomMargin = layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
										getResources().getDisplayMetrics());
								newButton.setBackground(getDrawable(R.drawable.radio_subscribe3));
								newButton.setButtonDrawable(getDrawable(R.color.colorTransparent));
								// Only the first added button starts checked, so the group opens
								// with one choice selected.
								if (first) {
									first = false;
									newButton.setChecked(true);
								}
								String str = bkProductItem.cash.toString() + " " + getString(R.string.cash);
								// A product with coupons shows the coupon count in txtCash and
								// blanks both the price text and the cash line. This runs for each
								// such product, so the last one with coupons wins.
								if (bkProductItem.couponcount != null && bkProductItem.couponcount > 0) {
									str = "";
									txtMyCash = (TextView) dialogview.findViewById(R.id.txtMyCash);
									if (txtMyCash != null)
										txtMyCash.setText("");
									TextView textView = (TextView) dialogview.findViewById(R.id.txtCash);
									if (textView != null) {
										textView.setText(String.format(getString(R.string.desc_mycashcoupon), bkProductItem.couponcount));
									}
								}
								newButton.setTextColor(getColor(R.color.colorActionbarTitle), getColor(R.color.colorFocus));
								newButton.setString("", findItemName(bkProductItem), str);
								newButton.setId(bkProductItem.id);

								Log.d(TAG, "newButton reg_type(id) : " + bkProductItem.id);

								radioGroup.addView(newButton, layoutParams);

								switchDesc(dialogview, bkProductItem.id, bkProductItem.id - 100);
							}
						}
					}
				}

			}
		}

		alertDialog.show();
	}
	/**
	 * Posts message 20 to mHandler with the step as arg1 and the format, type and quality in the
	 * message data. mHandler must be set before this is called.
	 */
	public void sendMakeBIGImageStep(int step, int format, int type, int quality) {
		// message 20: make big image step
		Message msg = Message.obtain(mHandler, 20, step, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("req_format", format);
		bundle.putInt("req_type", type);
		bundle.putInt("req_quality", quality);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

}
