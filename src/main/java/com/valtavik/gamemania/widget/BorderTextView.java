/*
 * Draws up to four straight border lines along the edges of a TextView, before the text. XML
 * attributes choose each side's color, the line width, which sides are on through a bit mask, and
 * whether borders show at all. setShowBorder toggles them at runtime and forces a redraw.
 */
package com.valtavik.gamemania.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valtavik.gamemania.R;

public class BorderTextView extends TextView {
    private int leftBorderColor;
    private int topBorderColor;
    private int rightBorderColor;
    private int bottomBorderColor;
    private float borderLineWidth;
    //leftBorder = 1, topBorder = 1 << 1, rightBorder = 1 << 2, bottomBorder = 1 << 3
    private int enableBorder;

    private boolean showBorder = true;

    /**
     * Reads no attributes, so enableBorder stays 0 and no side is drawn even though showBorder is
     * true.
     */
    public BorderTextView(Context context) {
        super(context);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        this.leftBorderColor = ta.getColor(R.styleable.BorderTextView_leftBorder, Color.WHITE);
        this.rightBorderColor = ta.getColor(R.styleable.BorderTextView_rightBorder, Color.WHITE);
        this.topBorderColor = ta.getColor(R.styleable.BorderTextView_topBorder, Color.WHITE);
        this.bottomBorderColor = ta.getColor(R.styleable.BorderTextView_bottomBorder, Color.WHITE);
        // Defaults to 1 pixel when the attribute is absent.
        this.borderLineWidth = ta.getDimension(R.styleable.BorderTextView_lineWidth, 1);
        // The default 0xf turns on all four sides; 0x5 would draw only the left and right sides.
        this.enableBorder = ta.getInt(R.styleable.BorderTextView_enableBorder, 0xf);
        this.showBorder = ta.getBoolean(R.styleable.BorderTextView_showBorder, true);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.showBorder) {
            Paint p = new Paint();
            p.setAntiAlias(true);// 设置画笔的锯齿效果
            p.setStrokeWidth(this.borderLineWidth); // 画笔粗细
            //左
            if ((this.enableBorder & 0x1) == 0x1) {
                p.setColor(this.leftBorderColor);
                canvas.drawLine(0, 0, 0, this.getHeight(), p);
            }
            //上
            if ((this.enableBorder & 0x2) == 0x2) {
                p.setColor(this.topBorderColor);
                canvas.drawLine(0, 0, this.getWidth(), 0, p);
            }
            //右
            if ((this.enableBorder & 0x4) == 0x4) {
                p.setColor(this.rightBorderColor);
                canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), p);
            }
            //下
            if ((this.enableBorder & 0x8) == 0x8) {
                p.setColor(this.bottomBorderColor);
                canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), p);
            }
        }

        // The borders are drawn first, so the text is painted over them.
        super.onDraw(canvas);
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        // invalidate is needed because onDraw reads the flag only when the view redraws.
        invalidate();
    }
}
