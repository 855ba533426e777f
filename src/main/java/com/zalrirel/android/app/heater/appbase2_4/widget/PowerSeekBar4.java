/*
 * Draws a circular dial whose numbered thumbs sit on a 298-degree arc, and lets the user drag each
 * thumb along the arc to set a value from 0 to 100. Each thumb is an image view placed inside this
 * RelativeLayout through its margins. A thumb's own ACTION_DOWN makes it pressed and selected. The
 * outer onTouchEvent then turns each ACTION_MOVE delta into an arc step for that thumb. Only the
 * selected thumb writes the shared progress field: the track paints it as a filled arc, and the
 * value label shows it as a number (or an icon when nothing is selected). Releasing the touch
 * reports the value to the listener if its whole part changed since the press, and an "ALL" thumb
 * can stand in for the device thumbs while all-thumb mode is on.
 */
package com.zalrirel.android.app.heater.appbase2_4.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalrirel.android.app.heater.appbase2.widget.BaseSeekBar;
import com.zalrirel.android.app.heater.appbase2_4.AppResources.Colors;
import com.zalrirel.android.app.heater.appbase2_4.AppResources.Dimens;
import com.zalrirel.android.app.heater.appbase2_4.AppResources.Drawables;
import com.zalrirel.android.app.heater.appbase2_4.AppResources.Strings;
import com.zalrirel.android.util.Logger2;

public class PowerSeekBar4 extends BaseSeekBar {

    private static final String TAG = "PowerSeekBar";

    private ValueLabel valueLabel;
    private TrackView track;
    /**
     * The thumb whose value drives progress, the track and the value label; null when none is
     * selected.
     */
    private ThumbView selectedThumb;
    /**
     * Set by a thumb's ACTION_DOWN and cleared on UP or CANCEL; while it is set, move events drive
     * it and selectThumb is ignored.
     */
    private ThumbView pressedThumb;
    /**
     * Created lazily with id -100, below the ids addThumb accepts, so it cannot clash with a key
     * in thumbs; it is never stored in thumbs.
     */
    private ThumbView allThumb;
    private Paint trackPaint;
    private SparseArray<ThumbView> thumbs = new SparseArray<>();
    /**
     * Written only by setSelectedImage; each thumb's onDraw compares its own id against it to
     * choose the text colour.
     */
    private int selectedThumbId;

    {
	Logger2.ignoreTag("PowerSeekBar");
    }

    /**
     * A draggable thumb that holds a fractional progress from 0 to 100 and draws its label centred
     * on its image; its position on the dial is set only through RelativeLayout margins.
     */
    private class ThumbView extends AppCompatImageView {

	private boolean selected;
	private int thumbId;
	private String label;
	private Paint textPaint;
	private float textX;
	private float textY;
	private boolean needsTextLayout;
	/**
	 * The -1 starting values guarantee the first updatePosition computes a position instead of
	 * returning early.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private double lastProgress = -1;
	/**
	 * Kept as a double so small drag steps add up between the integer values that are reported.
	 */
	private double progressValue;
	/**
	 * Whole-number value at the moment of the press, compared on release to decide whether to
	 * notify.
	 */
	private int pressedProgress;

	public ThumbView(Context context) {
	    this(context, null);
	}

	public ThumbView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initLayout();
	    setWillNotDraw(false);
	}

	// 设置游标强制位置
	private void setProgressValue(double progress) {
	    Logger2.debug(TAG, "setProgress(" + progress + ")");
	    // Equal values do nothing, so repeated clamping at 0 or 100 triggers no layout or label
	    // work.
	    if (progress != progressValue) {
		progressValue = progress;
		updatePosition();
		// updatePosition only edits the margin fields; requestLayout makes the parent apply them.
		requestLayout();
		if (selectedThumb == this) { // 如果当前游标被选中
		    // Only the selected thumb writes into the one shared progress field, so the track
		    // follows the thumb the label shows.
		    PowerSeekBar4.this.progress = (int) progressValue;
		    track.setProgress(PowerSeekBar4.this.progress); // 同步追踪条
		    valueLabel.showValue(this);
		}
	    }

	}

	// 向左移动游标
	private void moveToLeft(double changePercent) {
	    Logger2.debug(TAG, "moveToLeft(" + changePercent + ")");
	    // 从progressValue往左移动changePercent
	    double newProgress = progressValue - changePercent * 100;
	    // Only the lower bound can be crossed on this path; e.g. progress 1 minus a step of 1.92
	    // clamps to 0.
	    if (newProgress < 0) {
		newProgress = 0;
	    }

	    setProgressValue(newProgress);

	}

