/*
 * Draws small square ARGB bitmaps of a filled, anti-aliased circle with centred white text: a
 * one-letter avatar whose fill colour rotates through six colour resources, and a red unread-count
 * badge. Both methods centre the text horizontally and pick a baseline that places the font's
 * top-to-bottom extent in the middle of the square. The only state kept between calls is the
 * static rotation counter.
 */
package com.alibaba.aliedu.contacts.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;

public class AvatarBitmapFactory {
	
	/**
	 * Rotation counter shared by every createLetterAvatar call; it holds 0..5 between calls
	 * because the modulo is applied after the increment.
	 */
	private static int colorIndex = 0;

	public static Bitmap createLetterAvatar(Context context, String letter, int size) {
		int colorId = R.color.edu_group_color_1;
		
		colorIndex++;
		Bitmap avatarBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A null or empty letter falls back to "N"; a longer string is cut to its first char, so
		// "Alice" draws "A".
		if(TextUtils.isEmpty(letter)){
			letter = "N";
		}else{
			letter = letter.substring(0, 1);
		}

		// Calls one to five get edu_group_color_1 to _5, and every sixth call wraps to case 0 and
		// gets edu_group_color_6.
		colorIndex = colorIndex % 6;
		switch (colorIndex) {
		case 0:
			colorId = R.color.edu_group_color_6;
			break;
		case 1:
			colorId = R.color.edu_group_color_1;
			break;
		case 2:
			colorId = R.color.edu_group_color_2;
			break;
		case 3:
			colorId = R.color.edu_group_color_3;
			break;
		case 4:
			colorId = R.color.edu_group_color_4;
			break;
		case 5:
			colorId = R.color.edu_group_color_5;
			break;
		}
		bgPaint.setColor(context.getResources().getColor(colorId));
		Canvas canvas = new Canvas(avatarBitmap);
		canvas.drawCircle(size / 2, size / 2, size / 2, bgPaint);
		// 字母区域（头像区域是全部）
		Rect r = new Rect(0, 0, size, size);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(20.0f * Email.density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		FontMetrics fm = textPaint.getFontMetrics();  
		// With size 100, fm.top -20 and fm.bottom 5: (100 - 5 - 20) / 2 + 20 = 57.5, truncated to
		// a baseline of 57.
		int baseline = (int) (r.top + ((r.bottom - r.top - fm.bottom + fm.top) / 2.0f - fm.top));
		
		canvas.drawText(letter, r.centerX(), baseline, textPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return avatarBitmap;
	}
	
	public static Bitmap createUnreadBadge(Context context, int unread, int size) {
		Bitmap avatarBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		bgPaint.setColor(Color.RED);
		Canvas canvas = new Canvas(avatarBitmap);
		canvas.drawCircle(size / 2, size / 2, size / 2, bgPaint);
		// 字母区域（头像区域是全部）
		Rect r = new Rect(0, 0, size, size);
		
		// Counts above 99 collapse to "99+", and the text length picks the size: 7 uses 12, 42
		// uses 10 and 150 uses 8, each times Email.density.
		String text = unread > 99 ? "99+" : Integer.toString(unread);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (text.length() == 1) {
			textPaint.setTextSize(12.0f * Email.density);
		} else if (text.length() == 2) {
			textPaint.setTextSize(10.0f * Email.density);
		} else {
			textPaint.setTextSize(8.0f * Email.density);
		}
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);

		FontMetrics fm = textPaint.getFontMetrics();
		int baseline = (int) (r.top + ((r.bottom - r.top - fm.bottom + fm.top) / 2.0f - fm.top));

		canvas.drawText(text, r.centerX(), baseline, textPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return avatarBitmap;
	}
}
