// Small stand-in for the Android Support Library's v7 AlertDialog.Builder, with the
// obfuscated member names the callers use (Google's repository is unreachable here);
// builds a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    // The builder's params: `a` the Context, `f` the title.
    public static class AlertParams {
        public final Context a;
        public CharSequence f;

        AlertParams(final Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final AlertParams a;
        private final android.app.AlertDialog.Builder builder;

        public Builder(final Context context) {
            a = new AlertParams(context);
            builder = new android.app.AlertDialog.Builder(context);
        }

        // Message.
        public Builder b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        // Positive (OK) button.
        public Builder a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        // Negative (Cancel) button.
        public Builder b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        // Content view.
        public Builder a(final View view) {
            builder.setView(view);
            return this;
        }

        // Creates the dialog.
        public android.app.AlertDialog a() {
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            return builder.create();
        }
    }
}
