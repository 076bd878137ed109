/*
 * A touch-driven dial that draws a fixed background bitmap and, over it, a node bitmap rotated
 * about the node's centre, then reports the rotation as a speed to a listener. initDrawable loads
 * both bitmaps and the node size, and onMeasure turns that size into the pivot. onTouchEvent maps
 * each accepted drag to rotateDegree, which onDraw and degreeToKm read. setDegree, setMaxDegree
 * and kmToDegree let callers drive the same state directly.
 */
package com.daltavan.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SpeedLimitChoose extends View {

	/**
	 * Called after each accepted drag step, with rotateDegree already converted by degreeToKm.
	 */
	public interface OnSeekChangeListener {


		public void onProgressChange(SpeedLimitChoose sc, int progress);
	}
	private boolean isSure = false;

	private int width;

	private int height;

	private Bitmap nodeBitmap;

	private Bitmap buttonBitmap;

	private int buttonWidth;

	private int buttonHeight;

	private Paint paint;


	private float rotateDegree = 0;

	private float maxDegree = 0;
	
	private float cx;

	private float cy;

	private Bitmap progressMark;
	private Bitmap progressMarkSel;
	private Bitmap progressMarkBack;
	private Bitmap sureBitmap;
	private Bitmap sureBitmapSel;
	private Matrix matrix;

	private float outerRadius;

	private float innerRadius;


	private OnSeekChangeListener mListener;
	

	private Context mContext;
	
	public SpeedLimitChoose(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDrawable();
	}
	public SpeedLimitChoose(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initDrawable();
	}

	public SpeedLimitChoose(Context c) {
		super(c);
		mContext = c;
		initDrawable();
	}
	
	public void initDrawable() {
		progressMark = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.speed_node);
		progressMarkBack = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.alarm_speed);
		width = progressMark.getWidth();
		height = progressMark.getHeight();

		nodeBitmap = progressMark;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The pivot comes from the node bitmap's size, not the measured view size; integer
		// division truncates, so a width of 101 gives 50.
		cx = width / 2;
		cy = height / 2;
		
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(progressMarkBack, 0, 0, null);
		canvas.save();

		// Moving to the pivot, rotating and moving back turns the node about its own centre rather
		// than the canvas origin.
		canvas.translate( cx, cy );
		canvas.rotate( rotateDegree );
		canvas.translate( -cx, -cy );
		
		canvas.drawBitmap(nodeBitmap, 0, 0, null);
		
		canvas.restore();
		
		super.onDraw(canvas);
	}

	

	public boolean onTouchEvent(MotionEvent ev) {
		
		float moveX = ev.getX();
		float moveY = ev.getY();
		
		// angle of the touch point around the centre, 0 pointing up
		double degree = Math.atan2( (moveX - cx), (cy - moveY) ) * 180 / 3.14159f;
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
					invalidate();
				}
				break;
		    case MotionEvent.ACTION_UP: {
		    		invalidate();
		      	}
		       	break;
		       	
		    case MotionEvent.ACTION_MOVE: {
		    		// A move is ignored when the angle lies outside -120..120, above
		    		// maxDegree-120, or more than 25 degrees from the current rotation. With
		    		// rotateDegree 100, a touch at 10 gives 130, which is 30 away, so it is
		    		// dropped. With the default maxDegree of 0, every angle above -120 is
		    		// rejected.
		    		if(degree>(maxDegree-120) || degree < -120 || degree > 120 || (Math.abs(degree+120-rotateDegree)>25)){
							
					}else{
						Log.v("antony", "degree="+degree);
						// Shifts the -120..120 touch range to 0..240, so 0 is the lower-left end.
						rotateDegree = (float)degree + 120;
						invalidate();
						if (mListener != null){
							mListener.onProgressChange(SpeedLimitChoose.this, degreeToKm(rotateDegree));
						}
					}
		          }
		    	break;
		}
		 return true;
	}
	
	/**
	 * Takes the shifted 0..240 value; it is not clamped and does not notify the listener.
	 */
	public void setDegree(float degree){
		rotateDegree = degree;
		invalidate();
	}
	
	public void setMaxDegree(float degree){
		maxDegree = degree;
	}
	
	public int degreeToKm(float degree){
		Log.v("antony", ""+(degree*60.0/270));
		// The inverse of kmToDegree: 120 degrees gives 120*67.8/270 = 30.13, rounded to 30.
		return Math.round(degree*60*1.13f/270f);
	}
	
	public float kmToDegree(int km){
		// km*270 is integer arithmetic before the float divisions; 30 km gives 8100/60 = 135, then
		// 135/1.13 ≈ 119.5 degrees.
		return km*270/60f/1.13f;
	}

	
	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		mListener = listener;
	}
	    
}
