/*
 * Draws a solid upward-pointing triangle that fills the view, with its base along the bottom edge
 * and its apex at the top center, in the edu_arrow_bg color.
 */
package com.alibaba.aliedu.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.aliedu.R;

public class ArrowUpView extends View {
	private Context context = null;
	
	public ArrowUpView(Context context) {
		super(context);
		this.context = context;
	}

	public ArrowUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt from the current size on every draw, so the triangle follows
		// resizing; for a 20x10 view the corners are (0,10), (20,10) and (10,0).
		Path path = new Path();
		path.moveTo(0, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth() / 2, 0);

		// 连接到起始点
		path.lineTo(0, getHeight());

		// 显示三角形
		ShapeDrawable trianglePath = new ShapeDrawable(new PathShape(path,
				getWidth(), getHeight()));
		trianglePath.getPaint().setColor(context.getResources().getColor(R.color.edu_arrow_bg));
		trianglePath.setBounds(0, 0, getWidth(), getHeight());
		
		trianglePath.draw(canvas);

		super.onDraw(canvas);
	}

}
