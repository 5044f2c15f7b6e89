package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated name of appcompat's AlertDialog, kept so that the screen's calls
 * compile as written. Its builder hands every call on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
public class c {

    public static class a {

        /**
         * The builder's parameters, as the screen sets them directly.
         */
        public static class Params {
            public Context a;
            /** The title. */
            public CharSequence f;
            /** The negative button's text. */
            public CharSequence l;
            /** The negative button's listener. */
            public DialogInterface.OnClickListener n;
        }

        public final Params a = new Params();
        private final AlertDialog.Builder builder;

        public a(final Context context) {
            builder = new AlertDialog.Builder(context);
            a.a = builder.getContext();
        }

        /** Sets the message. */
        public a b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(final View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button, labelled OK. */
        public a a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
