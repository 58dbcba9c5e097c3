/*
 * Draws a crop rectangle over an image area: a dark overlay outside it, a border, rule-of-thirds
 * lines, and round handles at each edge midpoint. setBounds sets the allowed area and the starting
 * rectangle, and setCurrentData then places the rectangle relative to that area's origin.
 * onTouchEvent either drags the whole rectangle or moves the grabbed edges, clamped to the area
 * and a minimum size. setSquareMode fixes a centered square and stops taking touches. fadeOut
 * animates the overlay to opaque and fades the frame out, and touches stay blocked until
 * resetAnimation is called.
 */
package com.syvitix.android.mediapicker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.syvitix.android.mediapicker.providers.ActivityClassProvider;

public class CropperView extends View {

	/**
	 * Static, so shared by every instance; while false, the snap-to-square branches in
	 * onTouchEvent are skipped.
	 */
	private static boolean SuggestSquare = false;

	private static final int CircleRadius = ActivityClassProvider.dp(6);
	/**
	 * Half-width of the touch band around each edge: a touch within this distance either side of
	 * an edge grabs it.
	 */
	private static final int TapBound = ActivityClassProvider.dp(20);
	/**
	 * Smallest width or height an edge drag can leave, twice the touch band so the bands of
	 * opposite edges do not overlap.
	 */
	private static final int MinimumSize = TapBound * 2;
	/**
	 * Fade-out length in milliseconds, shared by fadeOut and onDraw.
	 */
	private static final int FadeOutDuration = 140;

	private static final int ThinStroke = 1;
	/**
	 * Keeps the border at least one pixel wide where dp(1.5f) rounds lower.
	 */
	private static final int BoldStroke = Math.max(ThinStroke, ActivityClassProvider.dp(1.5f));

	/**
	 * Current crop rectangle in view coordinates, as top-left corner plus size.
	 */
	private int currentX;
	private int currentY;

	private int currentWidth;
	private int currentHeight;

	/**
	 * Size of the allowed area; setSquareMode(boolean) takes the square's side from these.
	 */
	private int maximumWidth;
	private int maximumHeight;

	/**
	 * Top-left corner of the allowed area, and the origin for setCurrentData offsets.
	 */
	private int minimumX;
	private int minimumY;

	/**
	 * Right and bottom limits of the allowed area, which moves and right or bottom drags may not
	 * pass.
	 */
	private int maximumX;
	private int maximumY;

	/**
	 * Last touch position handled; each move takes its delta from here.
	 */
	private int dragX;
	private int dragY;
	/**
	 * Right and bottom edges captured on touch down, so a left or top drag measures the new size
	 * against a fixed opposite edge.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Edges grabbed on touch down; a touch near a corner sets one horizontal and one vertical
	 * flag.
	 */
	private boolean dragLeft;
	private boolean dragRight;
	private boolean dragTop;
	private boolean dragBottom;
	/**
	 * Set when the touch grabbed no edge, so moves shift the whole rectangle instead.
	 */
	private boolean noDrag;

	private boolean isSquare;

	private Paint paint = new Paint();
	/**
	 * Fills the area outside the rectangle; onDraw sets its alpha on every frame.
	 */
	private Paint bg_paint;

	private DecelerateInterpolator interpolator = new DecelerateInterpolator();
	/**
	 * Zero means no fade is running; fadeOut sets both ends of the fade window.
	 */
	private long animationStart;
	private long animationEnd;

	/**
	 * Handle visibility in left, top, right, bottom order; 1 draws that handle.
	 */
	private byte[] buttons = {1, 1, 1, 1};
	private boolean dropTouches;

	public CropperView(final Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(ThinStroke);

		bg_paint = new Paint();
		bg_paint.setAntiAlias(true);
		bg_paint.setColor(0xFF000000);
		bg_paint.setDither(true);
		bg_paint.setStyle(Paint.Style.FILL);
	}

	private int getCurrentX2() {
		return currentX + currentWidth;
	}

	private int getCurrentY2() {
		return currentY + currentHeight;
	}

