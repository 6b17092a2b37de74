/*
 * Drives registration, the main screen that follows it, and the help overlay through Robolectric,
 * checking the SMS sent, the stored user and the requests seen by the base class's backend. Every
 * call to fill builds a fresh RegistrationForm and overwrites the shared controller, so the first
 * test can tear that form down before it builds MainScreen from the intent the form started. Work
 * that ends in a backend request is checked with waitFor rather than a plain assert, because it
 * lands apart from the local save.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import imok.app.com.imok.tutorial.Guide;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestBase {

    /**
     * Holds only the controller of the form most recently built by fill; the first test uses it to
     * pause, stop and destroy that form.
     */
    private ActivityController<RegistrationForm> controller;

    /**
     * Runs the full setup (create, start, resume) and only types into the three fields; no button
     * is pressed, so each caller picks the action to test.
     */
    private RegistrationForm fill(String name, String country, String phone) {
        controller = Robolectric.buildActivity(RegistrationForm.class).setup();
        RegistrationForm form = controller.get();
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.country)).setText(country);
        ((EditText) form.findViewById(R.id.input_phone)).setText(phone);
        return form;
    }

    @Test
    public void registersWithTheCodeFromTheSmsAndOpensTheMainScreenWithTheGuide() throws Exception {
        RegistrationForm form = fill("Ana", "55", "011987654321");
        // Typing country code 55 alone fills the country acronym, with no button press.
        assertEquals("BR", ((TextView) form.findViewById(R.id.sigla)).getText().toString());
        form.findViewById(R.id.btn_register_send_code).performClick();
        // Trace: "011987654321" loses its leading 0 and gets "+55" in front, giving
        // "+5511987654321".
        assertEquals("+5511987654321", lastSms().getDestinationAddress());
        assertNull(lastSms().getScAddress());
        // the host's en-US formatter shows the number with parentheses
        ((EditText) form.findViewById(R.id.input_phone)).setText("");
        ((EditText) form.findViewById(R.id.input_phone)).setText("2133334444");
        // The field shows the formatted text, yet the next send goes to "+552133334444", so the
        // parentheses, space and dash are stripped before the number is used.
        assertEquals("(213) 333-4444", ((EditText) form.findViewById(R.id.input_phone)).getText().toString());
        form.findViewById(R.id.btn_register_send_code).performClick();
        String sms = lastSms().getText();
        assertEquals("+552133334444", lastSms().getDestinationAddress());
        // Takes the code as the last five characters of the SMS, so the message must end with the
        // code.
        String code = sms.substring(sms.length() - 5);

        ((EditText) form.findViewById(R.id.input_code)).setText(code);
        form.findViewById(R.id.btn_contact_save).performClick();

        DatabaseManager db = new DatabaseManager(context);
        // A separate DatabaseManager reads what the form saved: the second number sent, and the
        // default OK message.
        assertEquals("+552133334444", db.getUser().getPhoneNumber());
        assertEquals(context.getString(R.string.okMsg), db.getPreferences().getOkMsg());
        db.close();
        waitFor(() -> backend.users.containsKey("+552133334444"));

        // The "first" extra marks a first launch; the same intent is then handed to MainScreen so
        // it sees that flag.
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("first", false));
        // The form is torn down before MainScreen is built, as it would be once it finished.
        controller.pause().stop().destroy();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class, main).setup().get();
        // the guide opens over the help overlay
        assertEquals(Guide.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Each getNextStartedActivity call consumes one recorded start, so these two asserts check
        // two separate launches.
        assertEquals(DescricaoTelaAlertasActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The device record for the new number also arrives only later, after MainScreen is up.
        waitFor(() -> backend.devices.containsKey("+552133334444"));
    }

    @Test
    public void badFieldsSendNoCodeAndAWrongCodeIsRefused() {
        // Empty name, unknown country 999 and a phone with letters: no SMS goes out, the acronym
        // shows "?" and each field carries its own error.
        RegistrationForm form = fill("", "999", "12ab");
        form.findViewById(R.id.btn_register_send_code).performClick();
        assertNull(lastSms());
        assertEquals("?", ((TextView) form.findViewById(R.id.sigla)).getText().toString());
        assertEquals(context.getString(R.string.name_required), ((EditText) form.findViewById(R.id.input_name)).getError().toString());
        assertEquals(context.getString(R.string.only_numbers_allowed), ((EditText) form.findViewById(R.id.input_phone)).getError().toString());
        assertEquals(context.getString(R.string.country_required), ((EditText) form.findViewById(R.id.country)).getError().toString());

        // A new form, so earlier errors don't carry over; six digits after the country code trip
        // the length error on save.
        form = fill("Ana", "55", "119876");
        form.findViewById(R.id.btn_contact_save).performClick();
        assertEquals(context.getString(R.string.phone_number_invalid_size), ((EditText) form.findViewById(R.id.input_phone)).getError().toString());

        form = fill("Ana", "55", "11987654321");
        form.findViewById(R.id.btn_register_send_code).performClick();
        ((EditText) form.findViewById(R.id.input_code)).setText("00000x");
        form.findViewById(R.id.btn_contact_save).performClick();
        assertEquals(context.getString(R.string.cogido_incorreto), ShadowToast.getTextOfLatestToast());
        assertEquals("empty", new DatabaseManager(context).getUser().getName());
    }

    @Test
    public void deviceRegistrationAnswerReachesTheWaitingForm() throws Exception {
        // The form is built before the user exists, so it is the one left waiting when the device
        // registration completes.
        RegistrationForm form = fill("Ana", "55", "11987654321");
        registerUser();
        com.onesignal.OneSignal.startInit(context).init();
        // Starting OneSignal and syncing its token sends the device record for the number
        // registerUser stored, "+5511900000000".
        new OneSignalTokenHelper(context).checkOneSignalTokenAndSync();
        waitFor(() -> backend.devices.containsKey("+5511900000000"));
        // The form closes itself only after that answer, then opens MainScreen.
        waitFor(() -> form.isFinishing());
        assertEquals(MainScreen.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopeningWithAStoredUserResendsItAndOpensTheMainScreen() throws Exception {
        registerUser();
        ActivityController<RegistrationForm> controller = Robolectric.buildActivity(RegistrationForm.class).setup();
        // With a user already stored, setup alone finishes the form and starts MainScreen; the
        // user is sent to the backend again.
        assertTrue(controller.get().isFinishing());
        Intent main = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        waitFor(() -> backend.users.containsKey("+5511900000000"));
    }

    @Test
    public void mainScreenShowsSixTabsOnTheAlertTabAndOpensAPushedMessage() throws Exception {
        registerUser();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        ActionBar bar = screen.getActionBar();
        // Six tabs, with the alert tab at index 2 selected first; creating the screen also starts
        // the Wi-Fi listener service and schedules an alarm.
        assertEquals(6, bar.getTabCount());
        assertEquals(context.getString(R.string.tab_alerta), bar.getSelectedTab().getText());
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals(imok.app.com.imok.services.IokayWifiListenerService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf((android.app.AlarmManager) screen.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);

        // Tab bar and pager stay in step both ways: picking tab 5 moves the pager, and moving the
        // pager to 1 selects tab 1.
        bar.selectTab(bar.getTabAt(5));
        assertEquals(5, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        // A messageId extra selects tab 0 and opens MessageDetail with that id under the key
        // "message_id".
        Intent push = new Intent(context, MainScreen.class).putExtra("messageId", 7);
        ActivityController<MainScreen> pushed = Robolectric.buildActivity(MainScreen.class, push).setup();
        MainScreen opened = pushed.get();
        assertEquals(0, opened.getActionBar().getSelectedNavigationIndex());
        Intent detail = shadowOf(opened).getNextStartedActivity();
        assertEquals(MessageDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("message_id", 0));
        // the message opens once however often the tabs change
        for (int tab : new int[]{3, 0, 5}) {
            opened.getActionBar().selectTab(opened.getActionBar().getTabAt(tab));
            // idleFor runs the delayed main-thread work, the two computeScroll calls end the
            // pager's scroll, and idle drains what they queue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int frame = 0; frame < 2; frame++) {
                opened.findViewById(R.id.pager).computeScroll(); // the frames that end the tab's scroll
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After three tab changes no further start was recorded, so message 7 was opened just
        // once.
        assertNull(shadowOf(opened).getNextStartedActivity());
        // a second push while the screen is up opens its own message
        pushed.newIntent(new Intent(context, MainScreen.class).putExtra("messageId", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(opened).getNextStartedActivity().getIntExtra("message_id", 0));
    }

    @Test
    public void helpOverlayShowsItsTextOpensTheGuideAndClosesOnATap() {
        DescricaoTelaAlertasActivity overlay = Robolectric.buildActivity(DescricaoTelaAlertasActivity.class).setup().get();
        TextView text = overlay.findViewById(R.id.text_envia_emergencia);
        // The overlay's text must contain "vermelho" and must not contain ":1".
        assertTrue(text.getText().toString().contains("vermelho"));
        assertTrue(!text.getText().toString().contains(":1"));
        overlay.findViewById(R.id.veja_mais_aqui).performClick();
        assertEquals(Guide.class.getName(), shadowOf(overlay).getNextStartedActivity().getComponent().getClassName());
        // A tap on the overlay's root view finishes it.
        overlay.findViewById(R.id.descricao_tela_alertas_id).performClick();
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void codeGoesThroughTheSmsGateway() throws Exception {
        NumberValidator validator = new NumberValidator(context);
        // The code goes through the gateway, not the phone's SMS: one form post whose To is the
        // number and whose Body is the greeting, a space, then the code getFcode returns.
        validator.sendCodeByTwiilo("+5511987654321", "Ana", "Bem-vindo");
        waitFor(() -> backend.gatewayTexts.size() == 1);
        assertEquals("+5511987654321", backend.gatewayTexts.get(0).get("To"));
        assertEquals("Bem-vindo " + validator.getFcode(), backend.gatewayTexts.get(0).get("Body"));
    }
}
