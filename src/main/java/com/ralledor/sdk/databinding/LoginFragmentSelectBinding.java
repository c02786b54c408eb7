// Written by hand in the shape of the view binding that the Android Gradle plugin generates from
// res/layout/login_fragment_select.xml.
package com.ralledor.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralledor.sdk.R;
import com.ralledor.sdk.widget.PolicyTextView;

/**
 * Holds the views of one login_fragment_select root: the included header, the policy text, seven
 * selector buttons and a version text, all looked up once in bind. All eleven constructor
 * arguments are non-null, so a caller can use any field without checks.
 */
public final class LoginFragmentSelectBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CommonFragmentHeadBinding fragmentHead;

  /**
   * A PolicyTextView, so the agreement text shown here can carry clickable links set through its
   * setContent.
   */
  @NonNull
  public final PolicyTextView registerPrivacy;

  /**
   * Each of the seven selector buttons is required; leaving one out of the layout makes bind throw
   * rather than yield a null field.
   */
  @NonNull
  public final Button loginStyleSelectorGoogle;

  @NonNull
  public final Button loginStyleSelectorFacebook;

  @NonNull
  public final Button loginStyleSelectorEmail;

  @NonNull
  public final Button loginStyleSelectorVk;

  @NonNull
  public final Button loginStyleSelectorLine;

  @NonNull
  public final Button loginStyleSelectorKakao;

  @NonNull
  public final Button loginStyleSelectorGuest;

  @NonNull
  public final TextView textSdkVersion;

  /**
   * Private so that only bind, after its ten successful lookups, can create an instance.
   */
  private LoginFragmentSelectBinding(@NonNull LinearLayout rootView, @NonNull CommonFragmentHeadBinding fragmentHead, @NonNull PolicyTextView registerPrivacy, @NonNull Button loginStyleSelectorGoogle, @NonNull Button loginStyleSelectorFacebook, @NonNull Button loginStyleSelectorEmail, @NonNull Button loginStyleSelectorVk, @NonNull Button loginStyleSelectorLine, @NonNull Button loginStyleSelectorKakao, @NonNull Button loginStyleSelectorGuest, @NonNull TextView textSdkVersion) {
    this.rootView = rootView;
    this.fragmentHead = fragmentHead;
    this.registerPrivacy = registerPrivacy;
    this.loginStyleSelectorGoogle = loginStyleSelectorGoogle;
    this.loginStyleSelectorFacebook = loginStyleSelectorFacebook;
    this.loginStyleSelectorEmail = loginStyleSelectorEmail;
    this.loginStyleSelectorVk = loginStyleSelectorVk;
    this.loginStyleSelectorLine = loginStyleSelectorLine;
    this.loginStyleSelectorKakao = loginStyleSelectorKakao;
    this.loginStyleSelectorGuest = loginStyleSelectorGuest;
    this.textSdkVersion = textSdkVersion;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginFragmentSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching and adding afterwards keeps bind's input the layout root itself;
    // with attachToParent true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.login_fragment_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginFragmentSelectBinding bind(@NonNull View rootView) {
    int id;
    // Ten lookups run in a fixed order: header, policy text, the seven buttons, then the version
    // text. The first null exits the block with id set to that view, so a layout lacking both the
    // Kakao and guest buttons reports login_style_selector_kakao.
    missingId: {
      id = R.id.fragment_head;
      View fragmentHead = rootView.findViewById(id);
      if (fragmentHead == null) {
        break missingId;
      }
      // The header is checked in full here, so a missing back, close or title view throws from
      // CommonFragmentHeadBinding.bind before the policy text is looked up.
      CommonFragmentHeadBinding binding_fragmentHead = CommonFragmentHeadBinding.bind(fragmentHead);

      id = R.id.register_privacy;
      PolicyTextView registerPrivacy = rootView.findViewById(id);
      if (registerPrivacy == null) {
        break missingId;
      }

      id = R.id.login_style_selector_google;
      Button loginStyleSelectorGoogle = rootView.findViewById(id);
      if (loginStyleSelectorGoogle == null) {
        break missingId;
      }

      id = R.id.login_style_selector_facebook;
      Button loginStyleSelectorFacebook = rootView.findViewById(id);
      if (loginStyleSelectorFacebook == null) {
        break missingId;
      }

      id = R.id.login_style_selector_email;
      Button loginStyleSelectorEmail = rootView.findViewById(id);
      if (loginStyleSelectorEmail == null) {
        break missingId;
      }

      id = R.id.login_style_selector_vk;
      Button loginStyleSelectorVk = rootView.findViewById(id);
      if (loginStyleSelectorVk == null) {
        break missingId;
      }

      id = R.id.login_style_selector_line;
      Button loginStyleSelectorLine = rootView.findViewById(id);
      if (loginStyleSelectorLine == null) {
        break missingId;
      }

      id = R.id.login_style_selector_kakao;
      Button loginStyleSelectorKakao = rootView.findViewById(id);
      if (loginStyleSelectorKakao == null) {
        break missingId;
      }

      id = R.id.login_style_selector_guest;
      Button loginStyleSelectorGuest = rootView.findViewById(id);
      if (loginStyleSelectorGuest == null) {
        break missingId;
      }

      id = R.id.text_sdk_version;
      TextView textSdkVersion = rootView.findViewById(id);
      if (textSdkVersion == null) {
        break missingId;
      }

      // The root cast means the layout's top element must be a LinearLayout; a different root
      // throws ClassCastException here.
      return new LoginFragmentSelectBinding((LinearLayout) rootView, binding_fragmentHead, registerPrivacy, loginStyleSelectorGoogle, loginStyleSelectorFacebook, loginStyleSelectorEmail, loginStyleSelectorVk, loginStyleSelectorLine, loginStyleSelectorKakao, loginStyleSelectorGuest, textSdkVersion);
    }
    // getResourceName gives the id in package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
