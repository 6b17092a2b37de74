/*
 * Form that adds a contact from a typed or imported name and phone number, either as a new Anjo
 * record or as a member of a group. The country code field is prefilled from the SIM's country and
 * kept in step with the sigla label through the CountryCodes resource, whose entries split on a
 * comma into a code and an ISO id. clickCriar cleans and checks the number, prefixes "+" and the
 * country code, then either appends a JSON member to the group from the intent (type non-zero) or
 * stores an Anjo. When no Anjo existed before, that new Anjo's number also becomes the priority
 * number in Preferences. Import fills both fields from a picked device contact, and invite sends
 * an SMS invitation to the typed number.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAnjo extends Activity
{
	private EditText nome;
	private EditText cel;
	private EditText country;
	private TextView sigla;
	private Button save;
	private TextView convidar;
	/**
	 * 0 means add a new Anjo; any other value means add to the group passed in the intent.
	 */
	private int type;
	/**
	 * Toast and SMS texts loaded from resources in onCreate.
	 */
	private String nome_preencher, cel_curto, convite;
	private Group group;
    /**
     * Set by onActivityResult and read by both retrieve methods, so it must be set before they
     * run.
     */
    private Uri uriContact;
    /**
     * Filled by the first query in retrieveContactNumber and bound into its second query.
     */
    private String contactID;

	private DatabaseManager bd;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_anjo);

		nome = (EditText)findViewById(R.id.input_name);
		cel = (EditText)findViewById(R.id.editText);
        sigla = (TextView)findViewById(R.id.sigla);
		country = (EditText)findViewById(R.id.country);
		save= (Button)findViewById(R.id.buttonsave);
		convidar= (TextView)findViewById(R.id.btn_contact_invite);

		// The watcher inserts separators while the user types; clickCriar strips them again.
		cel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		cel_curto= getApplicationContext().getResources().getString(R.string.celular_curto_pr);
		nome_preencher= getApplicationContext().getResources().getString(R.string.nome_preencher_pr);
		convite= getApplicationContext().getResources().getString(R.string.convite);

        // The code comes from the SIM country, and the label is looked up back from that code.
        country.setText(getCountryZipCode());
        sigla.setText(getCountryIdFromCode(getCountryZipCode()));
		this.bd = new DatabaseManager(getApplicationContext());

		this.type = getIntent().getIntExtra("type", 0);

		if(this.type != 0){
			// The group is read only in group mode.
			this.group = (Group)getIntent().getSerializableExtra("group");}

		findViewById(R.id.buttonsave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickCriar(v);
			}
		});

		findViewById(R.id.btn_contact_import).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickImportar(v);
			}
		});

		findViewById(R.id.btn_contact_invite).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickConvidar(v);
			}
		});

		findViewById(R.id.btn_contact_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Atualiza a sigla do país conforme o código digitado
		country.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The label turns "?" for a code missing from the list, and clickCriar refuses to
				// save while it shows "?".
				sigla.setText(getCountryIdFromCode(s.toString()));
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_anjo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void clickCriar(View v)
	{
        cel.setError(null);
		String nome1 = nome.getText().toString();
		String cel1 = cel.getText().toString();
        NumberValidator validador= new NumberValidator(this);
		// The 7-character minimum is checked on the raw text, before the separators added by the
		// formatting watcher are stripped. For example, "12 34 5" passes but leaves only 5
		// digits.
		if(!nome1.isEmpty() && cel1.length()>=7)
		{
            // Separators are removed; for example, "(11) 98765-4321" becomes "11987654321".
            if(cel1.contains("-"))
                cel1 = cel1.replace("-", "");
            if(cel1.contains(" "))
                cel1 = cel1.replace(" ", "");
            cel1 = cel1.replace("(", "").replace(")", "");
            if (sigla.getText().toString().equals("?")) {
                country.setError(getString(R.string.country_required));
            } else if(cel1.contains("+")){
                cel.setError(getString(R.string.number_incorrect));
            }else{
                // An empty result means the number passed.
                String error= validador.validatePhoneNumber(this, cel1);
                if(error.isEmpty()) {
                    // A single leading 0 is dropped; for example, country 55 and "011987654321"
                    // give "+5511987654321".
                    if(cel1.substring(0,1).equals("0")) {
                        cel1 = cel1.substring(1, cel1.length());
                    }
                        cel1 = "+"+country.getText().toString()+cel1;
                        if (this.type != 0) {
                            addContactToGroup(nome1, cel1, this.group);
                            finish();
                        } else {
                            Anjo anjo = new Anjo();
                            anjo.setName(nome1);
                            anjo.setPhoneNumber(cel1);
                            anjo.setFoto(null);
                            anjo.setUser("");
                            ArrayList<Anjo> anjos = (ArrayList) bd.getAllAnjos();

                            // Only when no Anjo exists yet does this number become the priority
                            // number, stored before the Anjo itself.
                            if(anjos.size() == 0) {
                                Preferences prefs = bd.getPreferences();
                                prefs.setPrioritario(anjo.getPhoneNumber());
                                bd.updatePrefs(prefs);
                            }

                            bd.createAnjo(anjo);
                            bd.close();
                            finish();
                            return;
                        }
                }else{
                    cel.setError(error);
                }
            }
		}
		else if(cel1.length()<7)
		{
			// Reached when the first test failed; length is checked before the name, so with both
			// wrong only this toast shows.
			Toast.makeText(getApplicationContext(), cel_curto, Toast.LENGTH_SHORT).show();
		}
		else if(nome1.length()<1)
		{
			Toast.makeText(getApplicationContext(), nome_preencher, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the invitation to the number exactly as typed, separators included, after only the
	 * length check, then disables the invite control on this screen.
	 */
	public void clickConvidar(View v)
	{
		String cel1 = cel.getText().toString();
		if(cel1.length()<7)
		{
			Toast.makeText(getApplicationContext(), cel_curto, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Enviando SMS
			SmsManager sms = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the toast only reports that sending was
			// requested.
			sms.sendTextMessage(cel1, null, convite, null, null);
			Toast.makeText(getApplicationContext(), "Convite Enviado!", Toast.LENGTH_SHORT).show();

			convidar.setEnabled(false);
			convidar.setClickable(false);
		}
	}
	
	public void clickImportar(View v)
	{
		Intent i = new Intent(Intent.ACTION_PICK,android.provider.ContactsContract.Contacts.CONTENT_URI);
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        // Only the contact pick is handled, and a cancelled pick leaves both fields as they were.
        switch (reqCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    uriContact = data.getData();
		
					String name = retrieveContactName();
            		// The number comes back null when the contact has no mobile entry.
            		String num = retrieveContactNumber();
					nome.setText(name);
            		cel.setText(num);
		
                }
                break;
            }
    }

    /**
     * Runs two queries: the picked contact's _ID from uriContact, then the first phone row with
     * that contact id and mobile type. Returns null when no such row exists, since other phone
     * types are not matched.
     */
    private String retrieveContactNumber()
    {
        String contactNumber = null;

        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        if (cursorID.moveToFirst())
        {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));

        }

        cursorID.close();

        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactID},
                null);

            if (cursorPhone.moveToFirst()) {
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }

        cursorPhone.close();

        return contactNumber;
    }

    /**
     * Reads DISPLAY_NAME from the first row of the picked contact, or returns null when the cursor
     * is empty.
     */
    private String retrieveContactName() {

        String contactName = null;

        // querying contact data store
        Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);

        if (cursor.moveToFirst()) {

            // DISPLAY_NAME = The display name for the contact.

            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        cursor.close();

        return contactName;
    }



    /**
     * Upper-cases the SIM's ISO country and returns the code of the first CountryCodes entry whose
     * second field matches it, or an empty string when none matches.
     */
    public String getCountryZipCode(){
        String CountryID="";
        String CountryZipCode="";

        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        CountryID= manager.getSimCountryIso().toUpperCase();
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);

        for(int i=0;i<rl.length;i++){
            String[] g = rl[i].split(",");

            if(g[1].trim().equals(CountryID.trim())){
                CountryZipCode=g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    public String getCountryId(){
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso().toUpperCase();
    }

    /**
     * Reverse lookup: returns the upper-cased ISO id of the first entry whose trimmed code equals
     * the trimmed input, or "?" when none matches. For example, an entry "1,us" would turn code
     * "1" into "US".
     */
    public String getCountryIdFromCode(String code){
        String CountryID="?";
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for(int i=0;i<rl.length;i++){
            String[] g = rl[i].split(",");
            if(g[0].trim().equals(code.trim())){
                CountryID=g[1].toUpperCase();
                break;
            }else{
                CountryID= "?";
            }
        }
        return CountryID;
    }

	/**
	 * Parses the group's members as a JSON array, appends a {name, cel} object, writes the text
	 * back and saves the group through its own DatabaseManager. A members string that is not a
	 * JSON array ends in the generic error toast, and nothing is saved.
	 */
	public void addContactToGroup(String name, String tel, Group group){
		try{

			JSONArray members_array = new JSONArray(group.getMembers());
			JSONObject member = new JSONObject();
			member.put("name", name);
			member.put("cel", tel);
			members_array.put(member);

			DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());

			group.setMembers(members_array.toString());

			databaseManager.updateGroup(group);
			databaseManager.closeDB();

		}catch(Exception e){
			Toast.makeText(getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
		}
	}

}
