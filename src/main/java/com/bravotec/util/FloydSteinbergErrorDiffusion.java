/*
 * Floyd–Steinberg error diffusion. Per-channel float arrays, with one entry per pixel in row-major
 * order, accumulate the quantization error spread from pixels already processed. For each pixel
 * the caller first calls getTargetColor to get the original color plus its accumulated error, then
 * picks an output color and calls putColor, which pushes the difference to the right and lower
 * neighbours. Pixels must therefore be processed left to right and top to bottom. The error is
 * limited by the per-channel minimum and maximum found in the source pixels.
 */
package com.bravotec.util;

import android.graphics.Color;

public class FloydSteinbergErrorDiffusion {
	protected float[] red;
	protected float[] green;
	protected float[] blue;

	/**
	 * The four weights sum to 1, so the full error is distributed.
	 */
	protected float kRight = 7 / 16.f;
	protected float kBottomLeft = 3 / 16.f;
	protected float kBottom = 5 / 16.f;
	protected float kBottomRight = 1 / 16.f;

	protected int width;
	protected int height;

	protected int minRed;
	protected int maxRed;
	protected int minGreen;
	protected int maxGreen;
	protected int minBlue;
	protected int maxBlue;

	protected float targetRed;
	protected float targetGreen;
	protected float targetBlue;

	public FloydSteinbergErrorDiffusion(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;

		int sum = width * height;
		red = new float[sum];
		green = new float[sum];
		blue = new float[sum];

		initColors(pixels);
	}

	/**
	 * Spreads the error between the last target color and the color actually
	 * placed at (x, y) to the neighbouring pixels.
	 * 
	 * @param x
	 * @param y
	 * @param color
	 *            the color placed at (x, y)
	 */
	public void putColor(int x, int y, int color) {

		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		// This equals the target clamped to [minRed, maxRed] minus r. For target 300, maxRed 250
		// and r 255, the error is -5 rather than 45.
		float errorRed = Math.min(maxRed - r,
				Math.max(minRed - r, targetRed - r));
		float errorGreen = Math.min(maxGreen - g,
				Math.max(minGreen - g, targetGreen - g));
		float errorBlue = Math.min(maxBlue - b,
				Math.max(minBlue - b, targetBlue - b));

		if (x < (width - 1)) { // right
			red[width * y + x + 1] += errorRed * kRight;
			green[width * y + x + 1] += errorGreen * kRight;
			blue[width * y + x + 1] += errorBlue * kRight;
		}

		if (x > 0 && y < (height - 1)) { // bottom left
			red[width * (y + 1) + x - 1] += errorRed * kBottomLeft;
			green[width * (y + 1) + x - 1] += errorGreen * kBottomLeft;
			blue[width * (y + 1) + x - 1] += errorBlue * kBottomLeft;
		}

		if (y < (height - 1)) { // bottom
			red[width * (y + 1) + x] += errorRed * kBottom;
			green[width * (y + 1) + x] += errorGreen * kBottom;
			blue[width * (y + 1) + x] += errorBlue * kBottom;

			if (x < (width - 1)) { // bottom right
				red[width * (y + 1) + x + 1] += errorRed * kBottomRight;
				green[width * (y + 1) + x + 1] += errorGreen * kBottomRight;
				blue[width * (y + 1) + x + 1] += errorBlue * kBottomRight;
			}
		}
	}

	public void getTargetColor(int x, int y, int orgPixel, int[] gRGBTmp) {
		// The accumulated error is floored, and the results are not limited to 0..255; they are
		// also kept in the target fields for the next putColor.
		targetRed = gRGBTmp[0] = redError(x, y) + Color.red(orgPixel);
		targetGreen = gRGBTmp[1] = greenError(x, y) + Color.green(orgPixel);
		targetBlue = gRGBTmp[2] = blueError(x, y) + Color.blue(orgPixel);
	}

	public final int redError(int x, int y) {
		return (int) Math.floor(red[width * y + x]);
	}

	public final int greenError(int x, int y) {
		return (int) Math.floor(green[width * y + x]);
	}

	public final int blueError(int x, int y) {
		return (int) Math.floor(blue[width * y + x]);
	}

	protected final int bound(int col) {
		return Math.min(Math.max(0, col), 255);
	}

	protected void initColors(int[] pixels) {

		// The maxima start at the default 0, so an empty pixels array leaves each minimum at 255
		// and each maximum at 0.
		minRed = minGreen = minBlue = 255;
		for (int pixel : pixels) {
			int r = Color.red(pixel);
			int g = Color.green(pixel);
			int b = Color.blue(pixel);
			minRed = Math.min(minRed, r);
			maxRed = Math.max(maxRed, r);

			minGreen = Math.min(minGreen, g);
			maxGreen = Math.max(maxGreen, g);

			minBlue = Math.min(minBlue, b);
			maxBlue = Math.max(maxBlue, b);
		}
	}
}
