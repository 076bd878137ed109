/*
 * Draws a circular dashboard gauge from bitmap layers, colored arcs and text. initDrawable decodes
 * the bitmaps and the font and reads offsets and sizes from styled attributes. setDegree turns raw
 * speed, battery, temperature and mileage readings into sweep angles, display strings and
 * red-warning flags, then calls invalidate; onDraw paints everything from those fields. onMeasure
 * takes the center from the background bitmap size, so all geometry is in that bitmap's pixel
 * space rather than the view's measured size. updateTime only stores the date string for the next
 * redraw.
 */
package com.daltavan.wheel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

public class MainMeterView extends View {

    private Bitmap backgroundBitmap;
    private Bitmap speedProgressBitmap;

    private Bitmap tempHighBitmap;
    private Bitmap tempLowBitmap;
    private Bitmap tempProgressBitmap;
    private Bitmap batteryProgressGreenBitmap;
    private Bitmap batteryRedBitmap;
    private Bitmap batteryGreenBitmap;
    
    private Context mContext;
    private Paint paint;
    private int width;// 图片宽度
    private int height;// 图片高度
    /**
     * Center in pixels, from integer halves of the background bitmap size; a 601-pixel wide bitmap
     * gives cx 300.
     */
    private float cx, cy;// 圆心坐标

    private float radius = 0;// 将要绘制圆弧的半径
    private float strokeWidth = 0;// 将要绘制圆弧的宽度
    /**
     * Scratch inset reused by onDraw: each arc's oval is the bitmap bounds shrunk by this amount
     * on every side.
     */
    private float distance = 35;// 将要绘制圆弧和整个画布的距离
    /**
     * Speed is stored positive so its arc sweeps clockwise; setDegree stores battery and
     * temperature negative so their arcs sweep counterclockwise.
     */
    private float speedDegree = 0;// 需要绘制圆弧的角度
    private float batteryDegree = 0;// 需要绘制圆弧的角度
    private float tempDegree = 0;// 需要绘制圆弧的角度
    private String bigSpeedString = "0";// 需要显示速度
    private String smallSpeedString = ".00";// 需要显示速度
    private String mileString = "0";// 需要显示里程
    private String totalMileString = "0";// 需要显示总里程
    private String tempString = "0";// 需要显示温度
    private String batteryString = "0";// 需要显示电量
    private String time = "0:00";

    /**
     * Warning flags set by setDegree; they pick the red or green bitmap and the red or green paint
     * for the arcs and labels.
     */
    private boolean redBattery = false;
    private boolean redTemp = false;

    private float speedCircleDistance = 35;
    private float batteryCircleDistance = 40;

    /**
     * Set to 1 for two-digit speeds so onDraw shifts the big number further left.
     */
    private int bigSpeedXStep = 0;
    /**
     * These initial offsets are replaced in initDrawable by attribute values or its defaults;
     * bigSpeedX becomes 200 when unset.
     */
    private float bigSpeedX = -200;
    private float bigSpeedY = 60;

    private float smallSpeedX = 60;
    private float smallSpeedY = 60;

    private int mileXStep = 0;
    private float mileX = -85;
    private float mileY = 150;

    private float totalMileY = 150;

    private float timeX = 0;
    private float timeY = 0;

    /**
     * Set to 1 for a single-digit value; onDraw then starts that label's text path one degree
     * further counterclockwise.
     */
    private int tempXStep = 0;
    private int batteryXStep = 0;
    private float tempDistance = 25;

    private Typeface face;
    private String curDateString = "";

    private float bigFontSize = 200;
    private float midFontSize = 100;
    private float msmallFontSize = 40;
    private float smallFontSize = 40;
    private float bigStrokeWidth = 10;
    private float midStrokeWidth = 5;
    private float smallStrokeWidth = 3;

    private float rotateDegree = 0;
    private float maxDegree = 0;

    public MainMeterView(Context context) {
        this(context, null);
    }

