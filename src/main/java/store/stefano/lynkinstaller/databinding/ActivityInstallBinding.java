package store.stefano.lynkinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import store.stefano.lynkinstaller.R;

/**
 * Typed handles to the views of activity_install.
 */
public final class ActivityInstallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText hostInput;

  @NonNull
  public final MaterialButton installButton;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  @NonNull
  public final MaterialButton pairButton;

  @NonNull
  public final EditText pairCodeInput;

  @NonNull
  public final EditText pairPortInput;

  @NonNull
  public final EditText portInput;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final MaterialButton uninstallButton;

  private ActivityInstallBinding(@NonNull LinearLayout rootView, @NonNull EditText hostInput,
      @NonNull MaterialButton installButton, @NonNull ScrollView logScroll,
      @NonNull TextView logText, @NonNull MaterialButton pairButton,
      @NonNull EditText pairCodeInput, @NonNull EditText pairPortInput, @NonNull EditText portInput,
      @NonNull TextView resultText, @NonNull MaterialButton uninstallButton) {
    this.rootView = rootView;
    this.hostInput = hostInput;
    this.installButton = installButton;
    this.logScroll = logScroll;
    this.logText = logText;
    this.pairButton = pairButton;
    this.pairCodeInput = pairCodeInput;
    this.pairPortInput = pairPortInput;
    this.portInput = portInput;
    this.resultText = resultText;
    this.uninstallButton = uninstallButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInstallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_install, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInstallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.host_input;
      EditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.install_button;
      MaterialButton installButton = ViewBindings.findChildViewById(rootView, id);
      if (installButton == null) {
        break missingId;
      }

      id = R.id.log_scroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.log_text;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.pair_button;
      MaterialButton pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.pair_code_input;
      EditText pairCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (pairCodeInput == null) {
        break missingId;
      }

      id = R.id.pair_port_input;
      EditText pairPortInput = ViewBindings.findChildViewById(rootView, id);
      if (pairPortInput == null) {
        break missingId;
      }

      id = R.id.port_input;
      EditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.result_text;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.uninstall_button;
      MaterialButton uninstallButton = ViewBindings.findChildViewById(rootView, id);
      if (uninstallButton == null) {
        break missingId;
      }

      return new ActivityInstallBinding((LinearLayout) rootView, hostInput, installButton,
          logScroll, logText, pairButton, pairCodeInput, pairPortInput, portInput, resultText,
          uninstallButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
