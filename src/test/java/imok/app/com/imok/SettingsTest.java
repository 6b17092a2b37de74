/*
 * Exercises the settings and useful-phones tabs of MainScreen, and the reset confirmation, on
 * pages opened through the base class's openTab. tab must run first: it records the hosting
 * MainScreen, and dialogFrom reads from that screen the intent a row click started, then builds
 * the dialog from it, since a click only records the start. save chains those two steps for a text
 * setting. Results are read back through fresh DatabaseManager instances or the base class's
 * prefs.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import imok.app.com.imok.tutorial.Guide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Set by tab; dialogFrom and the started-activity checks read from it, so it is stale until
     * tab has run.
     */
    private MainScreen screen;

    private View tab(int index, Class<? extends Fragment> type) {
        Fragment page = openTab(index, type);
        screen = (MainScreen) page.getActivity();
        return page.getView();
    }

    /**
     * The click only records the dialog's intent; the Settings_dialog is built from that intent
     * here.
     */
    private Settings_dialog dialogFrom(View row) {
        row.performClick();
        return Robolectric.buildActivity(Settings_dialog.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * Opens the row's dialog, types into its text box and presses save; used for the four text
     * settings.
     */
    private void save(View settings, int row, String text) {
        Settings_dialog dialog = dialogFrom(settings.findViewById(row));
        ((EditText) dialog.findViewById(R.id.editText2)).setText(text);
        dialog.findViewById(R.id.btn_setting_save).performClick();
    }

    @Test
    public void settingsRowsOpenTheirDialogsAndSave() {
        registerUser();
        // One stored message gives the delete-messages row something to remove; that delete is
        // later checked by a count of 0.
        new DatabaseManager(context).createMessage(message());
        View settings = tab(5, PreferencesFragment.class);

        save(settings, R.id.okmsg, "Tudo bem por aqui");
        save(settings, R.id.badmsg, "Socorro!");
        save(settings, R.id.emergencynum, "112");
        save(settings, R.id.ssid, "CasaWifi");
        Settings_dialog dialog = dialogFrom(settings.findViewById(R.id.tempo_repeticao));
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The repeat-time picker is visible and starts at 45; after it is set to 90 and saved, the
        // toast reads "alterado" and 90 is stored.
        assertEquals(45, picker.getValue());
        picker.setValue(90);
        dialog.findViewById(R.id.btn_setting_save).performClick();
        assertEquals(context.getString(R.string.alterado), ShadowToast.getTextOfLatestToast());

        Preferences prefs = prefs();
        assertEquals("Tudo bem por aqui", prefs.getOkMsg());
        assertEquals("Socorro!", prefs.getBadMsg());
        assertEquals("112", prefs.getEmergencyNumber());
        assertEquals("CasaWifi", prefs.getHomeSSID());
        assertEquals(90, prefs.getTempoRepeticao());

        // Confirm-only dialogs act on their save button: one deletes every message, the other
        // restores the places, leaving 3.
        dialogFrom(settings.findViewById(R.id.excluir_mensagens)).findViewById(R.id.btn_setting_save).performClick();
        assertEquals(0, new DatabaseManager(context).getMessages().size());
        dialogFrom(settings.findViewById(R.id.restore)).findViewById(R.id.btn_setting_save).performClick();
        assertEquals(3, new DatabaseManager(context).getAllplaces().size());

        settings.findViewById(R.id.ajuda).performClick();
        assertEquals(Guide.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private Message message() {
        Message message = new Message();
        message.setText("Oi");
        message.setFrom("+5511911111111");
        // An empty sender name.
        message.setFromName("");
        message.setDate(new java.util.Date());
        return message;
    }

    @Test
    public void mainContactIsChosenFromTheListAndNeedsContacts() {
        registerUser();
        View settings = tab(5, PreferencesFragment.class);
        settings.findViewById(R.id.prioritario).performClick();
        // With no contacts, the main-contact row shows a toast instead of opening the list.
        assertEquals(context.getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());

        addContact("Bia", "+5511911111111");
        addContact("Caio", "+5511922222222");
        settings.findViewById(R.id.prioritario).performClick();
        Contatos_list choose = Robolectric.buildActivity(Contatos_list.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = choose.findViewById(R.id.listView);
        // Row 1 is "Caio", the second contact added; clicking it stores his number as the main
        // contact and closes the list.
        assertEquals("Caio", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtNome)).getText().toString());
        list.performItemClick(null, 1, 1);
        assertEquals("+5511922222222", prefs().getPrioritario());
        assertTrue(choose.isFinishing());
    }

    @Test
    public void switchesStoreTheirFlagsAndShowThemAgain() {
        registerUser();
        View settings = tab(5, PreferencesFragment.class);
        // Starting state: switch2 off, switch5 on; the loop clicks each of the five switches once.
        assertFalse(((Switch) settings.findViewById(R.id.switch2)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switch5)).isChecked());
        for (int id : new int[]{R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5}) {
            settings.findViewById(id).performClick();
        }
        Preferences prefs = prefs();
        assertEquals(1, prefs.getHideAlerta());
        assertEquals(0, prefs.getEnviarBatteria());
        assertEquals(0, prefs.getEnviarCheguei());
        assertEquals(1, prefs.getMinimizeApplicationOnEmergency());
        assertEquals(0, prefs.getKeepLocation());

        // Calling tab again builds a new view from storage, showing switch1 and switch2 on and
        // switch5 off.
        settings = tab(5, PreferencesFragment.class);
        assertTrue(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switch2)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch5)).isChecked());
    }

    @Test
    public void resetWipesEverythingAndCloseAppWhileCancelKeepsIt() {
        registerUser();
        addContact("Bia", "+5511911111111");
        View settings = tab(5, PreferencesFragment.class);

        settings.findViewById(R.id.reset).performClick();
        // The reset question is started for a result; peek leaves the intent queued, and it is
        // reused for the cancel and Back runs.
        Intent ask = shadowOf(screen).peekNextStartedActivityForResult().intent;
        ActivityController<ResetConfirm> cancel = Robolectric.buildActivity(ResetConfirm.class, ask).setup();
        cancel.get().findViewById(R.id.btn_reset_cancel).performClick();
        // Cancel leaves the one contact in place.
        assertEquals(1, new DatabaseManager(context).getAllAnjos().size());
        // Back on the question erases nothing and leaves the app open
        ResetConfirm back = Robolectric.buildActivity(ResetConfirm.class, ask).setup().get();
        back.onBackPressed();
        // The Back result code is handed to the screen with receiveResult; the screen stays open
        // and the contact stays.
        shadowOf(screen).receiveResult(ask, shadowOf(back).getResultCode(), null);
        assertFalse(screen.isFinishing());
        assertEquals(1, new DatabaseManager(context).getAllAnjos().size());

        settings.findViewById(R.id.reset).performClick();
        ask = shadowOf(screen).peekNextStartedActivityForResult().intent;
        ResetConfirm confirm = Robolectric.buildActivity(ResetConfirm.class, ask).setup().get();
        confirm.findViewById(R.id.btn_reset_confirm).performClick();
        // Confirm's result closes the screen and wipes contacts and preferences, and the user's
        // name becomes "empty".
        shadowOf(screen).receiveResult(ask, shadowOf(confirm).getResultCode(), null);
        assertTrue(screen.isFinishing());
        DatabaseManager db = new DatabaseManager(context);
        assertEquals(0, db.getAllAnjos().size());
        assertEquals(null, db.getPreferences());
        assertEquals("empty", db.getUser().getName());
    }

    @Test
    public void languageChangeResetsTheDefaultMessages() {
        Preferences prefs = registerUser();
        prefs.setOkMsg("Minha mensagem");
        updatePrefs(prefs);
        // A stored language that differs from the running one makes MainScreen setup put the
        // default OK message back over the custom one.
        context.getSharedPreferences("iokay", Context.MODE_PRIVATE).edit().putString("lang", "xx").commit();
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals(context.getString(R.string.okMsg), prefs().getOkMsg());
    }

    @Test
    public void usefulPhonesListBrazilsNumbersOrThreeAndDial() {
        registerUser();
        LinearLayout rows = tab(3, UsefulPhones.class).findViewById(R.id.container);
        // With no network country set, three rows; the first is the police entry.
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals(context.getString(R.string.teluteis_cops), ((TextView) first.findViewById(R.id.nome)).getText().toString());
        first.findViewById(R.id.click).performClick();
        // A tap on the row shows "hide" and keeps "hide2" gone; the call button starts a dial of
        // tel:190 on the application context.
        assertEquals(View.VISIBLE, first.findViewById(R.id.hide).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.hide2).getVisibility());
        first.findViewById(R.id.call).performClick();
        assertEquals("tel:190", shadowOf((android.app.Application) context).getNextStartedActivity().getDataString());

        // A Brazilian network country gives nine rows, with "SAMU" third.
        shadowOf((TelephonyManager) context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("br");
        rows = tab(3, UsefulPhones.class).findViewById(R.id.container);
        assertEquals(9, rows.getChildCount());
        assertEquals("SAMU", ((TextView) rows.getChildAt(2).findViewById(R.id.nome)).getText().toString());
    }
}
