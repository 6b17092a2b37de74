/*
 * Exercises the contacts tab and the screens behind it: listing groups and contacts, upgrading an
 * old database, keeping group switches right while scrolling, adding contacts with country codes
 * and number checks, importing from the phone's contacts, editing a contact with its photo and
 * main-contact choice, the backend sync of app users, and the life of a group. Tests build
 * activities directly with Robolectric, act through their views, and check the outcome by
 * rereading the database through DatabaseManager or the preferences.
 */
package imok.app.com.imok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTestBase {

    /** The phone's contacts, as the import reads them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone rows are requested under the data/phones path; any other query is answered as
            // the contact lookup.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Only contact id 5 has a number, and only when the selection filters on the
                // mobile type, so the import has to ask for the picked contact's mobile number to
                // get one.
                if ("5".equals(args[0]) && selection.contains("= " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
                    phones.addRow(new Object[]{"11 98765-4321"});
                }
                return phones;
            }
            // Every other query gets the same single contact, id 5, with its display name.
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[]{"5", "Carla"});
            return contact;
        }

        /**
         * The import only reads, so the remaining operations return nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Stores an enabled group and hands it back with the id createGroup returned, so later updates
     * reach the same row.
     */
    private Group createGroup(String name, JSONArray members) {
        Group group = new Group();
        group.setName(name);
        group.setEnabled(true);
        group.setMembers(members.toString());
        DatabaseManager db = new DatabaseManager(context);
        group.setId(db.createGroup(group));
        return group;
    }

    /**
     * Opens the new-contact form with the given intent and fills the name, country code and phone
     * fields; the caller clicks save.
     */
    private NewAnjo newAnjo(Intent intent, String name, String country, String phone) {
        NewAnjo form = Robolectric.buildActivity(NewAnjo.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.country)).setText(country);
        ((EditText) form.findViewById(R.id.editText)).setText(phone);
        return form;
    }

    @Test
    public void contactsTabListsGroupsThenContactsAndItsMenuOpensTheScreens() throws Exception {
        registerUser();
        addContact("Bia", "+5511911111111");
        createGroup("Familia", new JSONArray());
        AnjosFragment tab = openTab(1, AnjosFragment.class);
        MainScreen screen = (MainScreen) tab.getActivity();
        ListView list = tab.getView().findViewById(R.id.listView);
        // One group plus one contact give two rows, the group first.
        assertEquals(2, list.getAdapter().getCount());
        View groupRow = list.getAdapter().getView(0, null, list);
        assertEquals("Familia", ((TextView) groupRow.findViewById(R.id.txtNome)).getText().toString());
        // Contact rows hide the group switch.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.group_switch).getVisibility());

        ((Switch) groupRow.findViewById(R.id.group_switch)).setChecked(false);
        // Turning a row's switch off stores the group as disabled at once, with no save step.
        assertFalse(new DatabaseManager(context).getAllGroups().get(0).isEnabled());

        // The contact row opens AnjoDetail, the create button opens NewAnjo, the group button
        // opens Settings_dialog with type 11, and invite opens a chooser.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnjoDetail.class.getName(), detail.getComponent().getClassName());
        tab.getView().findViewById(R.id.btn_contact_create).performClick();
        assertEquals(NewAnjo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tab.getView().findViewById(R.id.btn_group_create).performClick();
        assertEquals(11, shadowOf(screen).getNextStartedActivity().getIntExtra("type", 0));
        tab.getView().findViewById(R.id.invite).performClick();
        // The started activity is a chooser, so the share intent with the invitation text is read
        // from its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.invitation), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactsFromBeforeVersion28StayAndNewOnesAreStoredAfterTheUpgrade() {
        // Builds a version 27 database by hand with the old anjo table and one row, so the first
        // DatabaseManager opening runs the upgrade; both the old contact and one added afterwards
        // must be listed.
        context.getDatabasePath("imOkDatabase").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("imOkDatabase"), null);
        old.execSQL("CREATE TABLE anjo (id INTEGER PRIMARY KEY, phone VARCHAR, nome TEXT, user TEXT, foto BLOB, created_at DATETIME)");
        old.execSQL("INSERT INTO anjo (phone, nome) VALUES (?, ?)", new Object[]{"+5511911111111", "Bia"});
        // setVersion writes the SQLite user_version that the open helper compares with its own
        // version to decide on an upgrade.
        old.setVersion(27);
        old.close();
        registerUser();
        addContact("Caio", "+5511922222222");
        ListView list = openTab(1, AnjosFragment.class).getView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void scrollingTheListKeepsEachGroupsStateAndSwitch() {
        registerUser();
        addContact("Bia", "+5511911111111");
        // Sixteen groups, G0 to G7 enabled and G8 to G15 disabled, make the list long enough to
        // scroll and reuse row views.
        for (int i = 0; i < 16; i++) {
            Group group = createGroup("G" + i, new JSONArray());
            group.setEnabled(i < 8);
            new DatabaseManager(context).updateGroup(group);
        }
        ListView list = openTab(1, AnjosFragment.class).getView().findViewById(R.id.listView);
        // to the end and back: no group's flag changes
        for (int distance : new int[]{50, -50}) {
            for (int step = 0; step < 60; step++) {
                list.scrollListBy(distance);
            }
            for (Group group : new DatabaseManager(context).getAllGroups()) {
                assertEquals(Integer.parseInt(group.getName().substring(1)) < 8, group.isEnabled());
            }
        }
        // Back at the top, every visible row is one of the enabled groups, so each switch must
        // show and be checked.
        assertEquals(0, list.getFirstVisiblePosition());
        for (int i = 0; i < list.getChildCount(); i++) {
            Switch groupSwitch = list.getChildAt(i).findViewById(R.id.group_switch);
            assertEquals(View.VISIBLE, groupSwitch.getVisibility());
            assertTrue(groupSwitch.isChecked());
        }

        ((Switch) list.getChildAt(2).findViewById(R.id.group_switch)).setChecked(false);
        // Unchecking the third row's switch disables G2 alone and toasts the group word, the
        // group's name and the disable text.
        assertEquals(context.getString(R.string.group) + " G2 " + context.getString(R.string.disable_group), ShadowToast.getTextOfLatestToast());
        for (Group group : new DatabaseManager(context).getAllGroups()) {
            int number = Integer.parseInt(group.getName().substring(1));
            assertEquals(number < 8 && number != 2, group.isEnabled());
        }
    }

    @Test
    public void newContactIsStoredWithItsCountryAndTheFirstBecomesTheMainContact() {
        registerUser();
        // With country 55, the national number 011 98765-4321 loses its leading 0 and gains +55,
        // so it is stored as +5511987654321, and the country field shows BR.
        NewAnjo form = newAnjo(new Intent(), "Bia", "55", "011 98765-4321");
        assertEquals("BR", ((TextView) form.findViewById(R.id.sigla)).getText().toString());
        form.findViewById(R.id.buttonsave).performClick();
        assertTrue(form.isFinishing());
        assertEquals("Bia", new DatabaseManager(context).getAnjoByNumber("+5511987654321").getName());
        // The first contact saved becomes the main contact; the second leaves it as it was.
        assertEquals("+5511987654321", prefs().getPrioritario());

        form = newAnjo(new Intent(), "Caio", "55", "2133334444");
        // Typing 2133334444 reformats the field to (213) 333-4444, yet the saved number is
        // +552133334444.
        assertEquals("(213) 333-4444", ((EditText) form.findViewById(R.id.editText)).getText().toString());
        form.findViewById(R.id.buttonsave).performClick();
        assertEquals("Caio", new DatabaseManager(context).getAnjoByNumber("+552133334444").getName());
        assertEquals("+5511987654321", prefs().getPrioritario());
    }

    @Test
    public void newContactRefusesShortNumbersUnknownCountriesPlusAndLetters() {
        registerUser();
        // A too-short number is refused with a toast; an unknown country code 999, a number that
        // starts with + and one with letters are refused with errors on their fields, and none
        // reaches the database.
        newAnjo(new Intent(), "Bia", "55", "1234").findViewById(R.id.buttonsave).performClick();
        assertEquals(context.getString(R.string.celular_curto_pr), ShadowToast.getTextOfLatestToast());
        NewAnjo form = newAnjo(new Intent(), "Bia", "999", "11987654321");
        form.findViewById(R.id.buttonsave).performClick();
        assertEquals(context.getString(R.string.country_required), ((EditText) form.findViewById(R.id.country)).getError().toString());
        form = newAnjo(new Intent(), "Bia", "55", "+5511987654321");
        form.findViewById(R.id.buttonsave).performClick();
        assertEquals(context.getString(R.string.number_incorrect), ((EditText) form.findViewById(R.id.editText)).getError().toString());
        form = newAnjo(new Intent(), "Bia", "55", "1198765abcd");
        form.findViewById(R.id.buttonsave).performClick();
        assertEquals(context.getString(R.string.only_numbers_allowed), ((EditText) form.findViewById(R.id.editText)).getError().toString());
        assertEquals(0, new DatabaseManager(context).getAllAnjos().size());
    }

    @Test
    public void importFillsNameAndMobileAndInviteSendsOneSms() {
        registerUser();
        // Registers PhoneContacts under the contacts authority, so the import's queries land in
        // it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        NewAnjo form = newAnjo(new Intent(), "", "55", "");
        form.findViewById(R.id.btn_contact_import).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with contact 5's URI fills in the name and the mobile number exactly
        // as the provider returned it, unformatted.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        assertEquals("Carla", ((EditText) form.findViewById(R.id.input_name)).getText().toString());
        assertEquals("11 98765-4321", ((EditText) form.findViewById(R.id.editText)).getText().toString());

        // Invite sends one SMS with the invitation text straight to the typed number and then
        // disables itself, so it cannot be sent twice.
        form.findViewById(R.id.btn_contact_invite).performClick();
        assertEquals("11 98765-4321", lastSms().getDestinationAddress());
        assertNull(lastSms().getScAddress());
        assertEquals(context.getString(R.string.convite), lastSms().getText());
        assertFalse(form.findViewById(R.id.btn_contact_invite).isEnabled());
    }

    /** Opens the contact's screen and picks a picture of that size for its photo. */
    private AnjoDetail photo(Intent open, int width, int height) {
        // Builds the detail screen, answers its image pick with a PNG of the given size registered
        // under a content URI the resolver serves, and returns the screen with that photo pending.
        AnjoDetail detail = Robolectric.buildActivity(AnjoDetail.class, open).setup().get();
        detail.findViewById(R.id.foto).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/picked/" + width + "x" + height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        return detail;
    }

    @Test
    public void contactDetailEditsSetsMainAsksSituationTakesAPhotoAndDeletes() throws Exception {
        registerUser();
        Anjo bia = addContact("Bia", "+5511911111111");
        Robolectric.buildActivity(MainScreen.class).setup();
        // Detail screens take the contact's database id under the "cel" extra.
        Intent open = new Intent(context, AnjoDetail.class).putExtra("cel", bia.getId());
        AnjoDetail detail = Robolectric.buildActivity(AnjoDetail.class, open).setup().get();
        assertEquals("Bia", ((EditText) detail.findViewById(R.id.input_name)).getText().toString());
        // The app-user marker stays hidden because this contact's iokay is still 0.
        assertEquals(View.GONE, detail.findViewById(R.id.isiokay).getVisibility());

        detail.findViewById(R.id.situation).performClick();
        waitFor(() -> sends() == 1);
        String request = backend.requests.stream().filter(r -> r.startsWith("POST /api/message/send")).findFirst().get();
        // Asking for the contact's situation sends a message flagged requestSituation with alert
        // level 4.
        assertTrue(request.contains("\"requestSituation\":true") && request.contains("\"alert_level\":4"));

        detail = Robolectric.buildActivity(AnjoDetail.class, open).setup().get();
        detail.findViewById(R.id.main).performClick();
        assertEquals("+5511911111111", prefs().getPrioritario());

        detail = photo(open, 640, 480);
        ((EditText) detail.findViewById(R.id.editText)).setText("11 9a");
        detail.findViewById(R.id.save).performClick();
        // A number with letters is refused with an error on the field, and nothing is saved.
        assertEquals(context.getString(R.string.only_numbers_allowed), ((EditText) detail.findViewById(R.id.editText)).getError().toString());
        ((EditText) detail.findViewById(R.id.input_name)).setText("Beatriz");
        ((EditText) detail.findViewById(R.id.editText)).setText("");
        ((EditText) detail.findViewById(R.id.editText)).setText("2133334444");
        assertEquals("(213) 333-4444", ((EditText) detail.findViewById(R.id.editText)).getText().toString());
        detail.findViewById(R.id.save).performClick();
        Anjo saved = new DatabaseManager(context).getAnjoById(bia.getId());
        assertEquals("Beatriz", saved.getName());
        // Unlike the new-contact form, the detail screen keeps the digits as typed, 2133334444,
        // without the country code.
        assertEquals("2133334444", saved.getPhoneNumber());
        Bitmap stored = BitmapFactory.decodeByteArray(saved.getFoto(), 0, saved.getFoto().length);
        // The 640x480 picture is scaled to 80 px wide, keeping its ratio: 480*80/640 = 60 high;
        // the 480x640 one becomes 80 wide and 640*80/480 = 106.7, stored as 107.
        assertEquals(80, stored.getWidth());
        assertEquals(60, stored.getHeight());
        photo(open, 480, 640).findViewById(R.id.save).performClick();
        saved = new DatabaseManager(context).getAnjoById(bia.getId());
        stored = BitmapFactory.decodeByteArray(saved.getFoto(), 0, saved.getFoto().length);
        assertEquals(80, stored.getWidth());
        assertEquals(107, stored.getHeight());

        Preferences prefs = prefs();
        // The main contact is pointed at the edited number, so deleting this contact resets the
        // setting to "empty".
        prefs.setPrioritario("2133334444");
        updatePrefs(prefs);
        detail = Robolectric.buildActivity(AnjoDetail.class, open).setup().get();
        detail.findViewById(R.id.erase).performClick();
        assertNull(new DatabaseManager(context).getAnjoById(bia.getId()));
        assertEquals("empty", prefs().getPrioritario());
    }

    @Test
    public void syncMarksContactsThatUseTheApp() throws Exception {
        registerUser();
        Anjo bia = addContact("Bia", "+5511911111111");
        Anjo caio = addContact("Caio", "+5511922222222");
        // Marked as an app user beforehand although the backend does not know the number, so the
        // sync must clear marks as well as set them.
        caio.setIokay(1);
        new DatabaseManager(context).updateAnjo(caio);
        backend.users.put("+5511911111111", "Bia");
        // Opening MainScreen starts the sync; the waits let its backend answer arrive through the
        // main looper.
        Robolectric.buildActivity(MainScreen.class).setup();
        waitFor(() -> new DatabaseManager(context).getAnjoById(bia.getId()).getIokay() == 1);
        waitFor(() -> new DatabaseManager(context).getAnjoById(caio.getId()).getIokay() == 0);
        AnjoDetail detail = Robolectric.buildActivity(AnjoDetail.class,
                new Intent(context, AnjoDetail.class).putExtra("cel", bia.getId())).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.isiokay).getVisibility());
    }

    @Test
    public void groupsAreCreatedFilledEditedAndDeleted() throws Exception {
        registerUser();
        Settings_dialog dialog = Robolectric.buildActivity(Settings_dialog.class,
                new Intent(context, Settings_dialog.class).putExtra("type", 11)).setup().get();
        // Saving Settings_dialog of type 11 with nothing typed creates a group named Group with an
        // empty member list and opens its screen with the group as a serialized extra.
        dialog.findViewById(R.id.btn_setting_save).performClick();
        Intent opened = shadowOf(dialog).getNextStartedActivity();
        Group group = (Group) opened.getSerializableExtra("group");
        assertEquals("Group", group.getName());
        assertEquals("[]", new DatabaseManager(context).getGroupById(group.getId()).getMembers());

        GroupView view = Robolectric.buildActivity(GroupView.class, opened).setup().get();
        view.findViewById(R.id.btn_contact_create).performClick();
        Intent add = shadowOf(view).getNextStartedActivity();
        assertEquals(1, add.getIntExtra("type", 0));
        // Adding a member opens NewAnjo with type 1; saving it writes the member into the group's
        // JSON with its number completed to +55.
        newAnjo(add, "Mae", "55", "11933333333").findViewById(R.id.buttonsave).performClick();
        JSONObject member = new JSONArray(new DatabaseManager(context).getGroupById(group.getId()).getMembers()).getJSONObject(0);
        assertEquals("+5511933333333", member.getString("cel"));

        view = Robolectric.buildActivity(GroupView.class, opened).setup().get();
        ListView members = view.findViewById(R.id.members);
        assertEquals(1, members.getAdapter().getCount());
        members.performItemClick(null, 0, 0);
        Intent memberIntent = shadowOf(view).getNextStartedActivity();
        // The current group, reread from the database so it carries the added member, goes on the
        // member screen's intent.
        memberIntent.putExtra("group", new DatabaseManager(context).getGroupById(group.getId()));
        AnjoDetail detail = Robolectric.buildActivity(AnjoDetail.class, memberIntent).setup().get();
        // Inside a group, the button that sets the main contact is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.main).getVisibility());
        ((EditText) detail.findViewById(R.id.input_name)).setText("Mamae");
        detail.findViewById(R.id.save).performClick();
        assertEquals("Mamae", new JSONArray(new DatabaseManager(context).getGroupById(group.getId()).getMembers())
                .getJSONObject(0).getString("name"));
        memberIntent = new Intent(context, AnjoDetail.class).putExtra("group", new DatabaseManager(context).getGroupById(group.getId()));
        Anjo mamae = new Anjo();
        mamae.setName("Mamae");
        mamae.setPhoneNumber("+5511933333333");
        memberIntent.putExtra("contact", mamae);
        // Deleting a member needs it as a serialized Anjo under "contact" together with the group;
        // erasing removes it from the JSON, leaving [].
        Robolectric.buildActivity(AnjoDetail.class, memberIntent).setup().get().findViewById(R.id.erase).performClick();
        assertEquals("[]", new DatabaseManager(context).getGroupById(group.getId()).getMembers());

        view.findViewById(R.id.btn_group_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new DatabaseManager(context).getGroupById(group.getId()));
        assertTrue(view.isFinishing());
    }
}
