/*
 * Holds typed references to the app-list screen's views. inflate builds the activity_phone_apps
 * tree and hands it to bind. bind finds six required children by id and fails fast with the first
 * absent id's resource name. Callers reach the list, badge, status, empty-state and refresh
 * controls through the public final fields, and reach the container through getRoot.
 */
package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

public final class ActivityPhoneAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView appsRecycler;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView updatesBadge;

  @NonNull
  public final TextView userNameText;

  private ActivityPhoneAppsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView appsRecycler, @NonNull TextView emptyText,
      @NonNull MaterialButton refreshButton, @NonNull TextView statusText,
      @NonNull TextView updatesBadge, @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.appsRecycler = appsRecycler;
    this.emptyText = emptyText;
    this.refreshButton = refreshButton;
    this.statusText = statusText;
    this.updatesBadge = updatesBadge;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Gives back the LinearLayout that bind received, so the activity can pass it to
    // setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityPhoneAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the result is a standalone tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; actual attachment is decided by the flag below.
    View root = inflater.inflate(R.layout.activity_phone_apps, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneAppsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is reported below.
    int id;
    missingId: {
      // Checks happen top to bottom. With apps_recycler present but empty_text and status_text
      // missing, the exception reports empty_text.
      id = R.id.apps_recycler;
      RecyclerView appsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (appsRecycler == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.updates_badge;
      TextView updatesBadge = ViewBindings.findChildViewById(rootView, id);
      if (updatesBadge == null) {
        break missingId;
      }

      id = R.id.user_name_text;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The root must really be a LinearLayout; any other layout root fails this cast with
      // ClassCastException.
      return new ActivityPhoneAppsBinding((LinearLayout) rootView, appsRecycler, emptyText,
          refreshButton, statusText, updatesBadge, userNameText);
    }
    // Resolves the id stored when the block was left into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
