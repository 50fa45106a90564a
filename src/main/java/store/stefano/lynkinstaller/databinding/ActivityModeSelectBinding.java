/*
 * Binds the phone-mode chooser layout to typed fields. Each inflate overload turns the
 * activity_mode_select resource into a view tree and passes it to bind. bind looks up five
 * required children by id, then either builds the holder or throws, naming the first id it could
 * not find. The fields are final and set only through the private constructor, so every instance
 * comes from bind with all views present.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

public final class ActivityModeSelectBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnPhoneApps;

  @NonNull
  public final MaterialButton btnVehicleInstaller;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextView phoneAppsUpdateBadge;

  @NonNull
  public final TextView userNameText;

  private ActivityModeSelectBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnPhoneApps, @NonNull MaterialButton btnVehicleInstaller,
      @NonNull MaterialButton logoutButton, @NonNull TextView phoneAppsUpdateBadge,
      @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.btnPhoneApps = btnPhoneApps;
    this.btnVehicleInstaller = btnVehicleInstaller;
    this.logoutButton = logoutButton;
    this.phoneAppsUpdateBadge = phoneAppsUpdateBadge;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view that was inflated or passed to bind, cast to ScrollView there.
    return rootView;
  }

  @NonNull
  public static ActivityModeSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModeSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from it
    // without adding the view. Adding happens on its own below, so a null parent is allowed when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.activity_mode_select, parent, false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent, since this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModeSelectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is reported below.
    int id;
    missingId: {
      // Lookups run in a fixed order, so the first gap decides the message. If both logout_button
      // and user_name_text are absent, the exception names logout_button.
      id = R.id.btn_phone_apps;
      MaterialButton btnPhoneApps = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneApps == null) {
        break missingId;
      }

      id = R.id.btn_vehicle_installer;
      MaterialButton btnVehicleInstaller = ViewBindings.findChildViewById(rootView, id);
      if (btnVehicleInstaller == null) {
        break missingId;
      }

      id = R.id.logout_button;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.phone_apps_update_badge;
      TextView phoneAppsUpdateBadge = ViewBindings.findChildViewById(rootView, id);
      if (phoneAppsUpdateBadge == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The cast is not checked beforehand, so a layout whose top element is not a ScrollView
      // throws ClassCastException here rather than the missing-view error.
      return new ActivityModeSelectBinding((ScrollView) rootView, btnPhoneApps,
          btnVehicleInstaller, logoutButton, phoneAppsUpdateBadge, userNameText);
    }
    // Turns the numeric id into its full package:type/name form so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
