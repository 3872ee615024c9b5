/*
 * Draws a solid downward-pointing triangle that fills the view, with its base along the top edge
 * and its tip at the bottom center, in the edu_arrow_bg color.
 */
package com.alibaba.aliedu.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.aliedu.R;

@SuppressLint("DrawAllocation")
public class ArrowDownView extends View {
	
	private Context context = null;
	
	public ArrowDownView(Context context) {
		super(context);
		this.context = context;
	}
	
	public ArrowDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// For a 20x10 view the corners are (0,0), (20,0) and (10,10); the PathShape uses the view
		// size as its standard size, so the path maps one to one onto the bounds.
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() / 2, getHeight());

		// 连接到起始点
		path.lineTo(0, 0);

		// 显示三角形
		ShapeDrawable trianglePath = new ShapeDrawable(new PathShape(path,
				getWidth(), getHeight()));
		trianglePath.getPaint().setColor(context.getResources().getColor(R.color.edu_arrow_bg));
		trianglePath.setBounds(0, 0, getWidth(), getHeight());
		
		trianglePath.draw(canvas);

		super.onDraw(canvas);
	}
}