    public MainMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawable(context, attrs, defStyle);
    }

    /**
     * 加载一系列位图资源
     */

    public void initDrawable(Context context, AttributeSet attrs, int defStyle) {
        // Called once from the three-argument constructor. Every bitmap is decoded before any
        // attribute is read, and width and height come from the background bitmap at the end.
        mContext = context;
        backgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.main_meter);
        batteryGreenBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_green);
        batteryRedBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_red);
        tempHighBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.temp_high);
        tempLowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.temp_low);
        batteryProgressGreenBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_progress_green);
        speedProgressBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.speed_progress);
        tempProgressBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.temp_progress);
        face = Typeface.createFromAsset(mContext.getAssets(), "fonts/ds.ttf");
        paint = new Paint();
        
        // The second argument is used when the attribute is absent.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.MainMeterView);
        speedCircleDistance = mTypedArray.getDimension(R.styleable.MainMeterView_speedCircleDistance, 35);
        batteryCircleDistance = mTypedArray.getDimension(R.styleable.MainMeterView_batteryCircleDistance, 40);
        // Dimensions given in the layout arrive converted to pixels; the defaults are raw pixels.
        bigSpeedX = mTypedArray.getDimension(R.styleable.MainMeterView_bigSpeedX, 200);
        bigSpeedY = mTypedArray.getDimension(R.styleable.MainMeterView_bigSpeedY, 60);
        smallSpeedX = mTypedArray.getDimension(R.styleable.MainMeterView_smallSpeedX, 60);
        smallSpeedY = mTypedArray.getDimension(R.styleable.MainMeterView_smallSpeedY, 60);
        mileX = mTypedArray.getDimension(R.styleable.MainMeterView_mileX, 85);
        mileY = mTypedArray.getDimension(R.styleable.MainMeterView_mileY, 150);
        totalMileY = mTypedArray.getDimension(R.styleable.MainMeterView_totalMileY, 150);
        timeY = mTypedArray.getDimension(R.styleable.MainMeterView_timeY, 200);
        timeX = mTypedArray.getDimension(R.styleable.MainMeterView_timeX, 50);
        tempDistance = mTypedArray.getDimension(R.styleable.MainMeterView_tempDistance, 25);
        bigFontSize = mTypedArray.getDimension(R.styleable.MainMeterView_bigFontSize, 200);
        midFontSize = mTypedArray.getDimension(R.styleable.MainMeterView_midFontSize, 100);
        msmallFontSize = mTypedArray.getDimension(R.styleable.MainMeterView_msmallFontSize, 100);
        smallFontSize = mTypedArray.getDimension(R.styleable.MainMeterView_smallFontSize, 40);
        bigStrokeWidth = mTypedArray.getDimension(R.styleable.MainMeterView_bigStrokeWidth, 10);
        midStrokeWidth = mTypedArray.getDimension(R.styleable.MainMeterView_midStrokeWidth, 5);
        smallStrokeWidth = mTypedArray.getDimension(R.styleable.MainMeterView_smallStrokeWidth, 3);
        mTypedArray.recycle();
        
        width = backgroundBitmap.getWidth();
        height = backgroundBitmap.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The center comes from the bitmap size, not the measure specs; onDraw relies on cx and cy
        // being set here before the first draw.
        cx = width / 2;
        cy = height / 2;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // A fresh Paint each frame so no color, style, typeface or text size carries over from the
        // last draw.
        paint = new Paint();
        // 绘制速度圆弧
        strokeWidth = bigStrokeWidth;
        paint.setColor(0xFFFF00FF);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        distance = speedCircleDistance;
        RectF oval = new RectF();
        oval.left = distance;// 左上角x
        oval.top = distance;// 左上角y
        oval.right = width - distance;// 右下角x
        oval.bottom = height - distance;// 右下角y

        // Canvas angles put 0 at three o'clock with positive running clockwise, so the speed arc
        // starts at 151 degrees and grows clockwise. It is drawn before the background, so the
        // bitmap covers it wherever the bitmap is opaque.
        canvas.drawArc(oval, 151, speedDegree, false, paint);

        // 底盘背景
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        
        // 电池图标
        if (redBattery) {
            canvas.drawBitmap(batteryRedBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(batteryGreenBitmap, 0, 0, null);
        }

        // 水温图标
        if (redTemp) {
            canvas.drawBitmap(tempHighBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(tempLowBitmap, 0, 0, null);
        }

        // 绘制电池圆弧
        strokeWidth = midStrokeWidth;
        if (redBattery) {
            paint.setColor(0xffff0000);// 电量低时颜色
        } else {
            paint.setColor(0xff00ff00);// 电量正常时颜色
        }
        paint.setStrokeWidth(strokeWidth);
        distance = batteryCircleDistance;
        oval.left = distance;// 左上角x
        oval.top = distance;// 左上角y
        oval.right = width - distance;// 右下角x
        oval.bottom = height - distance;// 右下角y
        
        // The battery and temperature arcs share this oval and are drawn over the background; a
        // batteryDegree of -30 runs the arc from 134 back to 104 degrees.
        canvas.drawArc(oval, 134, batteryDegree, false, paint);

        // 绘制水温圆弧
        if (redTemp) {
            paint.setColor(0xffff0000);
        } else {
            paint.setColor(0xff00ff00);
        }
        // Starts at 49 degrees; a sweep of -22 ends it at 27.
        canvas.drawArc(oval, 49, tempDegree, false, paint);

        paint.setColor(0xFF00FFC4);
        paint.setStyle(Style.FILL);
        paint.setTextSize(bigFontSize);
        paint.setStrokeWidth(midStrokeWidth);
        // The x offset is bigSpeedX times 0.5 for one digit and 1.0 for two; with the default 200
        // the text starts 100 or 200 pixels left of center.
        canvas.drawText(bigSpeedString, cx - (float) (bigSpeedX * (0.5 + 0.5 * bigSpeedXStep)), cy + bigSpeedY, paint);
        paint.setTextSize(midFontSize);
        paint.setStrokeWidth(smallStrokeWidth);
        canvas.drawText(smallSpeedString, cx + smallSpeedX, cy + smallSpeedY, paint);
        paint.setColor(0xFFFF0000);
        paint.setTextSize(msmallFontSize);
        // The asset font applies only from here on, so the speed digits use the default typeface
        // and the trip mileage uses this one.
        paint.setTypeface(face);
        canvas.drawText(mileString, cx - mileX, cy + mileY, paint);
        // Replaced again to drop the asset typeface and the stroke width before drawing the arc
        // labels.
        paint = new Paint();
        paint.setTextSize(smallFontSize);
        if (redTemp) {
            paint.setColor(0xffff0000);
        } else {
            paint.setColor(0xff00ff00);
        }

        // Both label paths lie on this oval, inset by tempDistance, not on the arc ovals.
        distance = tempDistance;
        oval.left = distance;// 左上角x
        oval.top = distance;// 左上角y
        oval.right = width - distance;// 右下角x
        oval.bottom = height - distance;// 右下角y

        paint.setTypeface(null);
        
        Path tempPath = new Path();
        // The path starts at -8 degrees (-9 for a single digit) and sweeps 15 degrees
        // counterclockwise; drawTextOnPath lays the string along it in that direction.
        tempPath.addArc(oval, -7 - 1.0f * (tempXStep + 1), -15);

        // 绘制水温圆弧的文字
        canvas.drawTextOnPath(tempString, tempPath, 0, 0, paint);

        paint = new Paint();
        paint.setTextSize(smallFontSize);
        if (redBattery) {
            paint.setColor(0xffff0000);
        } else {
            paint.setColor(0xff00ff00);
        }
        Path batteryPath = new Path();
        // Starts at 73 degrees, or 72 for a single digit, and spans 10 degrees counterclockwise on
        // the same oval as the temperature label.
        batteryPath.addArc(oval, 74 - 1.0f * (batteryXStep + 1), -10);

        // 绘制电池圆弧的文字
        canvas.drawTextOnPath(batteryString, batteryPath, 0, 0, paint);
        paint.setTextSize(smallFontSize);
        paint.setColor(Color.WHITE);
        canvas.drawText(time, cx + timeX, cy - timeY, paint);
        // The date shares the time's baseline but starts twice timeX left of center, while the
        // time starts timeX right of it.
        canvas.drawText(curDateString, cx - timeX * 2, cy - timeY, paint);
        paint.setColor(Color.GREEN);
        paint.setTextSize(msmallFontSize);
        // Shares mileX with the trip mileage but uses its own baseline, totalMileY.
        canvas.drawText(totalMileString, cx - mileX, cy + totalMileY, paint);
        super.onDraw(canvas);
    }

    public void updateTime(String timeString) {
        // No invalidate here, so the new date appears on the next redraw, such as the one
        // setDegree requests.
        curDateString = timeString;
    }

    /**
     * Arc angles are computed from the raw arguments before any clamping, and the speed arc uses
     * maxSpeed, not curSpeed; the clamped values feed the strings and the warning flags.
     */
    public void setDegree(float maxSpeed, float curSpeed, int batteryLevel, float temp, float curmile, float totalmile, String time) {
        // maxSpeed 30 gives (30 / 60) * 180 = 90 degrees; the result is capped at 179 below.
        float maxSpeedDg = (maxSpeed / 60) * 180;// 速度圆弧的最大角度180.0F
        // Level 50 gives 50 * 60 / 100 = 30 degrees, later capped at 59 and negated.
        float batteryDg = ((float) batteryLevel) * 60 / 100; // 电池圆弧最大角度60.0F
        // Temperature 40 gives 0.4 * 55 = 22 degrees, later capped at 54 and negated.
        float tempDg = (temp / 100) * 55; // 水温圆弧最大角度为55.0F
        this.time = time;

        // Clamps to 0..99 so the label has at most two integer digits.
        if (temp > 99) {
            temp = 99;
        } else if (temp < 0) {
            temp = 0;
        }
        
        if (temp > 9) {
            tempXStep = 0;
        } else {
            tempXStep = 1;
        }

        if (curSpeed > 60) {
            curSpeed = 60;
        } else if (curSpeed < 0) {
            curSpeed = 0;
        }

        if (batteryLevel > 100) {
            batteryLevel = 100;
        } else if (batteryLevel < 0) {
            batteryLevel = 0;
        }
        
        if (batteryLevel > 9) {
            batteryXStep = 0;
        } else {
            batteryXStep = 1;
        }

        // Both mileages are clamped to 0..9999999 before formatting.
        if (curmile > 9999999) {
            curmile = 9999999;
        } else if (curmile < 0) {
            curmile = 0;
        }

        if (totalmile > 9999999) {
            totalmile = 9999999;
        } else if (totalmile < 0) {
            totalmile = 0;
        }

        // 电池低电量提示
        redBattery = batteryLevel <= 20;

        // 水温偏高报警提示
        redTemp = temp > 69;

        if (maxSpeedDg < 0) {
            maxSpeedDg = 0;
        } else if (maxSpeedDg >= 179) {
            maxSpeedDg = 179;
        }
        speedDegree = maxSpeedDg;

        if (batteryDg < 0) {
            batteryDg = 0;
        } else if (batteryDg >= 59) {
            batteryDg = 59;
        }
        batteryDegree = -1 * batteryDg;

        if (tempDg < 0) {
            tempDg = 0;
        } else if (tempDg >= 54) {
            tempDg = 54;
        }
        tempDegree = -1 * tempDg;

        // Truncates toward zero; curSpeed is already non-negative, so this is the floor.
        int bigSpeed = (int) curSpeed;

        if (bigSpeed > 9) {
            bigSpeedXStep = 1;
        } else {
            bigSpeedXStep = 0;
        }
        
        // Hundredths are truncated, not rounded: 12.5 gives 12 and 50, shown as "12" and ".50";
        // 7.0 shows ".00".
        int smallSpeed = (int) ((curSpeed - bigSpeed) * 100);
        
        bigSpeedString = Integer.toString(bigSpeed);
        // Pads a single digit so 5 hundredths reads "05".
        if (smallSpeed < 10) {
            smallSpeedString = "0" + smallSpeed;
        } else {
            smallSpeedString = Integer.toString(smallSpeed);
        }
        smallSpeedString = "." + smallSpeedString;

        batteryString = Integer.toString(batteryLevel);

        if ((int) temp > 9) {
            tempXStep = 0;
        }

        // Float.toString keeps one decimal for whole values, so 45 shows as "45.0".
        tempString = Float.toString(temp);

        // BigDecimal(float) takes the float's exact binary value, then rounds half up to two
        // places; 12.5 becomes "12.50".
        mileString = new BigDecimal(curmile).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        mileXStep = (int) curmile / 10;

        // Keeps one decimal place, so 100 becomes "100.0".
        totalMileString = new BigDecimal(totalmile).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        invalidate();
    }
}