	// 向右移动游标
	private void moveToRight(double changePercent) {
	    Logger2.debug(TAG, "moveToRight(" + changePercent + ")");
	    // 从progressValue往右移动changePercent
	    double newProgress = progressValue + changePercent * 100;
	    Logger2.debug(TAG, "newProgress=" + newProgress);
	    // Mirror of moveToLeft: e.g. 99.5 plus 1.92 clamps to 100.
	    if (newProgress > 100) {
		newProgress = 100;
	    }
	    setProgressValue(newProgress);
	}

	// 初始化布局
	private void initLayout() {
	    // 设置位置参数
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // Starts with the top-left corner at the dial centre until updatePosition replaces the
	    // margins.
	    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    params.leftMargin = centerX;
	    params.topMargin = centerY;
	    setLayoutParams(params);
	}

	// 设置游标正常样子
	private void setNormalImage() {
	    Logger2.debug(TAG, "setNormalImage()");
	    setImageResource(Drawables.power_seekbar_thumb_ic);
	    updatePosition();
	}

	// 设置游标选中样子
	private void setSelectedImage() {
	    Logger2.debug(TAG, "setSelectedImage()");
	    // Marks this thumb for white label text in onDraw.
	    selectedThumbId = thumbId;
	    setImageResource(Drawables.power_seekbar_thumb_selected_ic);
	    updatePosition();
	}

	// 更新游标位置
	private void updatePosition() {

	    Logger2.debug(TAG, "updatePositionIfNeed()");
	    // Requires an image already set; setup reaches here through setNormalImage, which sets it
	    // first.
	    int width = getDrawable().getIntrinsicWidth();
	    int height = getDrawable().getIntrinsicHeight();
	    Logger2.debug(TAG, "width=" + width + ", height=" + height);
	    // Swapping between normal and selected images of different sizes still re-centres the
	    // thumb, because the size is part of the check.
	    if (width == lastWidth
		    && height == lastHeight
		    && lastProgress == progressValue) {
		return;
	    }

	    // Forces the next onDraw to refit the label to the current image size.
	    needsTextLayout = true;
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
	    double angle = getAngle();
	    Logger2.debug(TAG, "xm=" + centerX + ", ym=" + centerY + ", r="
		    + radius + ", angle=" + angle);
	    // Polar to screen: y is subtracted because screen y grows downward. Progress 50 gives
	    // angle 90, so x = centerX and y = centerY - radius, the top of the dial.
	    int x = (int) (centerX + radius * Math.cos(Math.toRadians(angle)));
	    int y = (int) (centerY - radius * Math.sin(Math.toRadians(angle)));
	    Logger2.debug(TAG, "x=" + x + ", y=" + y);
	    // Offsetting by half the image puts the image centre on the arc point.
	    layoutParams.leftMargin = x - width / 2;
	    layoutParams.topMargin = y - height / 2;

	    Logger2.debug(TAG, "leftMargin=" + layoutParams.leftMargin
		    + ", topMargin=" + layoutParams.topMargin);
	    lastWidth = width;
	    lastHeight = height;
	    lastProgress = progressValue;
	}

	// 由进度获取数值算出角度
	private double getAngle() {
	    // Maps 0 to 239° and 100 to -59°, a clockwise sweep of 298° that leaves a 62° gap centred
	    // straight down. E.g. 50 gives 239 - 149 = 90.
	    double angle = 239 - 298 * progressValue / 100;

	    return angle;
	}

	private void initTextPaint() {
	    // Created on first draw and reused after that; only the colour changes per draw.
	    if (textPaint == null) {
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
	    }
	}

