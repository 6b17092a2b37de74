/*
 * Shows one contact so it can be edited, deleted, set as the priority contact or sent a request.
 * The contact is looked up in the database by the "cel" int extra; when that finds nothing it
 * comes from the "contact" and "group" serializable extras and is treated as a member of that
 * group, with the priority option hidden. Saving or deleting a standalone contact changes its
 * database row, while for a group member the group's JSON members string is rewritten and the
 * group saved. An image chosen through foto is scaled to 80 pixels wide and kept as PNG bytes
 * until the next save.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Essa classe é a Activity que exibe um contato do IMOK.
 * Nesta activity você tem a opção de alterar e excluir o contato
 */
public class AnjoDetail extends Activity {

	private EditText nome;
	private TextView apagar;
	private TextView save;
	private TextView titulo;
    private TextView main;
	private Anjo anjo;
	private EditText cel;
	private EditText country;
	private ImageView icone;
	/**
	 * PNG bytes from the last picked image; used by update only while imagem is true, which
	 * onActivityResult sets only after a successful decode.
	 */
	private byte[] pic;
	private boolean imagem = false;
	private static final int REQUEST_CODE=1;
	private DatabaseManager bd;
	/**
	 * Chooses between the database-row path and the group JSON path in delete and update; set in
	 * onCreate when the id lookup finds nothing.
	 */
	private boolean isGroup;
	private Group group;
	private TextView sigla;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
                
		setContentView(R.layout.activity_anjo_detail);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		nome = (EditText)findViewById(R.id.input_name);
		cel = (EditText) findViewById(R.id.editText);
		titulo = (TextView) findViewById(R.id.new_title);
		
		
		apagar = (TextView) findViewById(R.id.erase);
		save = (TextView) findViewById(R.id.save);
        main = (TextView) findViewById(R.id.main);
		icone = (ImageView) findViewById(R.id.isiokay);
		
		cel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		cel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bd = new DatabaseManager(getApplicationContext());
		
