/*
 * Shows styled text toasts at the top, center or bottom of the screen. Each public method resolves
 * the text, builds the toast in generateToast with the app context, a short or long duration, and
 * a gravity and y offset chosen from the position constant. It then restyles the toast's view in
 * setToastView and shows it.
 */
package com.ss.baselib.base.util;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.baselib.R;
import com.ss.baselib.base.stat.util.DrawUtils;

public class ToastUtils {

	/**
	 * Position codes read by getToastGravity and getToastShowYPosition; a code matched by neither
	 * gets bottom placement.
	 */
	private final static int TOAST_AT_TOP = 0;
	private final static int TOAST_AT_BOTTOM = 1;
	private final static int TOAST_AT_CENTER = 2;

	/**
	 * Offsets passed to Toast.setGravity, in pixels, measured away from the gravity edge.
	 */
	private final static int TOAST_CENTER_Y_OFFSET = 0;
	private final static int TOAST_BOTTOM_Y_OFFSET = 40;
	private final static int TOAST_TOP_Y_OFFSET = 40;

	private static Toast generateToast(CharSequence text, int pos, boolean isShortTime) {
		int duration;
		if (isShortTime) {
			duration = Toast.LENGTH_SHORT;
		} else {
			duration = Toast.LENGTH_LONG;
		}

		Toast toast = Toast.makeText(AppUtils.getAppContext(), text, duration);
		int gravity = getToastGravity(pos);
		int yOffset = getToastShowYPosition(pos);
		toast.setGravity(gravity, 0, yOffset);

		return toast;
	}

	private static void setToastView(View toastView) {
		// getView() can return null, for example for text toasts on newer Android versions; the
		// system look is then kept.
		if (toastView == null) {
			return;
		}
		// Expects the default toast layout, with its message TextView under android.R.id.message;
		// the text becomes 14sp white on the shape_toast_bg background, with horizontal padding
		// only.
		TextView textView = toastView.findViewById(android.R.id.message);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		textView.setTextColor(Color.WHITE);
		int hor = DrawUtils.dip2px(10f);
		textView.setPadding(hor, 0, hor, 0);
		toastView.setBackgroundResource(R.drawable.shape_toast_bg);
	}

	public static void showBottomLongToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_BOTTOM, false);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showBottomShortToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_BOTTOM, true);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showCenterLongToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_CENTER, false);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showCenterShortToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_CENTER, true);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showTopLongToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_TOP, false);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showTopShortToast(CharSequence text) {
		Toast toast = generateToast(text, TOAST_AT_TOP, true);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showBottomShortToast(int resId) {
		// getText returns a CharSequence; toString keeps only the plain text, dropping any
		// styling.
		String text = AppUtils.getAppContext().getResources().getText(resId).toString();
		Toast toast = generateToast(text, TOAST_AT_BOTTOM, true);
		setToastView(toast.getView());
		toast.show();
	}

	public static void showCenterLongToast(int resId) {
		String text = AppUtils.getAppContext().getResources().getText(resId).toString();
		Toast toast = generateToast(text, TOAST_AT_CENTER, false);
		setToastView(toast.getView());
		toast.show();
	}

	private static int getToastGravity(int pos) {
		int gravity = Gravity.NO_GRAVITY;
		switch (pos) {
			case TOAST_AT_TOP:
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case TOAST_AT_CENTER:
				gravity = Gravity.CENTER;
				break;
			// Covers TOAST_AT_BOTTOM and any other value.
			default:
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
		}
		return gravity;
	}

	private static int getToastShowYPosition(int pos) {
		int yOffset = 0;
		switch (pos) {
			case TOAST_AT_TOP:
				yOffset = TOAST_TOP_Y_OFFSET;
				break;
			case TOAST_AT_CENTER:
				yOffset = TOAST_CENTER_Y_OFFSET;
				break;
			default:
				yOffset = TOAST_BOTTOM_Y_OFFSET;
				break;
		}
		return yOffset;
	}
}
