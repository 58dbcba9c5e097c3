/*
 * Paints a style's caption at the bottom of a canvas as wrapped white rows over a
 * black-to-transparent gradient band. Both public methods return early unless the style is texted,
 * then share one layout routine. The paint and gradient are lazily built statics reused by every
 * call, so text size and shadow are reset on each use.
 */
package com.syvitix.android.mediapicker.gl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.TextPaint;

import com.syvitix.android.mediapicker.entries.StyleEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;

import java.util.List;

public class TextPainter
{
	private static final float TEXT_OFFSET_RATIO = 0.065f;
	private static final float TEXT_ROW_RATIO = 0.009f;
	
	private static final float TEXT_RATIO = 0.068f;
	private static final float TEXT_WIDTH_RATIO = 0.95f;
	
	private static TextPaint lobsterPaint;
	private static GradientDrawable gradientDrawable;
	
	/**
	 * The width argument is used by the layout as the horizontal center of each row, while
	 * textWidth and textHeight size the font and the wrapping.
	 */
	public static void drawLobster(Canvas bitmapHandle, int width, int height, int textWidth, int textHeight, int startX, int endX, StyleEntry data)
	{
		if (data==null||!data.getIsTexted())
			return;
		
		drawLobsterParts(bitmapHandle, textWidth, textHeight, width, height, startX, endX, data);
	}
	
	public static void drawLobsterForBitmap(Canvas bitmapHandle, int width, int height, StyleEntry data)
	{
		if (data==null||!data.getIsTexted())
			return;
		
		// Centers rows at half the bitmap width and sizes the text from the whole bitmap.
		drawLobsterParts(bitmapHandle, width, height, (int) (width /2f), height, 0, width, data);
	}
	
	private static void drawLobsterParts(Canvas bitmapHandle, int textWidth, int textHeight, int width, int height, int startX, int endX, StyleEntry data)
	{
		// Example: textWidth 1000 and textHeight 800 give text size 54.4, row spacing 61.6 and a
		// bottom margin of 52.
		float textSize = (Math.min(textWidth, textHeight)*TEXT_RATIO);
		float superRowSpacing = (Math.min(textWidth, textHeight)*TEXT_ROW_RATIO);
		float rowSpacing = textSize + superRowSpacing;
		getLobsterPainter().setTextSize(textSize);
		getLobsterPainter().setShadowLayer(2.8f, 1.4f, 1.8f, 0xda000000);
		List<String> textRows = data.splitLinesByWidth((int) (textWidth*TEXT_WIDTH_RATIO), getLobsterPainter());
		// The gradient top sits above all rows plus three quarters of a row; two rows with the
		// values above put it about 221 px above the bottom.
		int shadowHeight  = (int) (height-(textHeight*TEXT_OFFSET_RATIO)-(textRows.size()*rowSpacing)-(0.75f*rowSpacing));
		getGradientDrawable().setBounds(startX, shadowHeight, endX, height); 
		getGradientDrawable().draw(bitmapHandle);
		int textHeightPos = height-(int) (textHeight*TEXT_OFFSET_RATIO);
		for (int i = 0; i < textRows.size(); ++i)
		{
			String row = textRows.get(i);
			// The last row sits on the bottom margin and each earlier row steps up by one row
			// spacing.
			bitmapHandle.drawText(row, width-(int)(getLobsterPainter().measureText(row)/2f), (int)(textHeightPos-((textRows.size()-1-i)*rowSpacing)), getLobsterPainter());
		}
	}

	private static GradientDrawable getGradientDrawable()
	{
		if (gradientDrawable==null)
			gradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{
					0x99000000,
					0x00000000
	    	});
		return gradientDrawable;
	}
	
	private static TextPaint getLobsterPainter()
	{
		if (lobsterPaint==null)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(ActivityClassProvider.dp(22f));
			paint.setTypeface(ActivityClassProvider.getLobsterTypeface());
			lobsterPaint = new TextPaint(paint);
		}
		return lobsterPaint;
	} 
}
