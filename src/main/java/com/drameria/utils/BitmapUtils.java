package com.drameria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapUtils {
	/**
	 * 圆角处理
	 * 
	 * @param bitmap
	 *            The bitmap.
	 * @param px
	 *            The border size
	 * @return circular bitmap
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int px) {

		// Output is a square with side bitmap width plus px; for example, width 100 and px 10 give
		// 110.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + px,
				bitmap.getWidth() + px, Bitmap.Config.ARGB_8888);

		final int width = output.getWidth();

		final int borderSize = px;
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();

		final int saveFlags = Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG
				| Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG;

		paint.setAntiAlias(true);

		//
		// Draw the filled circle inside which the bitmap is drawn
		//
		int saveCount = canvas.saveLayer(0, 0, width, width, paint, saveFlags);

		// 底图
		paint.setColor(0x30000000);
		canvas.drawCircle(width / 2, width / 2, width / 2, paint);
		canvas.restoreToCount(saveCount);

		saveCount = canvas.saveLayerAlpha(0, 0, width, width, 0xff, saveFlags);

		// Mask circle; the bitmap is only kept inside it
		paint.setColor(Color.RED);
		// The mask radius leaves px/2 of the shadow circle showing as a border: radius 50 inside
		// the 55 circle.
		canvas.drawCircle(width / 2, width / 2, (width - borderSize) / 2, paint);

		// SRC_IN keeps bitmap pixels only where the mask is opaque, so the mask must be drawn
		// first in this layer.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, borderSize / 2, borderSize / 2, paint);

		paint.setXfermode(null);
		canvas.restoreToCount(saveCount);

		return output;
	}

}
