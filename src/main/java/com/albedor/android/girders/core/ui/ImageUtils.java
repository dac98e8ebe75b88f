package com.albedor.android.girders.core.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Facility class for various image manipulation functionalities.
 */
public final class ImageUtils {

  private static final String LOG_TAG = "ImageUtils";

  /**
   * Private constructor.
   */
  private ImageUtils() {
  }

  /**
   * Loads an image from 'assets' folder. The result is a {@link Drawable} containing a {@link BitmapDrawable} instance. If the
   * image can not be loaded, then null is returned.
   * 
   * @param filename the image file which is in 'assets' folder
   * @param originalDensity The original density of the drawable that has to be loaded (use
   *          {@link android.util.DisplayMetrics} predefined values).
   * @return the {@link Drawable} instance, or null
   */
  public static Drawable loadImageFromAssets(final String filename, final int originalDensity) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    // inDensity tells the decoder which density the asset was made for, so the bitmap can be
    // scaled to the device.
    opt.inDensity = originalDensity;

    // Needs GirdersApp to be initialised; a null instance makes the open below throw, and that
    // failure is only logged.
    Context ctx = GirdersApp.getInstance();
    InputStream is = null;
    Drawable ret = null;
    try {
      is = ctx.getAssets().open(filename, AssetManager.ACCESS_BUFFER);
      Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
      if (bitmap != null) {
        ret = new BitmapDrawable(ctx.getResources(), bitmap);
      } else {
        // decodeStream returns null for data it cannot decode; this is logged, and the method
        // returns null instead of throwing.
        Log.e(LOG_TAG, "Image '" + filename + "' cannot be decoded");
      }
    } catch (FileNotFoundException e) {
      // This catch must come before the general Exception catch, or it would never be reached.
      Log.e(LOG_TAG, "Image '" + filename + "' does not exists in assets");
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error reading image '" + filename + "' from assets", e);
    } finally {
      // Runs on every path, including when open failed and is is still null.
      IOUtils.close(is);
    }

    return ret;
  }

  /**
   * Loads an image from the file system. The result is a {@link Drawable} containing a {@link BitmapDrawable} instance. If the
   * image can not be loaded, then null is returned.
   * 
   * @param filename the file name alias which is in file system
   * @param originalDensity The original density of the drawable that has to be loaded (use
   *          {@link android.util.DisplayMetrics} predefined values).
   * @param files true for the 'files' folder, false for its parent (the application data folder)
   * @return the {@link Drawable} instance, or null
   */
  public static Drawable loadImageFromFilesystem(final String filename, final int originalDensity, final boolean files) {
    Drawable ret = null;

    final Context ctx = GirdersApp.getInstance();

    // set the drawable density
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inDensity = originalDensity;

    // read the image from the 'files' folder or its parent
    final File dir = ctx.getFilesDir();
    // getParentFile() of the files directory is the application data folder, matching the false
    // case of the files flag.
    final File baseFolder = files ? dir : dir.getParentFile();

    // retrieve the image from device's file system
    try {
      // filename is resolved relative to baseFolder, so a name containing path separators can
      // point into subfolders.
      final File file = new File(baseFolder, filename);
      final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      if (bitmap != null) {
        ret = new BitmapDrawable(ctx.getResources(), bitmap);
      } else {
        Log.e(LOG_TAG, "Image '" + filename + "' cannot be decoded");
      }
    } catch (Exception e) {
      // The exception is not passed to the log, so only the file name is recorded.
      Log.e(LOG_TAG, "Error reading image '" + filename + "' from file system");
    }

    return ret;
  }

  // matrices for image manipulation
  private static float[] negativeMatrix = new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 };
  /**
   * Only the first row differs from the negative matrix: red becomes -R + 10G + 50B + 255, which
   * the color matrix clamps to 0..255.
   */
  private static float[] highlightedMatrix = new float[] { -1, 10, 50, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1,
      0 };

  /**
   * Generates the negative of a bitmap.
   * 
   * @param source The source bitmap.
   * @return The negated bitmap
   */
  public static Bitmap getNegativeBitmap(final Bitmap source) {
    return getBitmapFromMatrix(source, negativeMatrix);
  }

  /**
   * Generates the highlighted bitmap.
   * 
   * @param source The source bitmap.
   * @return A bitmap which contains the highlight effect on the input bitmap.
   */
  public static Bitmap getHighlightedBitmap(final Bitmap source) {
    return getBitmapFromMatrix(source, highlightedMatrix);
  }

  /**
   * Creates a {@link LayerDrawable} which uses a base icon and a badge icon.
   * 
   * @param iconResourceId The base icon (poi icon).
   * @param badgeResourceId The badge icon (can be the center marker).
   * @return The {@link LayerDrawable} instance.
   */
  public static Drawable getDrawableWithBadge(final int iconResourceId, final int badgeResourceId) {
    final Context ctx = GirdersApp.getInstance();
    final Resources resources = ctx.getResources();
    // The casts throw ClassCastException if either resource is not a bitmap drawable, for example
    // a shape or nine-patch.
    final BitmapDrawable icon = (BitmapDrawable) resources.getDrawable(iconResourceId);
    final BitmapDrawable badge = (BitmapDrawable) resources.getDrawable(badgeResourceId);
    return getDrawableWithBadge(icon, badge, false);
  }

  /**
   * Creates a {@link LayerDrawable} which uses a base {@link BitmapDrawable} icon and a badge {@link BitmapDrawable} icon.
   * 
   * @param icon The base icon (poi icon).
   * @param badge The badge icon (can be the center marker).
   * @param addPadding true to inset the base icon layer
   * @return The {@link LayerDrawable} instance.
   */
  public static Drawable getDrawableWithBadge(final BitmapDrawable icon, final BitmapDrawable badge, final boolean addPadding) {
    // adds a badge to the POI marker

    // create the array for the layer drawable
    final Drawable[] layers = new Drawable[2];
    layers[0] = icon;
    layers[1] = badge;

    // set the layers gravity
    icon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    badge.setGravity(Gravity.RIGHT | Gravity.TOP);

    LayerDrawable retDrawable = new LayerDrawable(layers);
    if (addPadding) {
      // Insets only layer 0, the icon, by 7 left, 3 top, 7 right and 3 bottom pixels; the badge
      // keeps the full bounds.
      retDrawable.setLayerInset(0, 7, 3, 7, 3);
    }

    return retDrawable;
  }

  /**
   * Creates a bitmap from the given source bitmap after applying the given matrix.
   * 
   * @param source the source bitmap
   * @param matrixSource the color matrix values to apply
   * @return the bitmap
   */
  private static Bitmap getBitmapFromMatrix(final Bitmap source, float[] matrixSource) {
    ColorMatrix cMatrix = new ColorMatrix();
    cMatrix.set(matrixSource);

    final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);

    // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap; the
    // source stays unchanged.
    Bitmap rBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    Paint myPaint = new Paint();

    myPaint.setColorFilter(colorFilter);
    Canvas myCanvas = new Canvas(rBitmap);
    // The copy is drawn onto itself through the filter, so the colour transform replaces its
    // pixels in place.
    myCanvas.drawBitmap(rBitmap, 0, 0, myPaint);

    return rBitmap;
  }
}
