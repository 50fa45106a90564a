package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

/**
 * Typed handles to the views of item_phone_app, one row of the phone apps list.
 */
public final class ItemPhoneAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton appAction;

  @NonNull
  public final TextView appCategory;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appStatus;

  @NonNull
  public final TextView appTitle;

  private ItemPhoneAppBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton appAction,
      @NonNull TextView appCategory, @NonNull ImageView appIcon, @NonNull TextView appStatus,
      @NonNull TextView appTitle) {
    this.rootView = rootView;
    this.appAction = appAction;
    this.appCategory = appCategory;
    this.appIcon = appIcon;
    this.appStatus = appStatus;
    this.appTitle = appTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_phone_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneAppBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_action;
      MaterialButton appAction = ViewBindings.findChildViewById(rootView, id);
      if (appAction == null) {
        break missingId;
      }

      id = R.id.app_category;
      TextView appCategory = ViewBindings.findChildViewById(rootView, id);
      if (appCategory == null) {
        break missingId;
      }

      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_status;
      TextView appStatus = ViewBindings.findChildViewById(rootView, id);
      if (appStatus == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      return new ItemPhoneAppBinding((LinearLayout) rootView, appAction, appCategory, appIcon,
          appStatus, appTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
