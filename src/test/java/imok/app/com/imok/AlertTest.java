/*
 * Drives the alert tab's green, yellow and red buttons and the wearable commands under
 * Robolectric, and checks what reaches the local backend, the SMS manager, the alarm manager and
 * the stored counters. Each test registers a user through AppTestBase, adds contacts or groups,
 * opens MainScreen with alertTab, acts, then waits with sent() or waitFor while the main looper
 * delivers the backend's answers. The red button's repeats are checked by finding its AlarmManager
 * entry and firing it by hand with fireRedAlarm, which then runs the service it starts.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;


import imok.app.com.imok.services.SendPeriodicalyMessageService;
import imok.app.com.imok.services.WearableService;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlertTest extends AppTestBase {

    /**
     * Kept in a field so a test can pause, stop, restart and resume the same activity to reach its
     * resume handling.
     */
    private ActivityController<MainScreen> controller;

    private MainScreen alertTab() {
        // setup runs create, start and resume; idling the main looper afterwards lets work posted
        // during startup finish before the test clicks.
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The text the backend took in its only message send. */
    private JSONObject sent() throws Exception {
        // Fails through waitFor's timeout unless the count is exactly one, so a test that expects
        // a second send must count with sends() instead.
        waitFor(() -> sends() == 1);
        // Each request line carries its JSON body, so the body is cut from the first brace onward.
        String line = backend.requests.stream().filter(r -> r.startsWith("POST /api/message/send")).findFirst().get();
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    /** The red button's repeating alarm, when one is scheduled. */
    private Optional<ShadowAlarmManager.ScheduledAlarm> redAlarm() {
        // Alarms are matched by the class in the PendingIntent's saved intent, so any other alarm
        // the app schedules is ignored.
        return alarms().getScheduledAlarms().stream().filter(a -> SendPeriodicalyMessageService.class.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst();
    }

    /** Fires the red button's alarm and runs the service that it starts, as the system would. */
    private void fireRedAlarm() {
        alarms().fireAlarm(redAlarm().get());
        // Firing the alarm only records a service start; the last matching start is taken, so each
        // firing runs its own newest intent, and the service is then created and given a start
        // command by hand.
        Intent started = shadowOf((android.app.Application) context).getAllStartedServices().stream()
                .filter(i -> SendPeriodicalyMessageService.class.getName().equals(i.getComponent().getClassName()))
                .reduce((first, last) -> last).get();
        Robolectric.buildService(SendPeriodicalyMessageService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void greenTapSendsOkThroughTheBackendAndSmsToWhomItAnswers() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        addContact("Caio", "+5511922222222");
        // The backend knows only the first number, so its answer lists the second one as needing
        // an SMS; the send names both contacts while the SMS goes to the second alone.
        backend.users.put("+5511911111111", "Bia");
        MainScreen screen = alertTab();
        screen.findViewById(R.id.okbutton).performClick();

        JSONObject message = sent();
        assertEquals(context.getString(R.string.okMsg), message.getString("text"));
        assertEquals(1, message.getInt("alert_level"));
        assertEquals(2, message.getJSONArray("to").length());
        waitFor(() -> lastSms() != null);
        assertEquals("+5511922222222", lastSms().getDestinationAddress());
        // A null service-centre address means the SMS goes through the default one.
        assertNull(lastSms().getScAddress());
        // The SMS text is the alert text followed by the app tag and the registered user's name in
        // parentheses.
        assertEquals(context.getString(R.string.okMsg) + " iOKAY App (Ana)", lastSms().getText());
        assertEquals(1, prefs().getNumVerde());
    }

    @Test
    public void alertsNeedContactsOrGroupsGoBySmsOfflineAndReachEnabledGroups() throws Exception {
        registerUser();
        MainScreen screen = alertTab();
        screen.findViewById(R.id.okbutton).performClick();
        // With neither contacts nor groups, the green tap only toasts and the red tap sends
        // nothing.
        assertEquals(context.getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.vermelho).performClick();
        assertEquals(0, sends());

        DatabaseManager db = new DatabaseManager(context);
        // One enabled and one disabled group, each with one member; only the enabled group's
        // member may appear among the recipients.
        for (boolean enabled : new boolean[]{true, false}) {
            Group group = new Group();
            group.setName(enabled ? "Familia" : "Trabalho");
            group.setEnabled(enabled);
            group.setMembers(new JSONArray().put(new JSONObject().put("name", enabled ? "Mae" : "Chefe")
                    .put("cel", enabled ? "+5511933333333" : "+5511944444444")).toString());
            db.createGroup(group);
        }
        screen.findViewById(R.id.okbutton).performLongClick();
        JSONObject message = sent();
        assertEquals(1, message.getJSONArray("to").length());
        assertEquals("+5511933333333", message.getJSONArray("to").getJSONObject(0).getString("phoneNumber"));
        // No location fix was simulated, so the long-press text ends with the location error
        // marker instead of a map link.
        assertTrue(message.getString("text").endsWith("[Location Error] - iOKAY App (Ana)"));

        // With no active network the next tap goes by SMS only: the send count stays at 1 and the
        // enabled group's member gets the text directly.
        shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.okbutton).performClick();
        assertEquals(1, sends());
        assertEquals("+5511933333333", lastSms().getDestinationAddress());
        assertNull(lastSms().getScAddress());
        // the repeating emergency reaches a user who has only groups
        screen.findViewById(R.id.vermelho).performClick();
        // The red repeat also reaches a user who has groups but no contacts, and each run of it
        // adds one to the red counter.
        fireRedAlarm();
        assertTrue(lastSms().getText().startsWith(prefs().getBadMsg()));
        assertEquals("+5511933333333", lastSms().getDestinationAddress());
        assertEquals(1, prefs().getNumVermelho());
    }

    @Test
    public void longPressSendsALinkToTheCurrentFix() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        MainScreen screen = alertTab();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        // The simulated fix is delivered on the main looper, so idling lets the screen record it
        // before the long press.
        shadowOf((LocationManager) context.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.okbutton).performLongClick();
        JSONObject message = sent();
        // The link is built from the fix's degrees as q=latitude,longitude, here -23.5,-46.6.
        assertTrue(message.getString("text").endsWith("https://maps.google.com/maps?q=-23.5,-46.6"));
        assertEquals(-23.5, message.getDouble("latitude"), 0);
    }

    @Test
    public void yellowTapSendsTheTypedTextAndLongPressCallsTheMainContact() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        MainScreen screen = alertTab();
        screen.findViewById(R.id.amarelo).performLongClick();
        // With no main contact set, the long press only toasts.
        assertEquals(context.getString(R.string.main_contact), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.amarelo).performClick();
        Intent dialogIntent = shadowOf(screen).getNextStartedActivity();
        // The yellow tap opens Settings_dialog with type 3, which the test fills and saves like a
        // user.
        assertEquals(3, dialogIntent.getIntExtra("type", 0));
        Settings_dialog dialog = Robolectric.buildActivity(Settings_dialog.class, dialogIntent).setup().get();
        ((EditText) dialog.findViewById(R.id.editText2)).setText("Estou atrasado, chego em 20 minutos, tudo bem!");
        dialog.findViewById(R.id.btn_setting_save).performClick();
        // An over-long text is refused with a toast and nothing is sent; the shorter text then
        // goes out as level 2.
        assertEquals(context.getString(R.string.muito_longa), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText2)).setText("Chego em 20 minutos");
        dialog.findViewById(R.id.btn_setting_save).performClick();
        JSONObject message = sent();
        assertEquals("Chego em 20 minutos", message.getString("text"));
        assertEquals(2, message.getInt("alert_level"));
        assertEquals(1, prefs().getNumAmarelo());

        Preferences prefs = prefs();
        prefs.setPrioritario("+5511911111111");
        updatePrefs(prefs);
        screen.findViewById(R.id.amarelo).performLongClick();
        // Once the main contact is set, the long press starts an ACTION_CALL to it from the
        // application rather than from the screen.
        Intent call = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+5511911111111", call.getDataString());
    }

    @Test
    public void redTapRepeatsByAlarmUntilTappedAgainAndLongPressCallsTheEmergencyNumber() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        MainScreen screen = alertTab();
        screen.findViewById(R.id.vermelho).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = redAlarm().get();
        // The red tap schedules a repeat every 45,000 ms whose first trigger is already due, and
        // sets callingTime.
        assertEquals(45000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis());
        assertTrue(DataContext.callingTime);
        // the tap sends through the alarm's first run, once
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After a short wait nothing has been sent yet: the tap itself sends nothing, and the
        // first send comes from the alarm's first run.
        assertEquals(0, sends());
        fireRedAlarm();
        assertEquals(3, sent().getInt("alert_level"));
        assertEquals(1, prefs().getNumVermelho());
        fireRedAlarm();
        waitFor(() -> sends() == 2);
        assertEquals(2, prefs().getNumVermelho());
        // A second tap cancels the alarm and clears callingTime.
        screen.findViewById(R.id.vermelho).performClick();
        assertFalse(redAlarm().isPresent());
        assertFalse(DataContext.callingTime);

        screen.findViewById(R.id.vermelho).performClick();
        controller.pause().stop();
        controller.restart().resume();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // With the repeat running, leaving the screen and coming back shows a dialog whose
        // positive button stops the repeat.
        assertTrue(ask.isShowing());
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(redAlarm().isPresent());
        assertFalse(DataContext.callingTime);

        screen.findViewById(R.id.vermelho).performLongClick();
        Intent call = shadowOf(screen.getApplication()).getNextStartedActivity();
        // A red long press calls the fixed emergency number the app dials.
        assertEquals("tel:190", call.getDataString());
    }

    @Test
    public void redTapWithoutRepeatSendsOnceCountsAndMinimises() throws Exception {
        Preferences prefs = registerUser();
        // A repeat time of 0 makes the red tap send once with no alarm, and the minimise option
        // sends the user to the home screen.
        prefs.setTempoRepeticao(0);
        prefs.setMinimizeApplicationOnEmergency(1);
        updatePrefs(prefs);
        addContact("Bia", "+5511911111111");
        MainScreen screen = alertTab();
        screen.findViewById(R.id.vermelho).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        sent();
        // The extra wait confirms that no second send follows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sends());
        assertFalse(redAlarm().isPresent());
        assertEquals(1, prefs().getNumVermelho());
    }

    @Test
    public void lowBatterySendsOncePerLowSpell() throws Exception {
        Preferences prefs = registerUser();
        prefs.setEnviarBatteria(0);
        updatePrefs(prefs);
        alertTab();
        addContact("Bia", "+5511911111111");
        // Two low readings in a row, 10% and then 8%, give one send; the level has to rise (20%)
        // and fall again (10%) before a second send.
        for (int level : new int[]{10, 8}) {
            context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        }
        assertEquals(context.getString(R.string.bateria), sent().getString("text"));
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        waitFor(() -> sends() == 2);
    }

    private void wear(String path, byte[] data) {
        // Delivers the path and optional bytes as extras and runs one start command, as a message
        // from the watch would.
        Intent intent = new Intent(context, WearableService.class).putExtra("path", path).putExtra("data", data);
        Robolectric.buildService(WearableService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void wearableCommandsActWithoutTheScreens() throws Exception {
        registerUser();
        wear(WearableService.OK_MSG, null);
        assertEquals(context.getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());
        addContact("Bia", "+5511911111111");
        // No screen has been opened, so there is no controller; each command must work without
        // one.
        assertNull(DataContext.imokController);
        wear(WearableService.YELLOW_MSG, "Tudo certo".getBytes("UTF-8"));
        assertEquals("Tudo certo", sent().getString("text"));
        wear(WearableService.BAD_MSG_LONG, null);
        assertEquals("tel:190", shadowOf((android.app.Application) context).getNextStartedActivity().getDataString());
        wear(WearableService.OK_MSG, null);
        wear(WearableService.BAD_MSG, null);
        wear(WearableService.OK_MSG_LONG, null);
        // These three commands bring the total to four sends, counting the earlier yellow one.
        waitFor(() -> sends() == 4);
        wear(WearableService.YELLOW_MSG_LONG, null);
        // As on the screen, a yellow long press without a main contact only toasts.
        assertEquals(context.getString(R.string.main_contact), ShadowToast.getTextOfLatestToast());
    }
}