	private void adjustTextSize() {
	    Logger2.debug(TAG, "adjustTextSizeIfNeed");
	    if (!needsTextLayout) {
		return;
	    }

	    Logger2.debug(TAG, "width=" + lastWidth + ", height=" + lastHeight);
	    // The label may use at most a third of the image's width and height.
	    int textMaxWidth = lastWidth / 3;
	    int textMaxHeight = lastHeight / 3;
	    Logger2.debug(TAG, "textMaxWidth=" + textMaxWidth
		    + ", textMaxHeight=" + textMaxHeight);
	    int textSize = 0;
	    Rect textRect = new Rect();
	    // With an empty label nothing is measured, needsTextLayout stays true so every draw
	    // repeats this check, and textX and textY keep their previous values.
	    if (label.length() == 0) {
		return;
	    }

	    // Grows the text size one step at a time until the label's bounds exceed a third of the
	    // thumb's size in either dimension. The loop ends one step past the first size that
	    // overflowed, so stepping back two keeps the last size that still fit. The loop always runs
	    // at least twice, because the first bounds are empty.
	    while (true) {
		if (textRect.width() > textMaxWidth
			|| textRect.height() > textMaxHeight) {
		    break;
		}

		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(label, 0, label.length(), textRect);
		textSize++;
	    }

	    textSize -= 2;
	    textPaint.setTextSize(textSize);
	    textPaint.getTextBounds(label, 0, label.length(), textRect);
	    Logger2.debug(TAG, "textSize=" + textSize);
	    // The x value is the horizontal centre because the paint aligns text at CENTER.
	    textX = getWidth() / 2;
	    // The baseline is placed half the text height below the centre, which centres the glyphs
	    // vertically; e.g. a 60 px view and 12 px tall text give y = 36.
	    textY = getHeight() / 2 + textRect.height() / 2;
	    needsTextLayout = false;

	}

	// 记住原始数值
	public void rememberProgress() {
	    // Truncates, matching the truncation in notifyProgressChanged.
	    pressedProgress = (int) progressValue;
	}

	// 移动游标
	public void move(float x, float y) {
	    // Takes x and y as the drag delta since the previous event, with y positive upward. The
	    // drag length becomes degrees of arc at the dial radius, then a fraction of the 298°
	    // sweep. E.g. radius 100 px and a 10 px drag give 5.73°, then 0.0192, then a progress step
	    // of about 1.92 once moveToLeft or moveToRight multiply by 100.
	    Logger2.debug(TAG, "move(" + x + ", " + y + ")");

	    // 移动距离
	    double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	    Logger2.debug(TAG, "distance=" + distance);

	    // 移动距离对应的圆心角(度)
	    double circlePart = distance * 360 / (2 * Math.PI * radius);

	    // 占298度刻度弧的比例
	    double changePercent = circlePart / 298;
	    Logger2.debug(TAG, "changePercent=" + changePercent);

	    // 角度
	    double radAngle = Math.atan2(y, x);
	    Logger2.debug(TAG, "atan2=" + radAngle);
	    double angle = Math.toDegrees(radAngle);
	    Logger2.debug(TAG, "angle=" + angle);
	    // atan2 returns -180..180; shifting into 0..360 lets the drag angle be compared with the
	    // thumb angle.
	    if (angle < 0) {
		angle += 360;
		Logger2.debug(TAG, "adjusted angle=" + angle);
	    }

	    double thumbAngle = getAngle();
	    // Above about 80% the thumb angle is negative; it is taken into 0..360 like the drag angle.
	    if (thumbAngle < 0) {
		thumbAngle += 360;
	    }
	    // The int cast truncates, so the drag is ignored when its direction is within one degree
	    // of the line through the centre and the thumb, pointing outward (difference below 1) or
	    // inward (difference from 180 to below 181).
	    Logger2.debug(TAG, "thumbAngle=" + thumbAngle + ", angle=" + angle);

	    // 拖动方向与游标角度(近似)平行时不移动
	    if ((int) Math.abs(thumbAngle - angle) % 180 == 0) {
		Logger2.debug(TAG, "return");
		return;
	    }

	    // The half-plane counterclockwise of the thumb's direction raises the angle and so lowers
	    // progress. E.g. progress 50 puts the thumb at 90°; a drag to the right has angle 0, which
	    // is outside (90, 270), so progress rises.
	    if (thumbAngle <= 180) {
		if (angle > thumbAngle && angle < thumbAngle + 180) {
		    moveToLeft(changePercent);// 向左移动
		} else {
		    moveToRight(changePercent);// 向右移动
		}
	    } else {
		// Above 180° the counterclockwise half would wrap past 360, so the test checks the
		// clockwise half instead and swaps the outcomes.
		if (angle > thumbAngle - 180 && angle < thumbAngle) {
		    moveToRight(changePercent); // 向右移动
		}

		else {
		    moveToLeft(changePercent); // 向左移动
		}
	    }

	}

