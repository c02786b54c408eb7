// Written by hand in the shape of the view binding that the Android Gradle plugin generates from
// res/layout/common_fragment_head.xml.
package com.ralledor.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralledor.sdk.R;
import com.ralledor.sdk.widget.IconFontTextView;

/**
 * Holds the back, close and title views of one common_fragment_head root; other bindings build it
 * from their included header, so its bind also checks views nested inside their layouts.
 */
public final class CommonFragmentHeadBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IconFontTextView commonBack;

  @NonNull
  public final IconFontTextView commonClose;

  @NonNull
  public final TextView commonTitle;

  /**
   * Private: only bind constructs it, after all three lookups succeed.
   */
  private CommonFragmentHeadBinding(@NonNull LinearLayout rootView, @NonNull IconFontTextView commonBack, @NonNull IconFontTextView commonClose, @NonNull TextView commonTitle) {
    this.rootView = rootView;
    this.commonBack = commonBack;
    this.commonClose = commonClose;
    this.commonTitle = commonTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonFragmentHeadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Uses parent only for layout params; attaching happens below, and attachToParent true with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.common_fragment_head, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonFragmentHeadBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run back, close, title; the first missing one breaks out with id still holding its
    // value, so the thrown message names exactly that view.
    missingId: {
      id = R.id.common_back;
      IconFontTextView commonBack = rootView.findViewById(id);
      if (commonBack == null) {
        break missingId;
      }

      id = R.id.common_close;
      IconFontTextView commonClose = rootView.findViewById(id);
      if (commonClose == null) {
        break missingId;
      }

      id = R.id.common_title;
      TextView commonTitle = rootView.findViewById(id);
      if (commonTitle == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; any other root type throws
      // ClassCastException here rather than the missing-view error.
      return new CommonFragmentHeadBinding((LinearLayout) rootView, commonBack, commonClose, commonTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
