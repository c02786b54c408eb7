// Written by hand in the shape of the view binding that the Android Gradle plugin generates from
// res/layout/bind_fragment_email.xml.
package com.ralledor.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralledor.sdk.R;
import com.ralledor.sdk.widget.VerificationCodeView;

/**
 * Holds the views of one inflated bind_fragment_email layout, found once in bind so callers reach
 * them as fields instead of repeated lookups; every field is non-null once constructed.
 */
public final class BindFragmentEmailBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding of the included common header, whose back, close and title views are looked up within
   * the include's own root.
   */
  @NonNull
  public final CommonFragmentHeadBinding fragmentHead;

  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final VerificationCodeView verificationCode;

  @NonNull
  public final Button submit;

  /**
   * Private so that instances come only from bind, which has checked every view first.
   */
  private BindFragmentEmailBinding(@NonNull LinearLayout rootView, @NonNull CommonFragmentHeadBinding fragmentHead, @NonNull EditText inputEmail, @NonNull VerificationCodeView verificationCode, @NonNull Button submit) {
    this.rootView = rootView;
    this.fragmentHead = fragmentHead;
    this.inputEmail = inputEmail;
    this.verificationCode = verificationCode;
    this.submit = submit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BindFragmentEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates against parent so the root gets that parent's layout params, but never attaches
    // here; attachToParent true then adds it by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.bind_fragment_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindFragmentEmailBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when one view is missing, breaking out leaves
    // id naming that view; e.g. a layout without input_email stops at the second lookup and the
    // exception names input_email.
    missingId: {
      id = R.id.fragment_head;
      View fragmentHead = rootView.findViewById(id);
      if (fragmentHead == null) {
        break missingId;
      }
      CommonFragmentHeadBinding binding_fragmentHead = CommonFragmentHeadBinding.bind(fragmentHead);

      id = R.id.input_email;
      EditText inputEmail = rootView.findViewById(id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.verification_code;
      VerificationCodeView verificationCode = rootView.findViewById(id);
      if (verificationCode == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = rootView.findViewById(id);
      if (submit == null) {
        break missingId;
      }

      return new BindFragmentEmailBinding((LinearLayout) rootView, binding_fragmentHead, inputEmail, verificationCode, submit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