		// When the extra is absent, the default -10 is looked up, and a failed lookup switches to
		// the group path below.
		long num = this.getIntent().getIntExtra("cel",-10);
		isGroup = false;
		anjo = bd.getAnjoById(num);
		if(anjo == null){
			anjo = (Anjo) this.getIntent().getSerializableExtra("contact");
			group = (Group) this.getIntent().getSerializableExtra("group");
			findViewById(R.id.main).setVisibility(View.GONE);

			isGroup = true;
		}
		Toast.makeText(getApplicationContext(), anjo.getName(), Toast.LENGTH_SHORT).show();
		nome.setText(anjo.getName());
		cel.setText(anjo.getPhoneNumber());
		apagar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				delete(v);
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				update(v);
			}
		});

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMainContact();
            }
        });

		 findViewById(R.id.situation).setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
                 ArrayList<Anjo> anjos = new ArrayList<Anjo>();
                 anjos.add(anjo);
                 // Sends a request to this one contact through the shared controller, which must
                 // already exist, then closes the screen.
                 DataContext.imokController.solicitar(anjos, getApplicationContext());
                 Toast.makeText(getApplicationContext(), 
                         getApplicationContext().getResources().getString(R.string.enviado), Toast.LENGTH_SHORT).show();
                 finish();
			}
		});
		
		
		// The indicator icon shows only when getIokay returns exactly 1.
		if(anjo.getIokay() == 1)
		{
			icone.setVisibility(View.VISIBLE);
		}
		else
		{
			icone.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.anjo_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Opens a picker for any openable image; the choice comes back to onActivityResult under
	 * REQUEST_CODE.
	 */
	public void foto(View v){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	public void delete(View v){

        // For a group member, JSON errors are only printed, and the deleted toast and finish still
        // follow.
        if(isGroup){
            try   {
                deleteGroupContact(anjo.getName(),anjo.getPhoneNumber());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            bd.deleteAnjo(anjo.getId());
            Preferences pre = bd.getPreferences();

            // If the deleted contact was the priority contact, the priority preference is reset to
            // the "empty" marker.
            if(pre.getPrioritario().equals(anjo.getPhoneNumber())){
                pre.setPrioritario("empty");
                bd.updatePrefs(pre);
            }
        }

		bd.close();

		Toast.makeText(getApplicationContext(), 
				getApplicationContext().getResources().getString(R.string.apagado), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	public void update(View v){
		cel.setError(null);
	
		String nome_ = nome.getText().toString();
		String cel_ = cel.getText().toString();
		
		NumberValidator validator;
		validator = new NumberValidator(this);
	
		// The name needs at least 1 character and the number at least 5, counted before separators
		// are stripped. For example, "12 34" passes here but becomes "1234".
		if(nome_.length() < 1 || cel_.length() < 5){
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.campos), Toast.LENGTH_SHORT).show();
		}else{//aqui faz a verificacao
		
			// Separators are stripped before validation; for example "(11) 98-76" becomes
			// "119876".
			if(cel_.contains("-")) cel_=cel_.replace("-", "");
			if(cel_.contains(" ")) cel_=cel_.replace(" ", "");
			cel_ = cel_.replace("(", "").replace(")", "");
			 
			String errorMsg = validator.validatePhoneNumber(this,cel_);
	
			// An empty error message from the validator means the number is valid.
			if (errorMsg.isEmpty()){ //WITHOUT ERROR
		
				// A single leading zero is dropped after validation, for example "0119876" becomes
				// "119876".
				if(cel_.substring(0,1).equals("0")) cel_=cel_.substring(1,cel_.length());
                if(isGroup){
                    try   {
                        updateGroupContact(nome_, cel_);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    anjo.setName(nome_);
                    anjo.setPhoneNumber(cel_);

                    // The stored photo is replaced only when an image was picked successfully on
                    // this screen.
                    if(imagem) anjo.setFoto(pic);
                    bd.updateAnjo(anjo);
                }

				Toast.makeText(getApplicationContext(), 
						getApplicationContext().getResources().getString(R.string.salvo), Toast.LENGTH_SHORT).show();
				// The database is closed only after a successful save; on a validation error the
				// screen stays open with the connection so the user can retry.
				bd.close();
				finish();
			}
			else          //WITH ERROR
			{
				cel.setError(errorMsg); //destaca o editText com o erro	
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset first so that a cancelled or failed pick leaves the previous photo untouched.
		imagem = false;
	
		if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){
			try {
				InputStream stream = getContentResolver().openInputStream(data.getData());
				Bitmap bmp = BitmapFactory.decodeStream(stream);
				stream.close();
				
				// The image is scaled to width 80 with the same aspect ratio; a 400x300 image
				// gives ratio 0.75 and height 60.
				float ratio = (float) bmp.getHeight()/bmp.getWidth();
				int h_correcto = Math.round(ratio*80);
				
				bmp = Bitmap.createScaledBitmap(bmp,80,h_correcto, false);
	
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
		
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
				pic = out.toByteArray();
				imagem = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(IllegalArgumentException e){
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				
			}
		}
	}

    /**
     * Stores this contact's number as the priority preference, the value delete compares against
     * later.
     */
    private void setMainContact(){
        Preferences pref = bd.getPreferences();
        pref.setPrioritario(anjo.getPhoneNumber());

        bd.updatePrefs(pref);
        bd.closeDB();

        finish();
    }


    /**
     * Every member entry whose name and cel equal the contact's current values gets the new ones;
     * the anjo object itself is not changed, and a separate DatabaseManager saves the group.
     */
    private void updateGroupContact(String name, String number) throws JSONException {
        JSONArray contacts = new JSONArray(group.getMembers());

        for(int i=0; i<contacts.length(); i++){
            JSONObject c = contacts.getJSONObject(i);

            if(c.get("name").equals(anjo.getName()) && c.get("cel").equals(anjo.getPhoneNumber())){
                c.put("name",name);
                c.put("cel",number);
                contacts.put(i,c);
            }
        }
        group.setMembers(contacts.toString());

        DatabaseManager bd = new DatabaseManager(getApplicationContext());
        bd.updateGroup(group);
        bd.closeDB();
    }

    /**
     * Keeps every entry whose name or cel differs, so all entries matching both values are
     * removed, duplicates included.
     */
    private void deleteGroupContact(String name, String number) throws JSONException {
        JSONArray current_contacts = new JSONArray(group.getMembers());
        JSONArray new_contatcs = new JSONArray();

        for(int i=0; i < current_contacts.length(); i++) {
            JSONObject contact = current_contacts.getJSONObject(i);

            if(!contact.get("name").equals(name) || !contact.get("cel").equals(number)){
                new_contatcs.put(contact);
            }
        }

        group.setMembers(new_contatcs.toString());

        DatabaseManager bd = new DatabaseManager(getApplicationContext());
        bd.updateGroup(group);
        bd.closeDB();
    }
}
