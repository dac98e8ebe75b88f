package com.albedor.android.girders.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.albedor.android.girders.core.GirdersApp;

import java.io.InputStream;

/**
 * Facility methods related with user interfaces elements - like views, view groups or resources.
 */
public final class UiUtils {

  /**
   * Private constructor.
   */
  private UiUtils(){
    
  }
  
  private static final String LOG_TAG = "UiUtils";

  /**
   * Loops through all child views of the given group recursively and sets their enabled value.
   * 
   * @param group the view group
   * @param isEnabled the enabled value to be set
   */
  public static void enableDisableViewGroup(ViewGroup group, boolean isEnabled) {
    // Only the children are changed; the group passed in keeps its own enabled state.
    final int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = group.getChildAt(i);
      view.setEnabled(isEnabled);
      if (view instanceof ViewGroup) {
        // Recursion goes one level per nested group, so very deep view trees use matching stack
        // depth.
        enableDisableViewGroup((ViewGroup) view, isEnabled);
      }
    }
  }

  /**
   * Hides the software keyboard allocated with the given view.
   * 
   * @param view the view associated with the keyboard
   */
  public static void hideKeyboard(View view) {
    // hide keyboard
    final InputMethodManager inputManager = (InputMethodManager) GirdersApp.getInstance().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // HIDE_NOT_ALWAYS does not close a keyboard the user opened explicitly. If the view is not
    // attached, its window token is null.
    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Show the software keyboard allocated with the given view.
   * 
   * @param view the view associated with the keyboard
   */
  public static void showKeyboard(View view) {
    final InputMethodManager inputManager = (InputMethodManager) GirdersApp.getInstance().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT is only a request, and the keyboard may stay hidden if the view does not hold
    // focus.
    inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Loads the given stream to {@link Bitmap}.
   * 
   * @param is the image stream
   * @return the loaded bitmap from stream
   */
  public static Bitmap loadBitmap(final InputStream is) {
    // Returns null when the stream cannot be decoded; the stream is not closed here.
    return BitmapFactory.decodeStream(is);
  }

  /**
   * Allows simple setting the custom {@link Typeface} for {@link TextView}s. Optional, basic font styles used in {@link TextView}
   * s can also be set.
   * 
   * @param typeface the custom {@link Typeface} to render the {@link TextView} elements
   * @param preserveStyles true if optional, basic font styles used in {@link TextView}s should be applied additionally
   * @param textViews the array of {@link TextView} objects on which the custom {@link Typeface} shall be set
   */
  public static void setFont(final Typeface typeface, final boolean preserveStyles, final TextView... textViews) {
    Typeface preservedBoldTypeface = null;
    if (preserveStyles) {
      // The bold variant is made once, outside the loop, and reused for every bold view.
      preservedBoldTypeface = Typeface.create(typeface, Typeface.BOLD);
    }

    for (TextView view : textViews) {
      // Null entries are skipped, so a caller can pass optional views directly.
      if (view != null) {
        boolean isBoldTextStyle = false;
        if (preserveStyles) {
          Typeface currentTypeface = view.getTypeface();
          if (currentTypeface != null) {
            // Only bold is kept; italic and other styles are replaced by the plain typeface.
            isBoldTextStyle = currentTypeface.isBold();
          }
        }
        view.setTypeface(isBoldTextStyle ? preservedBoldTypeface : typeface);
      }
    }
  }
}