	// 初始化游标
	public void setup(int id, int progress) {
	    // Uses the id's decimal text as the label.
	    setup(id, id + "", progress);
	}

	public void setup(int id, String text, int progress) {
	    thumbId = id;
	    label = text;
	    // Assigns the field directly, bypassing setProgressValue, so shared progress, track and
	    // label are left alone; setNormalImage then positions the thumb.
	    progressValue = progress;
	    setNormalImage();
	}

	// 设置该游标是否被选中
	public void setThumbSelected(boolean selected) {
	    // Deselecting shows the icon; when setSelectedThumb switches between thumbs, the new
	    // thumb's selection runs afterwards and puts the value back.
	    this.selected = selected;
	    if (this.selected) {
		setSelectedImage();
		valueLabel.showValue(this);
	    } else {
		setNormalImage();
		valueLabel.showIcon();
	    }
	}

	// 通知监听器该游标数值变化了
	public void notifyProgressChanged() {
	    // Compares truncated values, so a drag that ends inside the same whole number reports
	    // nothing; it also reports nothing when no listener is set.
	    int progress = (int) progressValue;
	    if (progress != pressedProgress) {
		// 数值变化了,需要通知
		if (listener != null) {
		    listener.onProgressChanged(thumbId, progress);
		}
	    }
	}

	public double getProgress() {
	    return progressValue;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returning false on ACTION_DOWN hands the gesture to the parent's onTouchEvent, which
	    // receives this DOWN and the moves that follow. pressThumb runs first, so the parent
	    // already finds pressedThumb set when it records the start point.
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		PowerSeekBar4.this.pressThumb(ThumbView.this);
		break;
	    default:
	    }

