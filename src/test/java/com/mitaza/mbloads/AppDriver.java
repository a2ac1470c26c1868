package com.mitaza.mbloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.mitaza.mbloads.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import mbloads.stub.StubServer;

/**
 * Runs the app as its host does: SplashActivity first, then each activity it starts, against the
 * stub server (started once per Robolectric sandbox on a free port, which mbloads.base_url then
 * names for that sandbox's WSConstants; re-seeded for every driver). AsyncTasks run on the main
 * thread, so an action is finished once the looper is idle.
 */
public class AppDriver {

    private static StubServer server;

    public Activity activity;

    public AppDriver() {
        if (server == null) {
            server = StubServer.start(Integer.getInteger("mbloads.stub.port", 0));
        }
        System.setProperty("mbloads.base_url", "http://127.0.0.1:" + server.port() + "/api/v3/");
        server.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The stub backend this driver's app talks to. */
    public StubServer server() {
        return server;
    }

    /** Starts the launcher activity and follows the activities it opens. */
    public AppDriver launch() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return settle();
    }

    /** Runs what is queued, lets delays pass, and moves to any activity that was started. */
    public AppDriver settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                return this;
            }
            open(next);
        }
        return this;
    }

    /** Opens an activity from an intent, reusing a singleTop one on top as the platform does. */
    public AppDriver open(Intent intent) {
        if (intent.getComponent() == null) {
            return this;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activity = controller.setup().get();
        } catch (ClassNotFoundException e) {
            // Not one of the app's activities (a share chooser, a web page): nothing to open here.
        }
        return this;
    }

    /** The shown view with this id, in the dialog on top first; hidden fragments' views are skipped. */
    public View view(int id) {
        Dialog dialog = dialog();
        View view = dialog == null ? null : shown(dialog.getWindow().getDecorView(), id);
        if (view == null) {
            view = shown(activity.getWindow().getDecorView(), id);
        }
        if (view == null) {
            throw new AssertionError("no view " + name(id) + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver click(int id) {
        view(id).performClick();
        return settle();
    }

    /** Taps row n of a ListView or RecyclerView. */
    public AppDriver row(int listId, int n) {
        View list = view(listId);
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.measure(0, 0);
            recycler.layout(0, 0, 480, 4000);
            recycler.findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getAdapter().getView(n, null, adapterView), n, adapterView.getItemIdAtPosition(n));
        }
        return settle();
    }

    /** Chooses item n of a Spinner. */
    public AppDriver select(int id, int n) {
        ((AdapterView<?>) view(id)).setSelection(n);
        return settle();
    }

    /** Signs in through the entry screen and the sign-in form, as a user does. */
    public AppDriver signIn(String email, String password, boolean contractor) {
        launch().click(R.id.fragment_login_btnSignIn);
        if (contractor) {
            click(R.id.radioBtnContractor);
        }
        return type(R.id.fragment_login_etEmailId, email).type(R.id.fragment_login_etPassword, password)
                .click(R.id.fragment_login_btnSignIn);
    }

    public AppDriver type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return this;
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The message of the alert on top, or null. */
    public String alert() {
        Dialog dialog = dialog();
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    /** Presses the alert's OK button. */
    public AppDriver ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return settle();
    }

    /** Back: pops the fragment back stack as the platform does, or else leaves the activity. */
    public AppDriver back() {
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            activity.onBackPressed();
        }
        return settle();
    }

    /** What the screen shows: each visible text with its view id, the top dialog last. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            out.append(name(view.getId())).append(": ").append(((TextView) view).getText()).append(state).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private String name(int id) {
        try {
            return id == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public void picture(String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        Bitmap bitmap = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
