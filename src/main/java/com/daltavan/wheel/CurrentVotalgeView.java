/*
 * Draws a meter face: a background image (voltage or current, chosen by the isVoltageMeter
 * attribute), a stroked arc, and a reading split into a large whole part and a smaller two-digit
 * fraction. Offsets, font sizes and stroke widths are read once from styled XML attributes when
 * the view is constructed. setDegree clamps the reading, rebuilds both strings and the arc sweep,
 * then invalidates so onDraw repaints. The bitmap's size, not the measured view size, sets the
 * centre and the arc bounds.
 */
package com.daltavan.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CurrentVotalgeView extends View {
	private Context mContext;
	private Paint paint;
	private Bitmap backgroundBitmap;//加载的位图文件
	private int width;//位图的大小
	private int height;
	private float cx;//圆心坐标
	private float cy;
    private float radius = 0; //半径
    private float strokeWidth = 0; //画笔宽度＿
    private float distance = 35;//距离圆边的距离
    
    private String bigFontString = "23";//大字的字符串
    private String smallFontString = ".45";//小字的字符串
    private boolean redBattery = false;
    private boolean redTemp = false;
    
    private float circleDistance = 35;
    private float bigFontX = 40; //大字的偏移 
    private float bigFontY = 60;
    /**
     * Holds 0 or 1; a value of 1 shifts the big text further left so two-digit readings stay
     * centred.
     */
    private int bigFontXStep = 0;
    private float smallFontX = 60;    
    private float smallFontY = 60;
    private float bigCVFontSize = -85;
    private float smallCVFontSize = 150;
    private float bigCVStrokeWidth = 10;
    private float smallCVStrokeWidth = 3;
    private boolean isVoltageMeter = false;
    /**
     * Arc sweep in degrees, set by setDegree to three times the clamped reading.
     */
    private float circleDegree = 90;
	public CurrentVotalgeView(Context context) {
		this(context, null);
	}
	public CurrentVotalgeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}	
	public CurrentVotalgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDrawable(context, attrs, defStyle);
	}
	public void initDrawable(Context context, AttributeSet attrs, int defStyle){
		mContext = context;
		paint = new Paint();//画笔
		// These attribute defaults replace the field initializers, so bigFontX falls back to 200
		// and bigCVFontSize to 100.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,R.styleable.CurrentVotalgeView);
		
        circleDistance = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_circleDistance, 35);
        bigFontX = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_bigFontX, 200);
        bigFontY = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_bigFontY, 60);
        smallFontX = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_smallFontX, 60);    
        smallFontY = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_smallFontY, 60);
        bigCVFontSize = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_bigCVFontSize, 100);
        smallCVFontSize = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_smallCVFontSize, 40);
        bigCVStrokeWidth = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_bigCVStrokeWidth, 10);
        smallCVStrokeWidth = mTypedArray.getDimension(R.styleable.CurrentVotalgeView_smallCVStrokeWidth, 3);
        isVoltageMeter = mTypedArray.getBoolean(R.styleable.CurrentVotalgeView_isVoltageMeter, false);
        if(isVoltageMeter){
        	backgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.voltage_meter);//加载图像    	
        }else{
        	backgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.current_meter);//加载图像    	
        }
		mTypedArray.recycle();
		// The bitmap must be decoded before this line runs; its size drives both the centre point
		// and the arc rectangle.
		width = backgroundBitmap.getWidth();//位图的大小
		height = backgroundBitmap.getHeight();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Integer division on the bitmap size, so a 301-pixel-wide image gives cx = 150.
		cx = width / 2;//圆心坐标
		cy = height / 2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		
		strokeWidth = bigCVStrokeWidth; 
		paint.setColor(0xFF00FFC4);//设置颜色
		paint.setStyle(Paint.Style.STROKE);//设置空心
		paint.setStrokeWidth(strokeWidth);//设置线宽
		paint.setAntiAlias(true); //消除锯齿 
		distance = circleDistance;
		RectF oval = new RectF(); //RectF对象
		oval.left = distance;     //左边  
		oval.top = distance;      //上边  
		oval.right = width - distance;  //右边
		oval.bottom = height - distance;
		// Android measures angles clockwise from three o'clock, so starting at 90 puts the start
		// at six o'clock and sweeps clockwise.
		canvas.drawArc(oval, 90, circleDegree, false, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(bigCVFontSize);
		paint.setStrokeWidth(bigCVStrokeWidth);
		// With bigFontX = 200, one digit starts 100 left of centre (factor 0.5), and two digits
		// start 200 left (factor 1.0).
		canvas.drawText(bigFontString, cx - bigFontX * (bigFontXStep * 0.5f + 0.5f), cy + bigFontY, paint);
		
		paint.setTextSize(smallCVFontSize);
		paint.setStrokeWidth(smallCVStrokeWidth);
		canvas.drawText(smallFontString, cx + smallFontX, cy + smallFontY, paint);
		super.onDraw(canvas);
	}
	public void setDegree(float degree){
    	if(degree < 0){
    		degree = 0;
    	}else if(degree > 80){
    		degree = 80;
    	}
    	int bigValue = (int)degree;
    	if(bigValue >= 10){
    		bigFontXStep = 1;
    	}else{
    		bigFontXStep = 0;
    	}
    	// Keeps two decimals by truncating, not rounding: 23.456 gives bigValue 23 and smallValue
    	// 45, shown as "23" and ".45".
    	int smallValue = (int)(100 * (degree - bigValue));
    	bigFontString = Integer.toString(bigValue);
    	// Pads to two digits: 4.0625 gives smallValue 6, which becomes ".06".
    	if(smallValue < 10){
    		smallFontString = "0" + smallValue;
    	}else{
    		smallFontString = Integer.toString(smallValue);
    	}
    	smallFontString = "." + smallFontString;
    	// The clamp to 0–80 limits the sweep to 0–240 degrees.
    	circleDegree = 3 * degree;
		invalidate();
	}
}
