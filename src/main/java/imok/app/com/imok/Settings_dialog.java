/*
 * Dialog-style activity that edits one preference or runs one action, chosen by the integer "type"
 * extra (default 1). onCreate loads Preferences from DatabaseManager and adapts the title, text
 * field, number picker and save label to that type. clickSave then applies the entered text or
 * picker value. Types 3, 6 and 9 close the database and finish on their own; every other type
 * reaches a shared step that writes prefs back, shows a confirmation and finishes. The "subType"
 * extra and the static DataContext.ids decide which messages types 6 and 9 delete.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class Settings_dialog extends Activity {

	private TextView titulo;
	private TextView cancel;
	private TextView salvar;
	private EditText text;
	private NumberPicker picker;
	private Context ctx;
	private DatabaseManager bd;
	private Preferences prefs;
	private Resources texts;
	private int type;
	private boolean subType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_dialog);
		ctx = this;
		
		text = (EditText) findViewById(R.id.editText2);
		cancel = (TextView) findViewById(R.id.btn_setting_cancel);
		salvar = (TextView) findViewById(R.id.btn_setting_save);
		titulo = (TextView) findViewById(R.id.textView2);
		picker = (NumberPicker) findViewById(R.id.numberPicker);
		
		texts = getResources();

		bd = new DatabaseManager(getApplicationContext());

		// The shared controller is built from the stored user when absent, because type 3 calls it
		// in clickSave.
		if (DataContext.imokController==null) {
			DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
		}
		
		type = getIntent().getIntExtra("type", 1);
		subType = getIntent().getBooleanExtra("subType", false);
		prefs = bd.getPreferences();

		if (type==1) {
			text.setText(prefs.getOkMsg());
		} else if (type==2) {
			text.setText(prefs.getBadMsg());
			titulo.setText(texts.getString(R.string.prefs_emergencia));
		} else if (type==3) {
			titulo.setText(texts.getString(R.string.sms_type));
			salvar.setText(texts.getString(R.string.sms_send));
		} else if (type==4) {
			text.setText(prefs.getEmergencyNumber());
			titulo.setText(texts.getString(R.string.prefs_emer));
		} else if (type==5) {
			text.setText(prefs.getHomeSSID());
			titulo.setText(texts.getString(R.string.config_ssid));
		} else if (type==6) {
			text.setVisibility(View.GONE);
			titulo.setText(texts.getString(R.string.confirm_exclude_messages));
			salvar.setText(texts.getString(R.string.yes));
		} else if (type==7) {
			text.setVisibility(View.GONE);
			picker.setVisibility(View.VISIBLE);
			picker.setMinValue(0);
			// Type 7 uses the picker instead of the text field, limited to 0–250 and starting at
			// the stored repeat time.
			picker.setMaxValue(250);
			picker.setValue(prefs.getTempoRepeticao());
			titulo.setText(texts.getString(R.string.config_tempo_repeticao));
		} else if (type==9) {
			text.setVisibility(View.GONE);
			titulo.setText(texts.getString(R.string.delete_msg));
			salvar.setText(texts.getString(R.string.yes));
		} else if (type==10) {
			text.setVisibility(View.GONE);
			titulo.setText(texts.getString(R.string.restore));
			salvar.setText(texts.getString(R.string.yes));
		} else if (type==11) {
			titulo.setText(R.string.grupo_nome);
			text.requestFocus();
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Type 11 asks for a group name and forces the soft keyboard open; hideKeyboard closes
			// it once the group is created.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickCancel(v);
			}
		});
		
		salvar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickSave(v);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bd.close();
	}

	public void clickCancel (View v) {
		bd.close();
		finish();
	}

	public void clickSave(View v) {
		String newtext = text.getText().toString();
		
		// The length limit applies to every type, including those that hide the text field; 45
		// characters or more shows the "too long" toast and keeps the dialog open.
		if (newtext != null && newtext.length()<45) {

			if (type==1) {
				prefs.setOkMsg(newtext);
			} else if (type==2) {
				prefs.setBadMsg(newtext);
			} else if (type==3) {//Tipo 3 = SMS
				
				ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
				
				// Sends the text to every Anjo in the database; the toast appears only when at
				// least one exists, but numAmarelo is still increased and saved.
				DataContext.imokController.sendCustomMessage(newtext,anjos);
				
				if (anjos.size()>0) {
					Toast.makeText(getApplicationContext(), texts.getString(R.string.enviado), Toast.LENGTH_SHORT).show();
				}
				prefs.setNumAmarelo(prefs.getNumAmarelo()+1);
				bd.updatePrefs(prefs);
				bd.closeDB();
				finish();
			} else if (type==4) {
				
				prefs.setEmergencyNumber(newtext);
				
			} else if (type==5) {
				
				prefs.setHomeSSID(newtext);
				
			} else if (type==6 || type==9) {//Tipos 6 e 9 = Excluir msgs
				
				Toast.makeText(getApplicationContext(), texts.getString(R.string.messages_removed), Toast.LENGTH_SHORT).show();
				
				// With subType set, only the ids listed in DataContext.ids are deleted; otherwise
				// all messages are removed. The toast is shown before the deletion runs.
				if (subType) {
					if (DataContext.ids!=null && DataContext.ids.size()>0) {
						for (int i=0;i<DataContext.ids.size();i++) {
							bd.deleteMessage(DataContext.ids.get(i));
						}
					}					
				} else {
					bd.deleteMessages();
				}
				
				bd.closeDB();
				finish();

			} else if (type==10) {

				bd.restoreAllDangerousPlaces(getApplicationContext());
				bd.closeDB();

			} else if (type==7) {
				//Verificando se trata-se de um numero inteiro
				try {
					
					int num = picker.getValue();
					
					// The picker's minimum of 0 keeps num non-negative; on any exception the error
					// toast is shown and the repeat time is left unchanged for the shared save
					// below.
					if (num<0) {
						throw new Exception();
					}
					
					prefs.setTempoRepeticao(num);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), 
							texts.getString(R.string.messages_erro_int), 
							Toast.LENGTH_LONG).show();
				}
			} else if (type==11) {
				String name = "";
				// An empty name falls back to "Group".
				if (text.getText().toString().equals("")) {
					name = "Group";
				} else {
					name = text.getText().toString();
				}
				
				Group g = new Group();
				g.setEnabled(true);
				g.setName(name);
		
				String members = "";
				try {
					JSONArray array = new JSONArray();
					// An empty org.json array serialises as "[]", so a new group starts with no
					// members.
					members = array.toString();
				} catch (Exception e) {	}

				g.setMembers(members);
				
				DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
				
				long id = databaseManager.createGroup(g);

				databaseManager.closeDB();

				hideKeyboard();
				
				// The database id is set on the group before it is passed to GroupView in the
				// "group" extra.
				g.setId(id);
				
				Intent i = new Intent(getApplicationContext(), GroupView.class);
				i.putExtra("group", g);
				finish();
				startActivity(i);
				
			}

			// Types 3, 6 and 9 have already closed the database and finished, so only the other
			// types write prefs back here.
			if (type!=3 
					&& type!=6
					&& type!=9) {
				bd.updatePrefs(prefs);				
				Toast.makeText(getApplicationContext(), texts.getString(R.string.alterado), Toast.LENGTH_SHORT).show();
				bd.close();
				finish();
			}
			
		} else {
			Toast.makeText(getApplicationContext(), texts.getString(R.string.muito_longa), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_dialog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the soft keyboard only when some view has focus, since the window token comes from
	 * that view.
	 */
	private void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
