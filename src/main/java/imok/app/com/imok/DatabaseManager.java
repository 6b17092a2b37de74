/*
 * Keeps the app's local SQLite data through one SQLiteOpenHelper, with six tables holding the
 * user, the anjo contacts, a preferences row, received messages, saved places and groups. Each
 * create, get, update and delete method fetches the helper's database itself, builds ContentValues
 * or a raw query, and maps cursor rows to and from the model objects, so callers only need to
 * construct the class with a Context. Messages are read through a LEFT JOIN on anjo by phone
 * number, so each message carries the matching contact's name. Raising the schema version wipes
 * preferences and messages, and the place-restore routine reinserts missing dangerous places and
 * then closes the database.
 */
package imok.app.com.imok;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseManager extends SQLiteOpenHelper {
    private Context context;
    // table names
    private static final String TABLE_USER = "user";
    private static final String TABLE_ANJO = "anjo";
    private static final String TABLE_PREFS = "preferences";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_SAFEPLACE = "safeplaces";
    private static final String TABLE_GROUP = "grupo";
    /**
     * File name passed to SQLiteOpenHelper, which creates or opens the database under this name in
     * the app's database directory.
     */
    private static final String DB_NAME = "imOkDatabase";

    /**
     * Holds the single account; getUser maps only the first row its unfiltered SELECT returns, so
     * any extra rows would be ignored.
     */
    private static final String CREATE_TABLE_USER_QUERY = "CREATE TABLE IF NOT EXISTS user(" +
            "id INTEGER PRIMARY KEY," +
            "phone VARCHAR," +
            "name TEXT," +
            "created_at DATETIME " +
            ")";

    /**
     * iokay defaults to 0, and onUpgrade adds the same column with the same default to databases
     * older than version 28, so older rows read back as 0. The user column is plain text with no
     * FOREIGN KEY clause, so SQLite does not check it against the user table.
     */
    private static final String CREATE_TABLE_ANJO_QUERY = "CREATE TABLE IF NOT EXISTS anjo (id INTEGER PRIMARY KEY," +
            "phone VARCHAR," +
            "nome TEXT," +
            "user TEXT," +
            "iokay INTEGER DEFAULT 0," +
            "foto BLOB," +
            "created_at DATETIME " +
            ")";

    /**
     * getPreferences maps the first row of an unordered SELECT, and updatePrefs writes back by the
     * id it read, so the table works as a single settings row. keepLocation defaults to 1 only
     * when an insert omits it, and createPrefs always puts a value for it.
     */
    private static final String CREATE_TABLE_PREFS_QUERY = "CREATE TABLE IF NOT EXISTS preferences (id INTEGER PRIMARY KEY," +
            "user TEXT," +
            "okMsg TEXT," +
            "badMsg TEXT," +
            "anjoMasterPhone TEXT," +
            "emergencyNumber TEXT," +
            "numVerde INTEGER," +
            "numAmarelo INTEGER," +
            "numVermelho INTEGER," +
            "hideAlertas INTEGER," +
            "enviarBatteria INTEGER," +
            "eviarCheguei INTEGER," +
            "homeSSID TEXT," +
            "tempoRepeticao INTEGER," +
            "minimizeApplicationOnEmergency INTEGER," +
            "keepLocation INTEGER DEFAULT 1,"+
            "created_at DATETIME " +
            ")";

    /**
     * created_at defaults to CURRENT_TIMESTAMP, whose text has the same yyyy-MM-dd HH:mm:ss shape
     * the readers parse, but createMessage always writes its own formatted date. requestSituation
     * is declared BOOLEAN, which SQLite stores as a number; the readers treat any value above 0 as
     * true.
     */
    private static final String CREATE_TABLE_MESSAGES_QUERY = "CREATE TABLE IF NOT EXISTS messages"+
            " (id INTEGER PRIMARY KEY," +
            "senderFrom VARCHAR," +
            "nameFrom VARCHAR," +
            "text TEXT," +
            "latitude DECIMAL(10,6)," +
            "longitude DECIMAL(10,6)," +
            "requestSituation BOOLEAN," +
            "alert_level INTEGER," +
            "created_at DATETIME DEFAULT CURRENT_TIMESTAMP)";

    /**
     * Coordinates are stored as text, so restoreAllDangerousPlaces matches places by exact string
     * equality, and it only compares against rows whose issafe is 0.
     */
    private static final String CREATE_TABLE_SAFEPLACE_QUERY = "CREATE TABLE IF NOT EXISTS safeplaces (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "latitude VARCHAR," +
            "longitude VARCHAR," +
            "issafe INTEGER," +
            "range INTEGER" +
            "created_at DATETIME " +
            ")";

    /**
     * enabled holds 1 or 0 as written by createGroup and updateGroup. members is a single text
     * value whose inner format is left to the Group class.
     */
    private static final String CREATE_TABLE_GROUP_QUERY = "CREATE TABLE IF NOT EXISTS grupo(" +
            "id INTEGER PRIMARY KEY," +
            "name TEXT," +
            "enabled INTEGER," +
            "members TEXT," +
            "created_at DATETIME " +
            ")";
    // columns names
    private static final String KEY_ID = "id";
    /**
     * Shared by createMessage, getMessages and getMessage for the message timestamp column.
     */
    private static final String KEY_CREATED_AT = "created_at";
    // user Table column names
    private static final String USER_PHONE = "phone";
    private static final String USER_NAME = "name";

    // anjo Table column names
    private static final String ANJO_NAME = "nome";
    private static final String ANJO_PHONE = "phone";
    /**
     * Same column name as PREF_USER_FK; it holds the text from Anjo.getUser and is not a declared
     * foreign key.
     */
    private static final String ANJO_USER_FK = "user";
    private static final String ANJO_FOTO = "foto";
    /**
     * Written from Anjo.getIokay on both insert and update, so updateAnjo always overwrites it
     * with the value the object carries.
     */
    private static final String ANJO_IOKAY = "iokay";
    // prefs Table column names
    private static final String PREF_OKMSG = "okMsg";
    private static final String PREF_BADMSG = "badMsg";
    /**
     * Maps the anjoMasterPhone column to the prioritario getter and setter of Preferences.
     */
    private static final String PREF_ANJO_FK = "anjoMasterPhone";
    private static final String PREF_USER_FK = "user";
    private static final String PREF_NUM_VERDE = "numVerde";
    private static final String PREF_NUM_AMARELO = "numAmarelo";
    private static final String PREF_NUM_VERMELHO = "numVermelho";
    private static final String PREF_HIDE_ALERTA = "hideAlertas";
    private static final String PREF_ENVIAR_BATTERIA = "enviarBatteria";
    private static final String PREF_EMERGENCY = "emergencyNumber";
    /**
     * The table definition spells the column eviarCheguei as well, so this constant must keep that
     * spelling to match it.
     */
    private static final String PREF_ENVIAR_CHEGUEI = "eviarCheguei";
    private static final String PREF_TEMPO_REPETICAO = "tempoRepeticao";
    private static final String PREF_SSID = "homeSSID";
    private static final String PREF_MINIMIZE_APPLICATION_EMERGENCY = "minimizeApplicationOnEmergency";
    private static final String PREF_KEEP_LOCATION = "keepLocation";

    // messages row names
    private static final String MESSAGE_FROM = "senderFrom";
    /**
     * The messages table has its own nameFrom column, and getMessages also uses this name as the
     * alias for the joined contact name.
     */
    private static final String MESSAGE_FROM_NAME = "nameFrom";
    private static final String MESSAGE_TEXT = "text";
    private static final String MESSAGE_LATITUDE = "latitude";
    private static final String MESSAGE_LONGITUDE = "longitude";
    private static final String MESSAGE_REQUEST_SITUATION = "requestSituation";
    private static final String MESSAGE_ALERT_LEVEL = "alert_level";
    private static final String DATE_RECEIVED = "created_at";

    // SafePlaces row names
    private static final String SAFEPLACE_LAT = "latitude";
    private static final String SAFEPLACE_LONG = "longitude";
    private static final String SAFEPLACE_RANGE = "range";
    private static final String SAFEPLACE_ISSAFE = "issafe";

    // group row names
    private static final String GROUP_NAME = "name";
    private static final String GROUP_ENABLED = "enabled";
    private static final String GROUP_MEMBERS = "members";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
     * every stored preferences row and message.
     */
    private static final int DB_VERSION = 35;


    /**
     * Only records the name and version; the database file is created or upgraded lazily, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Runs once for a new database file and again from onUpgrade. The IF NOT EXISTS clauses let
     * the second run skip tables that survived the upgrade and recreate only the dropped ones.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USER_QUERY);
        db.execSQL(CREATE_TABLE_ANJO_QUERY);
        db.execSQL(CREATE_TABLE_PREFS_QUERY);
        db.execSQL(CREATE_TABLE_MESSAGES_QUERY);
        db.execSQL(CREATE_TABLE_SAFEPLACE_QUERY);
        db.execSQL(CREATE_TABLE_GROUP_QUERY);

    }

    /**
     * Every upgrade, from any older version, drops preferences and messages and lets onCreate
     * rebuild them empty, while user, anjo, safeplaces and grupo keep their rows. The iokay step
     * has to come before onCreate, because CREATE TABLE IF NOT EXISTS leaves an existing anjo
     * table untouched. Moving from version 27 to 35 adds iokay and then resets the two tables;
     * moving from 30 to 35 only resets them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The column came with version 28, so it is added to any database from before that
        // version, whichever version the upgrade targets.
        if(oldVersion < 28) {
            db.execSQL("ALTER TABLE anjo ADD COLUMN iokay INTEGER DEFAULT 0");
        }
        // Dropping rather than altering lets any column change to these two tables take effect, at
        // the cost of all their rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    /**
     * Inserts without returning the row id or closing the database. SQLite assigns the id through
     * INTEGER PRIMARY KEY, and getUser reads it back later.
     */
    public void createUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_PHONE, user.getPhoneNumber());
        values.put(USER_NAME, user.getName());
        db.insert(TABLE_USER, null, values);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The boolean is stored as 1
     * or 0, matching the == 0 test in getGroupById and getAllGroups.
     */
    public long createGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GROUP_NAME, group.getName());
        if (group.isEnabled()) {
            values.put(GROUP_ENABLED, 1);
        } else {
            values.put(GROUP_ENABLED, 0);
        }

        values.put(GROUP_MEMBERS, group.getMembers());
        long id = db.insert(TABLE_GROUP, null, values);
        // Closes the shared connection. Later calls still work because the helper reopens the
        // database on the next getReadableDatabase or getWritableDatabase.
        db.close();
        return id;
    }


    /**
     * Nothing stops two rows sharing a phone; getAnjo and getAnjoByNumber would then return
     * whichever of them the query yields first.
     */
    public void createAnjo(Anjo anjo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ANJO_PHONE, anjo.getPhoneNumber());
        values.put(ANJO_NAME, anjo.getName());
        values.put(ANJO_USER_FK, anjo.getUser());
        values.put(ANJO_FOTO, anjo.getFoto());
        values.put(ANJO_IOKAY, anjo.getIokay());
        db.insert(TABLE_ANJO, null, values);
    }

    /**
     * Returns the AUTOINCREMENT row id, or -1 on failure. insertAllDangerousPlaces and
     * restoreAllDangerousPlaces add their places through here one at a time.
     */
    public long createSafeplace(SafePlace sp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SAFEPLACE_LAT, sp.getLatitude());
        values.put(SAFEPLACE_LONG, sp.getLongitude());
        values.put(SAFEPLACE_RANGE, sp.getRange());
        values.put(SAFEPLACE_ISSAFE, sp.getIssafe());
        return db.insert(TABLE_SAFEPLACE, null, values);
    }

    /**
     * The date is formatted with the same yyyy-MM-dd HH:mm:ss pattern that getMessages and
     * getMessage parse, so a stored value round-trips to the same second. The long row id is
     * narrowed to int for the caller, and a failed insert gives -1.
     */
    public int createMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MESSAGE_FROM, message.getFrom());
        values.put(MESSAGE_TEXT, message.getText());
        values.put(MESSAGE_LATITUDE, message.getLatitude());
        values.put(MESSAGE_LONGITUDE, message.getLongitude());
        values.put(MESSAGE_FROM_NAME, message.getFromName());
        // Put as a Boolean; both readers turn it back into a boolean with a > 0 test on the stored
        // integer.
        values.put(MESSAGE_REQUEST_SITUATION, message.isRequestSituation());
        values.put(MESSAGE_ALERT_LEVEL, message.getAlertLevel());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        values.put(KEY_CREATED_AT, dateFormat.format(message.getDate()));

        long messageId = db.insert(TABLE_MESSAGES, null, values);
        return (int) messageId;
    }

    /**
     * Adds a row without checking for an existing one. Since getPreferences maps only the first
     * row, a second insert would leave it reading just one of them, so later changes belong in
     * updatePrefs.
     */
    public void createPrefs(Preferences prefs) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PREF_OKMSG, prefs.getOkMsg());
        values.put(PREF_BADMSG, prefs.getBadMsg());
        values.put(PREF_ANJO_FK, prefs.getPrioritario());
        values.put(PREF_USER_FK, prefs.getUser());
        values.put(PREF_NUM_VERDE, prefs.getNumVerde());
        values.put(PREF_NUM_AMARELO, prefs.getNumAmarelo());
        values.put(PREF_NUM_VERMELHO, prefs.getNumVermelho());
        values.put(PREF_HIDE_ALERTA, prefs.getHideAlerta());
        values.put(PREF_ENVIAR_BATTERIA, prefs.getEnviarBatteria());
        values.put(PREF_EMERGENCY, prefs.getEmergencyNumber());
        values.put(PREF_ENVIAR_CHEGUEI, prefs.getEnviarCheguei());
        values.put(PREF_SSID, prefs.getHomeSSID());
        values.put(PREF_TEMPO_REPETICAO, prefs.getTempoRepeticao());
        values.put(PREF_KEEP_LOCATION,prefs.getKeepLocation());
        values.put(PREF_MINIMIZE_APPLICATION_EMERGENCY,prefs.getMinimizeApplicationOnEmergency());
        db.insert(TABLE_PREFS, null, values);
    }

    /**
     * Never returns null: with no user row it returns a fresh User with no fields set, so callers
     * must test a field, not null, to detect an empty table.
     */
    public User getUser() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_USER;
        Cursor c = db.rawQuery(query, null);
        User u = new User();

        if (c.getCount() > 0) {
            c.moveToFirst();
            u.setName(c.getString(c.getColumnIndex(USER_NAME)));
            u.setPhoneNumber(c.getString(c.getColumnIndex(USER_PHONE)));
            u.setId(c.getInt(c.getColumnIndex(KEY_ID)));
        }
        c.close();
        return u;
    }

    /**
     * Returns null when no row has that id, unlike getUser and getAnjo, which return an empty
     * object. The numeric id is concatenated into the SQL text rather than bound as a parameter.
     */
    public Group getGroupById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_GROUP + " WHERE id = " + id;
        Cursor c = db.rawQuery(query, null);
        Group group = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            group = new Group();
            group.setId(c.getLong(c.getColumnIndex(KEY_ID)));
            group.setName(c.getString(c.getColumnIndex(GROUP_NAME)));
            if (c.getInt(c.getColumnIndex(GROUP_ENABLED)) == 0) {
                group.setEnabled(false);
            } else {
                group.setEnabled(true);
            }
            group.setMembers(c.getString(c.getColumnIndex(GROUP_MEMBERS)));
        }
        c.close();
        return group;
    }

    /**
     * Looks up by phone with a bound parameter and returns an empty Anjo, not null, when nothing
     * matches. getAnjoByNumber runs the same query but returns null instead.
     */
    public Anjo getAnjo(String phone) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE phone = ?";
        Cursor c = db.rawQuery(query, new String[]{phone});
        Anjo a = new Anjo();
        if (c.getCount() > 0) {
            c.moveToFirst();
            a.setName(c.getString(c.getColumnIndex(ANJO_NAME)));
            a.setPhoneNumber(c.getString(c.getColumnIndex(ANJO_PHONE)));
            a.setUser(c.getString(c.getColumnIndex(ANJO_USER_FK)));
            a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            a.setFoto(c.getBlob(c.getColumnIndex(ANJO_FOTO)));
            a.setIokay(c.getInt(c.getColumnIndex(ANJO_IOKAY)));
        }
        c.close();
        return a;
    }

    /**
     * Returns null when the id is absent, and a fully mapped Anjo otherwise.
     */
    public Anjo getAnjoById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE id = " + id;
        Cursor c = db.rawQuery(query, null);
        Anjo a = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            a = new Anjo();
            a.setName(c.getString(c.getColumnIndex(ANJO_NAME)));
            a.setPhoneNumber(c.getString(c.getColumnIndex(ANJO_PHONE)));
            a.setUser(c.getString(c.getColumnIndex(ANJO_USER_FK)));
            a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            a.setFoto(c.getBlob(c.getColumnIndex(ANJO_FOTO)));
            a.setIokay(c.getInt(c.getColumnIndex(ANJO_IOKAY)));
        }
        c.close();
        return a;
    }


    /**
     * Use this one, not getAnjo, to learn whether a contact exists, since only this method returns
     * null when no phone matches.
     */
    public Anjo getAnjoByNumber(String number) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE phone = ?";
        Cursor c = db.rawQuery(query, new String[]{number});
        Anjo a = new Anjo();
        if (c.getCount() > 0) {
            c.moveToFirst();
            a.setName(c.getString(c.getColumnIndex(ANJO_NAME)));
            a.setPhoneNumber(c.getString(c.getColumnIndex(ANJO_PHONE)));
            a.setUser(c.getString(c.getColumnIndex(ANJO_USER_FK)));
            a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            a.setFoto(c.getBlob(c.getColumnIndex(ANJO_FOTO)));
            a.setIokay(c.getInt(c.getColumnIndex(ANJO_IOKAY)));
        } else {
            a = null;
        }
        c.close();
        return a;
    }

    /**
     * Returns every message newest first, ordered by row id rather than by date. The LEFT JOIN
     * keeps messages whose sender matches no anjo phone, and IFNULL turns the missing name into an
     * empty string. A sender whose phone matches two anjo rows would appear twice, once per match.
     */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<Message>();
        // instancia o helper
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String query =
                "SELECT  Message." + KEY_ID + 
                " ," + "Message." + MESSAGE_FROM + 
                " ," + "IFNULL(Anjo." + ANJO_NAME + ",'') " + MESSAGE_FROM_NAME +
                " ," + "Message." + MESSAGE_TEXT +
                " ," + "Message." + MESSAGE_LATITUDE +
                " ," + "Message." + MESSAGE_LONGITUDE +
                " ," + "Message." + MESSAGE_FROM_NAME +
                " ," + "Message." + MESSAGE_REQUEST_SITUATION +
                " ," + "Message." + MESSAGE_ALERT_LEVEL +
                " ," + "Message." + KEY_CREATED_AT +
                
                " FROM " + TABLE_MESSAGES + " Message " + 
                " LEFT JOIN " + TABLE_ANJO + " Anjo " +
                    "ON Anjo." + ANJO_PHONE + " = Message." + MESSAGE_FROM + 
                " ORDER BY Message.id DESC";

        // executa query
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item

        if (c.moveToFirst()) {
            do {

                Message message = new Message();
                message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                message.setFrom(c.getString(c.getColumnIndex(MESSAGE_FROM)));
                message.setFromName(c.getString(c.getColumnIndex(MESSAGE_FROM_NAME)));
                message.setText(c.getString(c.getColumnIndex(MESSAGE_TEXT)));
                message.setLatitude(c.getDouble(c.getColumnIndex(MESSAGE_LATITUDE)));
                message.setLongitude(c.getDouble(c.getColumnIndex(MESSAGE_LONGITUDE)));
                message.setAlertLevel(c.getInt(c.getColumnIndex(MESSAGE_ALERT_LEVEL)));
                boolean requestSituation;
                // Any positive stored value counts as true, matching the Boolean that
                // createMessage put.
                if (c.getInt(c.getColumnIndex(MESSAGE_REQUEST_SITUATION)) > 0) {
                    requestSituation = true;
                } else {
                    requestSituation = false;
                }
                message.setRequestSituation(requestSituation);
                String dateString = c.getString(c.getColumnIndex(KEY_CREATED_AT));
                Log.d("DATE", dateString);
                // The catch covers any exception, so one row with an unreadable date gets the
                // current time and the loop still goes on to the remaining rows.
                try {
                    message.setDate(dateFormat.parse(dateString));
                } catch (Exception e) {
                    e.printStackTrace();
                    message.setDate(new Date()); // Show current date if date cannot be parsed
                }
                // adiciona a lista
                messages.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return messages;
    }

    /**
     * Returns an empty list for an empty table. Rows come in whatever order SQLite yields, since
     * the query has no ORDER BY.
     */
    public ArrayList<Group> getAllGroups() {
        ArrayList<Group> groups = new ArrayList<Group>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_GROUP;
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item
        if (c.moveToFirst()) {
            do {
                Group group = new Group();
                group.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                if (c.getInt(c.getColumnIndex(GROUP_ENABLED)) == 0) {
                    group.setEnabled(false);
                } else {
                    group.setEnabled(true);
                }

                group.setMembers(c.getString(c.getColumnIndex(GROUP_MEMBERS)));

                group.setName(c.getString(c.getColumnIndex(GROUP_NAME)));


                // adiciona a lista
                groups.add(group);

            } while (c.moveToNext());
        }

        c.close();
        return groups;
    }

    /**
     * Here the joined name is aliased FromName, which is the column read below, while getMessages
     * aliases it as nameFrom. With no matching id it returns an empty Message, not null.
     */
    public Message getMessage(int messageId) {
        // instancia o helper
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String query = 
                "SELECT  Message." + KEY_ID + 
                " ," + "Message." + MESSAGE_FROM + 
                " ," + "IFNULL(Anjo." + ANJO_NAME + ",'') " + "FromName" +
                " ," + "Message." + MESSAGE_TEXT +
                " ," + "Message." + MESSAGE_LATITUDE +
                " ," + "Message." + MESSAGE_LONGITUDE +
                " ," + "Message." + MESSAGE_REQUEST_SITUATION +
                " ," + "Message." + MESSAGE_ALERT_LEVEL +
                " ," + "Message." + KEY_CREATED_AT +
                " FROM " + TABLE_MESSAGES + " Message " + 
                " LEFT JOIN " + TABLE_ANJO + " Anjo" +  
                    " ON Anjo." + ANJO_PHONE + " = Message." + MESSAGE_FROM +
                " WHERE " + "Message." + KEY_ID + " = " + messageId +
                " ORDER BY Message.id DESC";

        // executa query
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item
        Message message = new Message();
        if (c.moveToFirst()) {
            message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            message.setFrom(c.getString(c.getColumnIndex(MESSAGE_FROM)));
            message.setFromName(c.getString(c.getColumnIndex("FromName")));
            message.setText(c.getString(c.getColumnIndex(MESSAGE_TEXT)));
            message.setLatitude(c.getDouble(c.getColumnIndex(MESSAGE_LATITUDE)));
            message.setLongitude(c.getDouble(c.getColumnIndex(MESSAGE_LONGITUDE)));
            message.setAlertLevel(c.getInt(c.getColumnIndex(MESSAGE_ALERT_LEVEL)));
            boolean requestSituation;
            if (c.getInt(c.getColumnIndex(MESSAGE_REQUEST_SITUATION)) > 0) {
                requestSituation = true;
            } else {
                requestSituation = false;
            }
            message.setRequestSituation(requestSituation);
            String dateString = c.getString(c.getColumnIndex(KEY_CREATED_AT));
            try {
                message.setDate(dateFormat.parse(dateString));
            } catch (ParseException err) {
                message.setDate(new Date());
            }
        }

        c.close();

        return message;
    }


    /**
     * Sorted by name with SQLite's default binary ordering, so the comparison is case-sensitive
     * and NULL names sort first.
     */
    public List<Anjo> getAllAnjos() {
        List<Anjo> anjos = new ArrayList<Anjo>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_ANJO + " ORDER BY " + ANJO_NAME;
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item
        if (c.moveToFirst()) {
            do {
                Anjo a = new Anjo();
                a.setName(c.getString(c.getColumnIndex(ANJO_NAME)));
                a.setPhoneNumber(c.getString(c.getColumnIndex(ANJO_PHONE)));
                a.setUser(c.getString(c.getColumnIndex(ANJO_USER_FK)));
                a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                a.setFoto(c.getBlob(c.getColumnIndex(ANJO_FOTO)));
                a.setIokay(c.getInt(c.getColumnIndex(ANJO_IOKAY)));

                // adiciona a lista
                anjos.add(a);
            } while (c.moveToNext());
        }

        c.close();
        return anjos;
    }


    /**
     * Returns safe and dangerous places together, and callers tell them apart by issafe.
     * restoreAllDangerousPlaces casts the result to ArrayList, which holds because the list is
     * built as one here.
     */
    public List<SafePlace> getAllplaces() {
        List<SafePlace> safePlaces = new ArrayList<SafePlace>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_SAFEPLACE;
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item
        if (c.moveToFirst()) {
            do {
                SafePlace sp = new SafePlace();
                sp.setLatitude(c.getString(c.getColumnIndex(SAFEPLACE_LAT)));
                sp.setLongitude(c.getString(c.getColumnIndex(SAFEPLACE_LONG)));
                sp.setRange(c.getInt(c.getColumnIndex(SAFEPLACE_RANGE)));
                sp.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                sp.setIssafe(c.getInt(c.getColumnIndex(SAFEPLACE_ISSAFE)));
                safePlaces.add(sp);
            } while (c.moveToNext());
        }

        c.close();
        return safePlaces;
    }

    /**
     * Returns null when no preferences row exists, so createPrefs must run before the settings can
     * be read. With several rows, only the first one returned is mapped.
     */
    public Preferences getPreferences() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_PREFS;
        Cursor c = db.rawQuery(query, null);
        // verifica se tem item
        Preferences pr = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            pr = new Preferences();
            pr.setUser(c.getString(c.getColumnIndex(PREF_USER_FK)));
            pr.setBadMsg(c.getString(c.getColumnIndex(PREF_BADMSG)));
            pr.setOkMsg(c.getString(c.getColumnIndex(PREF_OKMSG)));
            pr.setPrioritario(c.getString(c.getColumnIndex(PREF_ANJO_FK)));
            pr.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            pr.setNumVerde(c.getInt(c.getColumnIndex(PREF_NUM_VERDE)));
            pr.setNumAmarelo(c.getInt(c.getColumnIndex(PREF_NUM_AMARELO)));
            pr.setNumVermelho(c.getInt(c.getColumnIndex(PREF_NUM_VERMELHO)));
            pr.setHideAlerta(c.getInt(c.getColumnIndex(PREF_HIDE_ALERTA)));
            pr.setEnviarBatteria(c.getInt(c.getColumnIndex(PREF_ENVIAR_BATTERIA)));
            pr.setEmergencyNumber(c.getString(c.getColumnIndex(PREF_EMERGENCY)));
            pr.setHomeSSID(c.getString(c.getColumnIndex(PREF_SSID)));
            pr.setEnviarCheguei(c.getInt(c.getColumnIndex(PREF_ENVIAR_CHEGUEI)));
            pr.setTempoRepeticao(c.getInt(c.getColumnIndex(PREF_TEMPO_REPETICAO)));
            pr.setMinimizeApplicationOnEmergency(c.getInt(c.getColumnIndex(PREF_MINIMIZE_APPLICATION_EMERGENCY)));
            pr.setKeepLocation(c.getInt(c.getColumnIndex(PREF_KEEP_LOCATION)));
        }

        c.close();
        return pr;
    }

    /**
     * Matches by the id that getUser filled in and returns the number of rows changed, which is 0
     * when no row has that id.
     */
    public int updateUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_NAME, user.getName());
        values.put(USER_PHONE, user.getPhoneNumber());
        return db.update(TABLE_USER, values, KEY_ID + " = ?", new String[]{String.valueOf(user.getId())});
    }

    /**
     * Rewrites every column, including the photo blob and iokay, so the Anjo passed in must carry
     * all of its current values, not just the changed ones.
     */
    public int updateAnjo(Anjo anjo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ANJO_NAME, anjo.getName());
        values.put(ANJO_PHONE, anjo.getPhoneNumber());
        values.put(ANJO_USER_FK, anjo.getUser());
        values.put(ANJO_FOTO, anjo.getFoto());
        values.put(ANJO_IOKAY, anjo.getIokay());
        return db.update(TABLE_ANJO, values, KEY_ID + " = ?", new String[]{String.valueOf(anjo.getId())});
    }

    /**
     * Writes all three fields by id and discards the affected-row count.
     */
    public void updateGroup(Group group) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(GROUP_NAME, group.getName());
        if (group.isEnabled()) {
            values.put(GROUP_ENABLED, 1);
        } else {
            values.put(GROUP_ENABLED, 0);
        }

        values.put(GROUP_MEMBERS, group.getMembers());
        db.update(TABLE_GROUP, values, KEY_ID + " = ?", new String[]{String.valueOf(group.getId())});
    }

    /**
     * Deletes by id only; the other fields of the Group are not used.
     */
    public void deleteGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUP, KEY_ID + " = ?", new String[]{String.valueOf(group.getId())});
    }

    /**
     * The id comes from getPreferences, so the usual flow is to read, modify and then write back.
     * The method returns 0 if that row has since been deleted.
     */
    public int updatePrefs(Preferences prefs) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PREF_ANJO_FK, prefs.getPrioritario());
        values.put(PREF_USER_FK, prefs.getUser());
        values.put(PREF_OKMSG, prefs.getOkMsg());
        values.put(PREF_BADMSG, prefs.getBadMsg());
        values.put(PREF_NUM_VERDE, prefs.getNumVerde());
        values.put(PREF_NUM_AMARELO, prefs.getNumAmarelo());
        values.put(PREF_NUM_VERMELHO, prefs.getNumVermelho());
        values.put(PREF_HIDE_ALERTA, prefs.getHideAlerta());
        values.put(PREF_ENVIAR_BATTERIA, prefs.getEnviarBatteria());
        values.put(PREF_EMERGENCY, prefs.getEmergencyNumber());
        values.put(PREF_ENVIAR_CHEGUEI, prefs.getEnviarCheguei());
        values.put(PREF_SSID, prefs.getHomeSSID());
        values.put(PREF_TEMPO_REPETICAO, prefs.getTempoRepeticao());
        values.put(PREF_MINIMIZE_APPLICATION_EMERGENCY, prefs.getMinimizeApplicationOnEmergency());
        values.put(PREF_KEEP_LOCATION, prefs.getKeepLocation());
        return db.update(TABLE_PREFS, values, KEY_ID + " = ?", new String[]{String.valueOf(prefs.getId())});
    }

    /**
     * Removes only the contact row. Messages from that phone stay, and getMessages later shows an
     * empty sender name for them through the IFNULL.
     */
    public void deleteAnjo(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ANJO, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        
    }

    /**
     * Opens the database if needed just to close it. Any later method call reopens it through the
     * helper.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    public void deleteUser(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_USER, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The AUTOINCREMENT key means the id of a deleted place is not reused by later inserts.
     */
    public void deleteSafeplace(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SAFEPLACE, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Reads every message id with the join query and deletes them with one statement per row.
     * Messages from unknown senders are removed too, since the LEFT JOIN keeps every message.
     */
    public void deleteMessages() {
        List<Message> messages = getMessages();
        SQLiteDatabase db = this.getWritableDatabase();
        for (Message m : messages) {
            db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(m.getId())});
        }
    }


    /**
     * Deletes one message by id. A null Long becomes the text null through String.valueOf and
     * matches no row.
     */
    public void deleteMessage(Long id) {
        getMessages();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Afterwards getPreferences returns null until createPrefs runs again.
     */
    public void deletePrefs(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PREFS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Inserts every place from DangerousPlaces without checking which are already stored, so
     * calling it twice duplicates them. restoreAllDangerousPlaces is the variant that skips
     * existing ones.
     */
    public void insertAllDangerousPlaces(Context context) {
        DangerousPlaces dangerousPlaces = new DangerousPlaces(context);
        ArrayList<SafePlace> dangers = dangerousPlaces.getDangerousPlaces();
        for(SafePlace d : dangers) {
            createSafeplace(d);
        }
    }

    /**
     * For each source place, scans the stored rows with issafe 0 and inserts the place only if
     * none has identical latitude and longitude strings. With three source places and one matching
     * row already stored, two rows are inserted. A stored "1.50" does not equal "1.5", so such a
     * place is added again. Rows inserted during the loop are not in savedPlaces, so a duplicate
     * in the source list is inserted twice.
     */
    public void restoreAllDangerousPlaces(Context context) {
        DangerousPlaces dangerousPlaces = new DangerousPlaces(context);
        ArrayList<SafePlace> dangers = dangerousPlaces.getDangerousPlaces();
        // Loaded once before the loop, so places inserted by this method are never compared
        // against.
        ArrayList<SafePlace> savedPlaces = (ArrayList<SafePlace>) getAllplaces();
        Log.d("PLACE","SIZE DANGER: "+ dangers.size()+" SIZE BD: "+savedPlaces.size());
        // Reset to true after every outer pass so that one match does not suppress the later
        // places.
        boolean toInsert = true;
        for(SafePlace d : dangers) {
            for(SafePlace sp : savedPlaces) {
                if(sp.getIssafe() == 0) {
                    if(d.getLatitude().equals(sp.getLatitude())) {
                        if(d.getLongitude().equals(sp.getLongitude())) {
                            toInsert = false;
                            // Leaves only the inner loop; the outer loop carries on with the next
                            // source place.
                            break;
                        }
                    }
                }
            }
            if(toInsert) {
                createSafeplace(d);
                Log.d("PLACE","Refrehsing bad place");
            }
            toInsert = true;
        }
        // Closes the connection once the restore finishes, and the next method call reopens it.
        closeDB();
    }

}
