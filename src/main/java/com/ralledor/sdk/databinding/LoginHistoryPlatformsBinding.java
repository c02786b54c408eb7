// Written by hand in the shape of the view binding that the Android Gradle plugin generates from
// res/layout/login_history_platforms.xml.
package com.ralledor.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.ralledor.sdk.R;

/**
 * Holds the header and the list of one login_history_platforms root; bind finds both once, so the
 * RecyclerView field can take an adapter as soon as the binding exists.
 */
public final class LoginHistoryPlatformsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CommonFragmentHeadBinding fragmentHead;

  /**
   * Required: a layout without login_history_platforms_list makes bind throw instead of leaving
   * this null.
   */
  @NonNull
  public final RecyclerView loginHistoryPlatformsList;

  private LoginHistoryPlatformsBinding(@NonNull LinearLayout rootView, @NonNull CommonFragmentHeadBinding fragmentHead, @NonNull RecyclerView loginHistoryPlatformsList) {
    this.rootView = rootView;
    this.fragmentHead = fragmentHead;
    this.loginHistoryPlatformsList = loginHistoryPlatformsList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginHistoryPlatformsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params only; attaching is done by hand afterwards and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.login_history_platforms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginHistoryPlatformsBinding bind(@NonNull View rootView) {
    int id;
    // Two lookups, header first; because id is set before each one, a missing list exits with id
    // pointing at the list and the message names it.
    missingId: {
      id = R.id.fragment_head;
      View fragmentHead = rootView.findViewById(id);
      if (fragmentHead == null) {
        break missingId;
      }
      CommonFragmentHeadBinding binding_fragmentHead = CommonFragmentHeadBinding.bind(fragmentHead);

      id = R.id.login_history_platforms_list;
      RecyclerView loginHistoryPlatformsList = rootView.findViewById(id);
      if (loginHistoryPlatformsList == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new LoginHistoryPlatformsBinding((LinearLayout) rootView, binding_fragmentHead, loginHistoryPlatformsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