	/**
	 * Stores the four flags and redraws only when at least one of them changed.
	 */
	private void setButtonsVisible(boolean left, boolean top, boolean right, boolean bottom) {
		boolean need_recalc = false;
		
		need_recalc |= ( left ? (byte) 1 : (byte) 0 ) != buttons[0];
		buttons[0] = (byte) ( left ? 1 : 0 );

		need_recalc |= ( top ? (byte) 1 : (byte) 0 ) != buttons[1];
		buttons[1] = ( top ? (byte) 1 : (byte) 0 );

		need_recalc |= ( right ? (byte) 1 : (byte) 0 ) != buttons[2];
		buttons[2] = ( right ? (byte) 1 : (byte) 0 );

		need_recalc |= ( bottom ? (byte) 1 : (byte) 0 ) != buttons[3];
		buttons[3] = ( bottom ? (byte) 1 : (byte) 0 );

		if (need_recalc) invalidate();
	}

	/**
	 * Blocks touches, records the fade window, then redraws every 15 ms until the window has
	 * passed, and runs complete once on the first tick after that.
	 */
	public void fadeOut(final Runnable complete) {
		this.dropTouches = true;

		this.animationStart = System.currentTimeMillis();
		this.animationEnd = this.animationStart + FadeOutDuration;
		this.invalidate();

		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				CropperView.this.invalidate();

				if (System.currentTimeMillis() > CropperView.this.animationEnd) {
					if (complete != null)
						complete.run();
					return;
				}

				CropperView.this.postDelayed(this, 15);
			}
		}, 15);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int x2 = getCurrentX2();
		int y2 = getCurrentY2();
		float normalized = 0.0f;
		
		// Without a fade the overlay is 0x88. After the fade it is opaque and normalized is 1,
		// which hides the frame. During the fade, at 70 ms of 140 the linear 0.5 decelerates to
		// 0.75, so alpha is 0x88 + 89 = 225; adding 119 takes 0x88 exactly to 0xFF.
		if (animationStart == 0) {
			bg_paint.setAlpha(0x88);
		}
		else if (animationEnd < System.currentTimeMillis()) {
			bg_paint.setAlpha(0xFF);
			normalized = 1.0f;
		}
		else {
			normalized = (float) (System.currentTimeMillis() - animationStart) / FadeOutDuration;
			normalized = this.interpolator.getInterpolation(normalized);
			bg_paint.setAlpha(0x88 + (int) (normalized * 119));
		}

		// Top and bottom strips span the full width, and the left and right pieces fill the band
		// between them, which leaves only the crop rectangle clear.
		canvas.drawRect(0, 0, this.getWidth(), currentY, bg_paint);
		canvas.drawRect(0, y2, this.getWidth(), this.getHeight(), bg_paint);
		canvas.drawRect(0, currentY, currentX, y2, bg_paint);
		canvas.drawRect(x2, currentY, this.getWidth(), y2, bg_paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(BoldStroke);
		paint.setColor(0xFFF5F5F5);
		// The border fades from 0xaa to fully transparent as normalized goes from 0 to 1.
		paint.setAlpha(0xaa - (int) (normalized * 0xaa));
		canvas.drawRect(currentX, currentY, x2, y2, paint);
		
		paint.setStrokeWidth(ThinStroke);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(0xff - (int) (normalized * 0xff));

		// Horizontal third lines sit a third of the height from the top and bottom edges, for
		// example at +100 and y2-100 for height 300. The left and right handles sit at the
		// vertical midpoint.
		int start_x = currentX;
		int start_y = (currentY + currentHeight / 2);
		int thirds = (currentHeight / 3);
		canvas.drawLine(start_x, currentY + thirds, x2, currentY + thirds, paint);
		canvas.drawLine(start_x, y2 - thirds, x2, y2 - thirds, paint);

		if (buttons[0] == 1)
			canvas.drawCircle(start_x, start_y, CircleRadius, paint);
		if (buttons[2] == 1)
			canvas.drawCircle(x2, start_y, CircleRadius, paint);

		// Vertical third lines are placed the same way across the width, and the top and bottom
		// handles sit at the horizontal midpoint.
		start_x = (currentX + currentWidth / 2);
		start_y = currentY;
		thirds = (currentWidth / 3);
		canvas.drawLine(currentX + thirds, start_y, currentX + thirds, y2, paint);
		canvas.drawLine(x2 - thirds, start_y, x2 - thirds, y2, paint);

		if (buttons[1] == 1)
			canvas.drawCircle(start_x, start_y, CircleRadius, paint);
		if (buttons[3] == 1)
			canvas.drawCircle(start_x, y2, CircleRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a fade, events are consumed and ignored. In square mode false is returned, so the
		// view does not take the gesture.
		if (this.dropTouches || this.isSquare)
			return !this.isSquare;

		int targetX = Math.round(event.getX());
		int targetY = Math.round(event.getY());

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The right and bottom edges are recorded before any edge moves, so a left or top
				// drag keeps the opposite edge fixed.
				this.dragStartX = getCurrentX2();
				this.dragX = targetX;

				this.dragStartY = getCurrentY2();
				this.dragY = targetY;

				int x2 = getCurrentX2();
				int y2 = getCurrentY2();

				int x = currentX - TapBound;
				int y = currentY - TapBound;

				x2 += TapBound;
				y2 += TapBound;

				// Each band is 2 * TapBound wide, centered on its edge, and runs along the edge
				// extended by TapBound past both ends. For example, with currentX 100 and a band
				// of 20 px, the left edge is grabbed for 80 < x < 120.
				this.dragLeft = targetY > y &&
								targetY < y2 &&
								targetX > (currentX - TapBound) &&
								targetX < (currentX + TapBound);

				this.dragTop = targetX > x &&
								targetX < x2 &&
								targetY > (currentY - TapBound) &&
								targetY < (currentY + TapBound);

				this.dragRight = targetY > y &&
									targetY < y2 &&
									targetX > ((currentX + currentWidth) - TapBound) &&
									targetX < ((currentX + currentWidth) + TapBound);

				this.dragBottom = targetX > x &&
									targetX < x2 &&
									targetY > ((currentY + currentHeight) - TapBound) &&
									targetY < ((currentY + currentHeight) + TapBound);

				this.noDrag = !this.dragLeft && !this.dragTop && !this.dragRight && !this.dragBottom;

				// While dragging, only the grabbed handles are drawn, and none are drawn when the
				// whole rectangle moves.
				this.setButtonsVisible(this.dragLeft, this.dragTop, this.dragRight, this.dragBottom);
				break;
			case MotionEvent.ACTION_MOVE:
				int diffX = targetX - this.dragX;
				int diffY = targetY - this.dragY;

				// The right and bottom limits are applied before the left and top ones. For
				// example, with an area of 0..500, width 200, currentX 250 and diffX 100, move_x
				// is 350, and 550 > 500 clamps it to 300.
				if (this.noDrag) {
					int move_x = currentX + diffX;
					int move_y = currentY + diffY;
					
					if ((move_x + currentWidth) > maximumX) {
						move_x = maximumX - currentWidth;
					}

					if (move_x < minimumX) {
						move_x = minimumX;
					}

					if ((move_y + currentHeight) > maximumY){
						move_y = maximumY - currentHeight;
					}

					if (move_y < minimumY) {
						move_y = minimumY;
					}

					currentX = move_x;
					currentY = move_y;
					dragX = targetX;
					dragY = targetY;
					invalidate();
				}

				// The edges as they were before this move's changes; the left and top minimum-size
				// rules pin against them.
				x2 = getCurrentX2();
				y2 = getCurrentY2();

				// A left move that would pass minimumX is dropped entirely, so the edge stays at
				// its last in-range spot. A width under MinimumSize pins the left edge MinimumSize
				// before the right edge: with x2 300, current_x 280 becomes 260 and width 40.
				if (this.dragLeft) {
					int current_x = currentX + diffX;
					int width = this.dragStartX - current_x;

					if (current_x >= minimumX) {
						if (width < MinimumSize) {
							current_x = x2 - MinimumSize;
							width = MinimumSize;
						}

						if (SuggestSquare) {
							if ((x2 - currentHeight) >= minimumX && width - TapBound > currentHeight && width + TapBound < currentHeight) {
								current_x = x2 - currentHeight;
								width = currentHeight;
							}
						}

						currentX = current_x;
						currentWidth = width;
					}
				}
				else if (this.dragRight) {
					// The width grows by the delta. A move is dropped if the right edge would pass
					// maximumX, and the width is floored at MinimumSize.
					float combined = currentWidth + diffX;
					if (currentX + (int) combined <= maximumX) {
						if (combined < MinimumSize) {
							combined = MinimumSize;
						}

						// When a square would fit, a width within TapBound of the height snaps to
						// the height.
						if (SuggestSquare && (currentHeight + currentX) <= maximumX) {
							if (combined > currentHeight - TapBound && combined < currentHeight + TapBound) {
								combined = currentHeight;
							}
						}

						currentWidth = (int) combined;
					}
				}

				// Vertical edges use their own if/else, separate from the horizontal one, so a
				// corner grab changes one horizontal and one vertical edge in the same move.
				if (this.dragTop) {
					int current_y = currentY + diffY;
					int height = this.dragStartY - current_y;

					if (current_y >= minimumY) {
						if (height < MinimumSize) {
							current_y = y2 - MinimumSize;
							height = MinimumSize;
						}

						if (SuggestSquare) {
							if ((y2 - currentWidth) >= minimumY && (height - TapBound) > currentWidth && (height + TapBound) < currentWidth) {
								current_y = y2 - currentWidth;
								height = currentWidth;
							}
						}

						currentY = current_y;
						currentHeight = height;
					}
				}
				else if (this.dragBottom) {
					// Mirrors the right-edge rule on the bottom edge against maximumY.
					int height = currentHeight + diffY;
					if (currentY + height <= maximumY) {
						if (height < MinimumSize) {
							height = MinimumSize;
						}

						if (SuggestSquare) {
							if ((currentWidth + currentY) <= maximumY) {
								if (height - TapBound > currentWidth && height + TapBound < currentWidth) {
									height = currentWidth;
								}
							}
						}
						currentHeight = height;
					}
				}

				// Records this position, so the next move's delta is incremental.
				this.dragX = targetX;
				this.dragY = targetY;
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger brings back all four handles.
				this.setButtonsVisible(true, true, true, true);
				break;
		}

		return true;
	}

	/**
	 * Clears the fade, so onDraw goes back to the 0x88 overlay and touches are accepted again.
	 */
	public void resetAnimation() {
		this.animationStart = 0;
		this.animationEnd = 0;
		this.dropTouches = false;
	}

	/**
	 * The allowed area and the crop rectangle both become this box, and its top-left corner
	 * becomes the origin for setCurrentData.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.currentX = x;
		this.minimumX = x;

		this.currentY = y;
		this.minimumY = y;

		this.currentWidth = width;
		this.maximumWidth = width;

		this.currentHeight = height;
		this.maximumHeight = height;

		this.maximumX = this.minimumX + this.maximumWidth;
		this.maximumY = this.minimumY + this.maximumHeight;
	}

	/**
	 * The offsets are relative to the allowed area's origin; the size is taken as given and is not
	 * clamped here.
	 */
	public void setCurrentData(int x, int y, int width, int height) {
		this.currentX = this.minimumX + x;
		this.currentWidth = width;

		this.currentY = this.minimumY + y;
		this.currentHeight = height;
	}

	/**
	 * Only replaces the size that setSquareMode(boolean) reads; maximumX and maximumY keep the
	 * values setBounds gave them.
	 */
	public void setSourceSize(int width, int height) {
		this.maximumWidth = width;
		this.maximumHeight = height;
	}

	/**
	 * A positive size centers a square in the area: with an area of 0..600 and size 400, currentX
	 * is 300 - 200 = 100. Zero or less leaves the rectangle as it is and restores the handles and
	 * touch input.
	 */
	public void setSquareMode(int size) {
		this.isSquare = size > 0;

		if (this.isSquare) {
			this.currentHeight = size;
			this.currentWidth = size;

			this.currentX = this.minimumX + (int) (((float) (maximumX - minimumX) / 2.0f)) - (int) (currentWidth / 2.0f);
			this.currentY = this.minimumY + (int) (((float) (maximumY - minimumY) / 2.0f)) - (int) (currentHeight / 2.0f);
		}

		this.setButtonsVisible(
			!this.isSquare,
			!this.isSquare,
			!this.isSquare,
			!this.isSquare
		);
	}

	/**
	 * True uses the smaller of the two source dimensions as the side; false passes -1, which ends
	 * square mode.
	 */
	public void setSquareMode(boolean value) {
		this.setSquareMode(value ? Math.min(this.maximumWidth, this.maximumHeight) : -1);
	}
}
