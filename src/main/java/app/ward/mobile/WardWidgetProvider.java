/*
 * Draws the home-screen widgets from shared preferences and turns their complete and snooze taps
 * into state changes. render fills one widget from the stored fields and wires its clicks: the
 * root opens MainActivity, and on non-small layouts the buttons send broadcasts back to this
 * class. onReceive handles those broadcasts by appending an action to the pendingActions queue
 * that WardDevicePlugin drains and updating the labels. It then calls updateAll, which sends
 * update broadcasts to each provider class so that onUpdate re-renders every placed widget.
 */
package app.ward.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared RemoteViews provider for the Wird home-screen widgets. */
public class WardWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast actions sent by the widget buttons and recognised in onReceive.
     */
    private static final String ACTION_COMPLETE = "app.ward.mobile.WIDGET_COMPLETE";
    private static final String ACTION_SNOOZE = "app.ward.mobile.WIDGET_SNOOZE";

    /**
     * Preferences file shared with WardDevicePlugin, which writes the displayed fields and drains
     * pendingActions.
     */
    public static final String PREFS = "wird_widget_state";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            render(context, manager, widgetId);
        }
    }

    /**
     * render compares this layout with the wide and small layouts to decide which extra fields and
     * buttons to bind, so overriding it changes both the layout and that choice.
     */
    protected int layoutResource() {
        return R.layout.ward_widget;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts such as update to onUpdate; only
        // the two custom actions continue below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!ACTION_COMPLETE.equals(action) && !ACTION_SNOOZE.equals(action)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Empty when no habit is stored, and the empty id is queued as it is.
        String habitId = preferences.getString("nextHabitId", "");
        queueAction(preferences, ACTION_COMPLETE.equals(action) ? "complete" : "snooze", habitId);
        // Completing copies the next title into the last-done fields and sets fixed labels for the
        // last and next times.
        if (ACTION_COMPLETE.equals(action)) {
            String title = preferences.getString("nextTitle", "ورد اليوم");
            preferences.edit()
                    .putString("lastTitle", title)
                    .putString("lastTimeLabel", "أُنجز الآن")
                    .putString("nextTimeLabel", "تم تسجيل الإنجاز")
                    .apply();
        } else {
            String title = preferences.getString("nextTitle", "وردك القادم");
            // Snooze passes the title and id to WardWidgetReminderReceiver.schedule and only
            // changes the time label, leaving the next title as it is.
            WardWidgetReminderReceiver.schedule(context, title, habitId);
            preferences.edit()
                    .putString("nextTimeLabel", "سنذكّرك بعد ١٠ دقائق")
                    .apply();
        }
        // Redraws every widget so the new labels show; apply() has already updated the in-memory
        // values that render reads.
        updateAll(context);
    }

    private void render(Context context, AppWidgetManager manager, int widgetId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int layout = layoutResource();
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        String nextTitle = preferences.getString("nextTitle", "لا يوجد تذكير قريب");
        String nextTime = preferences.getString("nextTimeLabel", "خذ لحظة هادئة");
        int progress = preferences.getInt("progressPercent", 0);
        views.setTextViewText(R.id.widget_next_title, nextTitle);
        views.setTextViewText(R.id.widget_next_time, nextTime);
        // With a maximum of 100, a stored 40 fills 40% of the bar.
        views.setProgressBar(R.id.widget_progress, 100, progress, false);
        // Only the wide layout has the last-done views, so they are set only there.
        if (layout == R.layout.ward_widget_wide) {
            views.setTextViewText(R.id.widget_last_title,
                    preferences.getString("lastTitle", "ابدأ خيط اليوم"));
            views.setTextViewText(R.id.widget_last_time,
                    preferences.getString("lastTimeLabel", "لم يُسجل إنجاز بعد"));
        }

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is offset by the widget id so each widget gets its own PendingIntent.
        PendingIntent openPending = PendingIntent.getActivity(
                context,
                widgetId + 9400,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPending);
        // The small layout has no complete or snooze buttons, so only the root click is wired
        // there.
        if (layout != R.layout.ward_widget_small) {
            views.setOnClickPendingIntent(
                    R.id.widget_complete,
                    broadcast(context, widgetId, ACTION_COMPLETE));
            views.setOnClickPendingIntent(
                    R.id.widget_snooze,
                    broadcast(context, widgetId, ACTION_SNOOZE));
        }
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Asks each provider class to redraw its placed widgets by broadcasting the standard update
     * with their ids; a class with no placed widgets is skipped.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = new Class<?>[] {
            WardWidgetProvider.class,
            WardWidgetSmallProvider.class,
            WardWidgetWideProvider.class
        };
        for (Class<?> provider : providers) {
            ComponentName name = new ComponentName(context, provider);
            int[] ids = manager.getAppWidgetIds(name);
            if (ids.length > 0) {
                Intent update = new Intent(context, provider)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(update);
            }
        }
    }

    /**
     * Both intents target this class whichever provider drew the widget, so every layout's buttons
     * reach this onReceive. The request code adds the action's hash, with its sign bit cleared, to
     * the widget id, giving each widget and action its own code.
     */
    private static PendingIntent broadcast(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, WardWidgetProvider.class).setAction(action);
        return PendingIntent.getBroadcast(
                context,
                widgetId + (action.hashCode() & Integer.MAX_VALUE),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Appends an object with type, habitId and createdAt in epoch milliseconds to the JSON array
     * in pendingActions by read-modify-write; on any parse or JSON error the action is dropped.
     */
    private static void queueAction(SharedPreferences preferences, String type, String habitId) {
        try {
            JSONArray actions =
                    new JSONArray(preferences.getString("pendingActions", "[]"));
            JSONObject action = new JSONObject();
            action.put("type", type);
            action.put("habitId", habitId);
            action.put("createdAt", System.currentTimeMillis());
            actions.put(action);
            preferences.edit().putString("pendingActions", actions.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
