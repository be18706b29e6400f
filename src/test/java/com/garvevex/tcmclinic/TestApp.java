package com.garvevex.tcmclinic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests. Robolectric makes a new application for every test, but the app's static
 * singletons outlive it: those that hold a Context are cleared here, so each test starts as a
 * fresh install would.
 */
public final class TestApp {
    private TestApp() {
    }

    /** Clears the singletons and starts the launcher activity, which opens the database. */
    public static MainActivity start() {
        clear(DatabaseHelper.class, "instance");
        clear(BackupManager.class, "instance");
        // FileProvider caches its roots, and each test has another files folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Premium as a verified purchase would set it; only the tests do this. */
    public static void setPremium() {
        MyApplication.getInstance().setBusy(true);
    }

    /** Starts, through Robolectric, the activity that {@code from} last started. */
    public static <T extends Activity> ActivityController<T> followNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The view under {@code root} that shows exactly this text. */
    public static View viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return found.get(0);
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
