/*
 * Robolectric tests for the message flow: messages are written straight into the database, then
 * the messages tab, the detail activity and the push receiver are driven, and their views, map,
 * started intents, toasts and notifications are checked. Most tests call registerUser from the
 * shared base first. The store helper's return value is what later assertions compare with the
 * message_id extra of started intents. The map is read back through getMapAsync, so assertions on
 * it rely on the callback having run before that call returns.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.GoogleMap;

import imok.app.com.imok.services.OneSignalReceiver;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

    /**
     * Builds a message with a fixed sender name and date and saves it, returning whatever
     * createMessage returns; the tests use that value as the message's id.
     */
    private int store(String text, String from, double lat, double lng, int level, boolean situation) {
        Message message = new Message();
        message.setText(text);
        message.setFrom(from);
        message.setFromName("Caio");
        message.setLatitude(lat);
        message.setLongitude(lng);
        message.setAlertLevel(level);
        message.setRequestSituation(situation);
        // Every stored message gets this same date, so the newest-first order asserted in the list
        // test cannot come from the date.
        message.setDate(new Date(0));
        return new DatabaseManager(context).createMessage(message);
    }

    /**
     * The one-element array lets the lambda write to a local; the result stays null if the
     * callback has not run by the time getMapAsync returns.
     */
    private GoogleMap mapOf(MessageDetail detail) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void messagesTabListsNewestFirstOpensDetailAndDeletesTheSelected() {
        registerUser();
        store("Estou bem!", "+5511911111111", 0, 0, 1, false);
        // Stored second and with non-zero coordinates, so it is expected at row 0 with its
        // location mark visible.
        int newest = store("Socorro", "+5511922222222", -23.5, -46.6, 3, false);
        MensagensFragment tab = openTab(0, MensagensFragment.class);
        MainScreen screen = (MainScreen) tab.getActivity();
        ListView list = tab.getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Socorro", ((TextView) row.findViewById(R.id.txtNome)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.location).getVisibility());
        // This field shows the sender name "Caio" set by store, not the sender's number.
        assertEquals("Caio", ((TextView) row.findViewById(R.id.txt_num)).getText().toString());

        // A plain click starts the detail screen with the clicked message's id as the message_id
        // extra.
        list.performItemClick(row, 0, 0);
        assertEquals(newest, shadowOf(screen).getNextStartedActivity().getIntExtra("message_id", 0));

        ImageView delete = tab.getView().findViewById(R.id.lixeira);
        assertEquals(android.R.drawable.ic_menu_delete, shadowOf(delete.getDrawable()).getCreatedFromResId());
        // With no row selected, the trash icon only shows the select-a-message toast.
        delete.performClick();
        assertEquals(context.getString(R.string.selecione_msg), ShadowToast.getTextOfLatestToast());
        // A long click selects row 0; the next trash click then starts Settings_dialog with type 9
        // instead of deleting at once.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        tab.getView().findViewById(R.id.lixeira).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(9, ask.getIntExtra("type", 0));
        // Pressing save in that dialog deletes the selected "Socorro", leaving only the first
        // stored message.
        Robolectric.buildActivity(Settings_dialog.class, ask).setup().get().findViewById(R.id.btn_setting_save).performClick();
        assertEquals(1, new DatabaseManager(context).getMessages().size());
        assertEquals("Estou bem!", new DatabaseManager(context).getMessages().get(0).getText());
    }

    @Test
    public void scrollingShowsTheLocationAndAlertMarksOnlyOnMessagesThatHaveThem() {
        registerUser();
        // Messages 0 to 8 have zero coordinates and level 0, while 9 to 11 have a location and
        // level 3, so the rows seen after scrolling mix both kinds.
        for (int i = 0; i < 12; i++) {
            store("Mensagem " + i, "+5511911111111", i < 9 ? 0 : -23.5, i < 9 ? 0 : -46.6, i < 9 ? 0 : 3, false);
        }
        ListView list = openTab(0, MensagensFragment.class).getView().findViewById(R.id.listView);
        // Forty scrolls of 50 pixels, 2000 in all, reach the end of the 12-row list, which the
        // last visible position of 11 confirms.
        for (int step = 0; step < 40; step++) {
            list.scrollListBy(50);
        }
        assertEquals(11, list.getLastVisiblePosition());
        // Rows are recycled while scrolling, so each visible child is checked against the message
        // at its own position; a reused view that kept its earlier message's marks would fail
        // here.
        for (int i = 0; i < list.getChildCount(); i++) {
            Message message = (Message) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            assertEquals(message.getLatitude() != 0 ? View.VISIBLE : View.GONE,
                    list.getChildAt(i).findViewById(R.id.location).getVisibility());
            assertEquals(message.getAlertLevel() != 0 ? View.VISIBLE : View.GONE,
                    list.getChildAt(i).findViewById(R.id.alert).getVisibility());
        }
    }

    @Test
    public void detailShowsSenderAndARedMarkerAndRoutesFromTheCurrentFixToTheSender() throws Exception {
        registerUser();
        int id = store("Socorro", "+5511922222222", -23.5, -46.6, 3, false);
        Intent open = new Intent(context, MessageDetail.class).putExtra("message_id", id);
        MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, open).setup().get();
        assertEquals("+5511922222222", ((TextView) detail.findViewById(R.id.txt_from)).getText().toString());
        assertEquals("Socorro", ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());
        // The title is hidden because this message is not a situation request.
        assertEquals(View.GONE, detail.findViewById(R.id.title_message).getVisibility());
        GoogleMap map = mapOf(detail);
        assertEquals(1, map.getMarkers().size());
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(0).getIcon().getHue(), 0);
        assertEquals(-23.5, map.getCameraTarget().latitude, 0);

        // Before any location fix exists, the route button only shows the incorrect-location
        // toast.
        detail.findViewById(R.id.traceroute).performClick();
        assertEquals(context.getString(R.string.localizacao_atual_incorreta), ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-22.9);
        fix.setLongitude(-43.2);
        // The simulated GPS fix is delivered once the main looper is idled, giving the activity a
        // current position.
        shadowOf((LocationManager) context.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.traceroute).performClick();
        // The route starts at the fix and ends at the stored coordinates: saddr -22.9,-43.2 and
        // daddr -23.5,-46.6.
        assertEquals("http://maps.google.com/maps?saddr=-22.9,-43.2&daddr=-23.5,-46.6",
                shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.close).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void situationRequestShowsItsTitleAndNoMap() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        // Level 4 with requestSituation set and zero coordinates; Bia is a saved contact with this
        // number, so the sender line shows the name, a dash and the number.
        int id = store("Como você está?", "+5511911111111", 0, 0, 4, true);
        MessageDetail detail = Robolectric.buildActivity(MessageDetail.class,
                new Intent(context, MessageDetail.class).putExtra("message_id", id)).setup().get();
        assertEquals("Bia - +5511911111111", ((TextView) detail.findViewById(R.id.txt_from)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_message).getVisibility());
        // The map fragment is hidden and given no marker.
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.map).isHidden());
        assertEquals(0, mapOf(detail).getMarkers().size());
    }

    /**
     * Wraps a JSON payload as the custom field of the data bundle carried by the broadcast intent
     * the receiver is given; the title reappears below as the text of a notification.
     */
    private Intent push(String custom) {
        Bundle data = new Bundle();
        data.putString("custom", custom);
        data.putBoolean("isActive", true);
        data.putString("title", "Alerta recebido");
        return new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data);
    }

    @Test
    public void pushedAlertIsStoredAndOpensItsDetailAndABadOneNotifies() {
        // The maps link inside Text is removed, so "Socorro <link> agora" is stored as "Socorro
        // agora", with level 3.
        new OneSignalReceiver().onReceive(context, push("{\"a\":{\"Text\":\"Socorro https://maps.google.com/maps?q=-23.5,-46.6 agora\","
                + "\"From\":\"+5511922222222\",\"Latitude\":\"-23.5\",\"Longitude\":\"-46.6\",\"Alert_level\":3,\"name\":\"Caio\"}}"));
        Message stored = new DatabaseManager(context).getMessages().get(0);
        assertEquals("Socorro agora", stored.getText());
        assertEquals(3, stored.getAlertLevel());
        // The receiver starts the detail screen from the application context, so the started
        // intent is read from the application's shadow.
        Intent opened = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(MessageDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getId(), opened.getIntExtra("message_id", 0));

        // A payload with only Text is not stored; instead one notification with the bundle title
        // is posted and the message count stays at 1.
        new OneSignalReceiver().onReceive(context, push("{\"a\":{\"Text\":\"sem remetente\"}}"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Alerta recebido", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        assertEquals(1, new DatabaseManager(context).getMessages().size());
    }
}
