/*
 * Draws its text twice on every draw to give it a black outline: first as a 5-pixel black stroke
 * with round joins, then filled in the view's own colours on top.
 */
package com.google.zxing.client.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class StrokeTextView extends TextView {

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrokeTextView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		//描黑边代码
		int realLineWidth = 5;
		// The colours are saved before they are overwritten with black, so the second pass can
		// restore them.
		ColorStateList colorStateList = getTextColors();
		TextPaint paint = getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeMiter(10);
		setTextColor(Color.BLACK);
		paint.setStrokeWidth(realLineWidth);
		super.onDraw(canvas);
		
		//平常的画字体
		paint.setStyle(Paint.Style.FILL);
		setTextColor(colorStateList);
		super.onDraw(canvas);
	}

}