	    return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    initTextPaint();
	    adjustTextSize();
	    // Only the thumb whose id matches selectedThumbId draws white text; all others draw black.
	    if (PowerSeekBar4.this.selectedThumbId == thumbId) {
		textPaint.setColor(Color.WHITE);
	    } else {
		textPaint.setColor(Color.BLACK);
	    }
	    canvas.drawText(label, textX, textY, textPaint);
	}
    }

    /**
     * Paints the progress of the selected thumb as a chain of filled dots along the same centre
     * and radius the thumbs use, on top of a fixed background image.
     */
    private class TrackView extends AppCompatImageView {

	/**
	 * Radius of each dot: half the normal thumb image's width, less a dimension offset.
	 */
	private int thumbRadius;

	public TrackView(Context context) {
	    this(context, null);
	}

	public TrackView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public TrackView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initPaint();
	    setImageResource(Drawables.power_seekbar_bg);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    setLayoutParams(params);
	}

	private double getEndAngle() {
	    // Same mapping as ThumbView.getAngle, but taken from the shared integer progress.
	    double endAngle = 239 - 298 * progress / 100f;
	    return endAngle;
	}

	private void drawTrack(Canvas canvas) {
	    RectF rectF = new RectF();
	    rectF.left = 0;
	    rectF.top = 0;
	    rectF.right = radius * 2 + thumbRadius * 2;
	    rectF.bottom = radius * 2 + thumbRadius * 2;

	    // At progress 0 the loop still draws dots at 240° and 239.5° (since 240 > 239), so the
	    // colour is made transparent to hide them.
	    if (progress > 0) {
		trackPaint.setColor(progressColor);
	    } else {
		trackPaint.setColor(Color.TRANSPARENT);
	    }

	    double endAngle = getEndAngle();
	    // Steps 0.5° from one degree past the start of the arc down to the end angle; e.g.
	    // progress 50 gives endAngle 90 and dots from 240 to 90.5, 300 in all.
	    for (float angle = 240; angle > endAngle; angle -= 0.5) {
		int x = (int) (centerX + radius
			* Math.cos(Math.toRadians(angle)));
		int y = (int) (centerY - radius
			* Math.sin(Math.toRadians(angle)));
		canvas.drawCircle(x, y, thumbRadius, trackPaint);
	    }

	}

	private void initPaint() {
	    // Writes the outer progressColor and trackPaint fields, which drawTrack needs, so it runs
	    // in the constructor before any draw.
	    progressColor = getResources().getColor(Colors.power_seekbar_progress);
	    int circleOffset = (int) getResources().getDimension(
		    Dimens.power_seekbar_circle_offset);
	    thumbRadius = getResources()
		    .getDrawable(Drawables.power_seekbar_thumb_ic)
		    .getIntrinsicWidth() / 2
		    - circleOffset;

	    trackPaint = new Paint();
	    trackPaint.setAntiAlias(true);
	    trackPaint.setStrokeWidth(thumbRadius);
	}

	/**
	 * Schedules a redraw rather than drawing now, so several updates in a row cost one draw.
	 */
	public void setProgress(int newProgress) {
	    progress = newProgress;
	    postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    drawTrack(canvas);
	}
    }

    /**
     * A fixed image centred in the dial; because it is added after the track, it draws over it.
     */
    private class ShadowView extends AppCompatImageView {

	public ShadowView(Context context) {
	    this(context, null);
	}

	public ShadowView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public ShadowView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setImageResource(Drawables.power_seekbar_shadow_bg);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    setLayoutParams(params);
	}

    }

    /**
     * Two fixed labels for the ends of the scale, with the end label laid out to the right of the
     * start label.
     */
    private class PercentFooter extends RelativeLayout {

	public PercentFooter(Context context) {
	    this(context, null);
	}

	public PercentFooter(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public PercentFooter(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    TextView startText = new TextView(context);
	    TextView endText = new TextView(context);
	    int topMargin = (int) getResources().getDimension(
		    Dimens.power_seekbar_percent_footer_margin_top);

	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    setLayoutParams(params);

	    // start text
	    startText.setText(Strings.zero_percent);
	    startText.setTextColor(getResources().getColor(
		    Colors.power_seekbar_text));
	    startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
		    Dimens.power_seekbar_percent_footer_text_size));
	    // RIGHT_OF rules resolve among this layout's own children, so id 1 only has to be unique
	    // in here.
	    startText.setId(1); // 1 for hundred text to relative to zero text
	    RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    startParams.topMargin = topMargin;
	    startText.setLayoutParams(startParams);

	    // end text
	    endText.setText(Strings.hundred_percent);
	    endText.setTextColor(getResources().getColor(
		    Colors.power_seekbar_text));
	    endText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
		    Dimens.power_seekbar_percent_footer_text_size));
	    LayoutParams endParams = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    endParams.addRule(RelativeLayout.RIGHT_OF, 1);
	    endParams.leftMargin = (int) getResources().getDimension(
		    Dimens.power_seekbar_percent_footer_margin_start);
	    endParams.topMargin = topMargin;
	    endText.setLayoutParams(endParams);

	    addView(startText);
	    addView(endText);
	}

    }

    /**
     * Shows either a placeholder icon or the selected thumb's whole-number value followed by a
     * percent label, swapping its children between the two.
     */
    private class ValueLabel extends RelativeLayout {

	private ImageView icon;
	private TextView valueText;
	private TextView percentText;
	private boolean iconShown;

	public ValueLabel(Context context) {
	    this(context, null);
	}

	public ValueLabel(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public ValueLabel(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    int topMargin = (int) getResources().getDimension(
		    Dimens.power_seekbar_percent_margin_top);
	    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	    labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    setLayoutParams(labelParams);

	    icon = new ImageView(context);
	    icon.setImageResource(Drawables.power_seekbar_initial_percent_ic);

	    valueText = new TextView(context);
	    valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
		    Dimens.power_seekbar_number_font_size));
	    valueText.setTextColor(getResources().getColor(
		    Colors.power_seekbar_text));

	    percentText = new TextView(context);
	    percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
		    Dimens.power_seekbar_percent_font_size));
	    percentText.setText(Strings.percent);
	    percentText.setTextColor(getResources().getColor(
		    Colors.power_seekbar_text));

	    // Same local id scheme as PercentFooter: the rule below points at this sibling.
	    valueText.setId(1); // This id is used by percentText
	    RelativeLayout.LayoutParams percentParams = new RelativeLayout.LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    percentParams.setMargins(0, topMargin, 0, 0);
	    percentParams.addRule(RelativeLayout.RIGHT_OF, 1);
	    percentText.setLayoutParams(percentParams);

	    // iconShown starts false, so this first call really adds the icon.
	    showIcon();
	}

	/**
	 * iconShown is true while the icon is displayed. Each method swaps the children only when the
	 * other mode is active.
	 */
	public void showIcon() {
	    if (!iconShown) {
		removeAllViews();
		addView(icon);
		iconShown = true;
	    }
	}

	public void showValue(ThumbView thumb) {
	    // The number is refreshed on every call, even when the value is already shown, so dragging
	    // updates it live.
	    valueText.setText(getContext().getString(Strings.int_value,
		    (int) thumb.getProgress()));
	    if (iconShown) {
		removeAllViews();
		addView(percentText);
		addView(valueText);
		iconShown = false;
	    }
	}

    }

    /**
     * Dial centre and radius in pixels from dimension resources; thumb placement and track drawing
     * both use them.
     */
    private final int centerX;
    private final int centerY;
    private final int radius;
    /**
     * Whole-number progress of the selected thumb, read by TrackView.getEndAngle.
     */
    private int progress;
    private int progressColor;
    /**
     * Last touch point, so each move step uses the delta since the previous event rather than
     * since the press.
     */
    private float touchX;
    private float touchY;
    /**
     * Time of the last accepted thumb press, used for the 100 ms debounce.
     */
    private long lastPressTime;

    public PowerSeekBar4(Context context) {
	this(context, null);
    }

    public PowerSeekBar4(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public PowerSeekBar4(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);

	Resources r = getResources();
	centerX = r.getDimensionPixelSize(Dimens.power_seekbar_x);
	centerY = r.getDimensionPixelSize(Dimens.power_seekbar_y);
	radius = r.getDimensionPixelSize(Dimens.power_seekbar_r);

	// Add order sets drawing order (track, shadow, footer, label); thumbs added later draw over
	// all of them.
	track = new TrackView(context);
	addView(track);

	addView(new ShadowView(context));

	addView(new PercentFooter(context));

	valueLabel = new ValueLabel(context);
	addView(valueLabel);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
	switch (event.getAction()) {
	case MotionEvent.ACTION_MOVE:
	    if (pressedThumb != null) {
		float currentX = event.getX();
		float currentY = event.getY();
		Logger2.debug(TAG, "x=" + currentX + ", y=" + currentY);
		// The y delta is flipped so upward is positive, matching the y-up angles used in move.
		pressedThumb.move(currentX - touchX, touchY - currentY);
		touchX = currentX;
		touchY = currentY;
	    }
	    break;

	case MotionEvent.ACTION_DOWN:
	    if (pressedThumb != null) {
		touchX = event.getX();
		touchY = event.getY();
		Logger2.debug(TAG, "x=" + touchX + ", y=" + touchY);

	    }
	    break;

	// Both end the press, which reports the pressed thumb's change through setPressedThumb.
	case MotionEvent.ACTION_CANCEL: // in case of parent view take over the
					// event
	case MotionEvent.ACTION_UP:
	    if (pressedThumb != null) {
		setPressedThumb(null);
	    }
	    break;

	default:
	    Logger2.warn(TAG, "not handle");
	}

	// Consuming every event keeps the rest of the gesture coming to this view.
	return true;
    }

    /**
     * Presses within 100 ms of the last accepted one are ignored. The order matters: the previous
     * pressed thumb reports first, the new one is then selected, and only then is its value stored
     * as the baseline.
     */
    private void pressThumb(ThumbView thumb) {
	long now = System.currentTimeMillis();
	if (now - lastPressTime >= 100) {
	    setPressedThumb(thumb);
	    setSelectedThumb(thumb);
	    thumb.rememberProgress();
	    lastPressTime = now;
	}
    }

    /**
     * Removing and re-adding moves each view to the end of the child list so it draws last; the
     * all thumb first joins the layout this way.
     */
    private void bringThumbsToFront(ThumbView[] thumbs) {
	for (ThumbView thumb : thumbs) {
	    removeView(thumb);
	    addView(thumb);
	}
    }

    private void hideDeviceThumbs() {
	for (int i = 0; i < thumbs.size(); i++) {
	    thumbs.valueAt(i).setVisibility(View.GONE);
	}
    }

    /**
     * Created once with label "ALL" at 50 and reused on later calls.
     */
    private void showAllThumb() {
	if (allThumb == null) {
	    allThumb = new ThumbView(getContext());
	    int allThumbId = -100;
	    allThumb.setup(allThumbId, "ALL", 50);
	}

	allThumb.setVisibility(View.VISIBLE);
	setSelectedThumb(allThumb);
    }

    private void hideAllThumb() {
	allThumb.setVisibility(View.GONE);
	setSelectedThumb(null);
    }

    private void showDeviceThumbs() {
	for (int i = 0; i < thumbs.size(); i++) {
	    thumbs.valueAt(i).setVisibility(View.VISIBLE);
	}
    }

    /**
     * The outgoing pressed thumb reports its change before it is replaced, so
     * setPressedThumb(null) ends a drag with a report.
     */
    private void setPressedThumb(ThumbView thumb) {
	if (pressedThumb != null) {
	    pressedThumb.notifyProgressChanged();
	}
	pressedThumb = thumb;
    }

    private void setSelectedThumb(ThumbView thumb) {
	if (thumb == null) {
	    track.setProgress(0);
	}
	// Selecting the thumb that is already selected does nothing, including no listener call.
	if (selectedThumb != thumb) {
	    if (selectedThumb != null) {
		// The old thumb is deselected first, which briefly shows the icon; selecting the new thumb
		// then shows its value.
		selectedThumb.setThumbSelected(false);
	    }

	    selectedThumb = thumb;
	    if (selectedThumb != null) {
		selectedThumb.setThumbSelected(true);
		bringThumbsToFront(new ThumbView[] { selectedThumb });
		track.setProgress((int) selectedThumb.getProgress()); // 同步追踪条
		if (listener != null) {
		    // The id passed is -100 when the all thumb is selected.
		    listener.onThumbSelected(thumb.thumbId);
		}
	    }
	}
    }

    @Override
    public void clearThumbs() {
	// Only the thumbs stored by id are removed; the all thumb is not among them.
	for (int i = 0; i < thumbs.size(); i++) {
	    removeView(thumbs.valueAt(i));
	}
	thumbs.clear();
	setSelectedThumb(null);
	setPressedThumb(null);
    }

    @Override
    public void removeThumb(int id) {
	// An unknown id throws a RuntimeException.
	ThumbView thumb = thumbs.get(id);
	if (thumb == null) {
	    throw new RuntimeException("invalid id " + id);
	}

	thumbs.remove(id);

	if (selectedThumb == thumb) {
	    setSelectedThumb(null);
	}

	// A thumb removed mid-drag still reports its change before it leaves the layout.
	if (pressedThumb == thumb) {
	    setPressedThumb(null);
	}
	removeView(thumb);
    }

    @Override
    public void addThumb(int id, int progress) {
	// Ids start at 1, which keeps -100 free for the all thumb; progress must lie within 0..100 and
	// the id must be new.
	if (id < 1) {
	    throw new RuntimeException("invalid id " + id);
	}
	if (progress > 100 || progress < 0) {
	    throw new RuntimeException("invalid progress " + progress);
	}
	if (thumbs.get(id) != null) {
	    throw new RuntimeException("duplicated id " + id);
	}

	ThumbView thumb = new ThumbView(getContext());
	thumb.setup(id, progress);
	// The shared progress now follows the newly added thumb, but the track is not redrawn until a
	// later setProgress.
	this.progress = progress;

	thumbs.put(id, thumb);
	// The selected thumb is re-added after the new one so it stays on top.
	if (selectedThumb != null) {
	    bringThumbsToFront(new ThumbView[] { thumb, selectedThumb });
	} else {
	    bringThumbsToFront(new ThumbView[] { thumb });
	}
    }

    @Override
    public void selectAll() {
	// Only entering the mode does anything; repeated calls are ignored.
	if (!allThumbMode) {
	    hideDeviceThumbs();
	    showAllThumb();
	    allThumbMode = true;
	}
    }

    @Override
    public void selectThumb(int id) {
	// Ignored while a thumb is pressed, so a programmatic selection cannot take over a drag.
	if (pressedThumb == null) {
	    ThumbView thumb = thumbs.get(id);
	    if (thumb == null) {
		throw new RuntimeException("invalid id " + id);
	    }
	    setSelectedThumb(thumb);
	}
    }

    @Override
    public void setThumbProgress(int id, int progress) {
	ThumbView thumb = thumbs.get(id);
	if (thumb == null) {
	    throw new RuntimeException("invalid id " + id);
	}
	if (progress < 0 || progress > 100) {
	    throw new RuntimeException("invalid progress " + progress);
	}

	// Routed through setProgressValue, so a selected thumb also updates the track and the label;
	// the listener is not notified.
	thumb.setProgressValue(progress);
    }

    @Override
    public void deselectAll() {
	// Leaving the mode clears the selection and the track, and no device thumb is reselected.
	if (allThumbMode) {
	    hideAllThumb();
	    showDeviceThumbs();
	    allThumbMode = false;
	}
    }
}
