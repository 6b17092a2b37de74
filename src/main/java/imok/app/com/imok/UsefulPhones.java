/*
 * Builds a list of phone numbers, each with a dial button, inside a fragment. onCreateView picks
 * names and numbers either from a bundled JSON raw resource (when the network country code is
 * "br") or from three string resources. It passes them as two parallel arrays to addNumbers, which
 * inflates one row per entry into the container layout. Each row's button hands its number to
 * call, which starts a direct phone call, and tapping the row swaps which of two child views is
 * visible. onResume reports a screen view through the analytics Tracker fetched in onCreateView,
 * so onCreateView must run first.
 */
package imok.app.com.imok;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsefulPhones extends Fragment {

    /**
     * Analytics tracker set in onCreateView and used by onResume to send the screen-view hit.
     */
    private Tracker mTracker;
    /**
     * Container that receives one inflated row per phone entry; reassigned on each addNumbers
     * call.
     */
    private LinearLayout view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.usefulphones, container,
                false);


        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The code is compared case-insensitively, so "BR" and "br" both take the JSON path.
        String country = tm.getNetworkCountryIso();
        String[] titulos = null;
        String[] numeros = null;
        if (country.equalsIgnoreCase("br")) {
            // A failure reading or parsing the JSON is only logged. If it fails before the arrays
            // exist, both stay null and addNumbers adds no rows; if it fails partway through the
            // loop, the later slots stay null.
            try {
                // The JSON must be an array of objects with string fields "name" and "tel"; for
                // example [{"name":"A","tel":"123"}] gives one row titled A showing 123.
                JSONArray ja = new JSONArray(readRawJsonFile(getContext()));
                titulos = new String[ja.length()];
                numeros = new String[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject json = ja.getJSONObject(i);
                    titulos[i] = json.getString("name");
                    numeros[i] = json.getString("tel");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            titulos = new String[3];
            numeros = new String[3];
            titulos[0] = getActivity().getString(R.string.teluteis_cops);
            titulos[1] = getActivity().getString(R.string.teluteis_fire);
            titulos[2] = getActivity().getString(R.string.teluteis_samu);
            numeros[0] = getActivity().getString(R.string.teluteis_cops_n);
            numeros[1] = getActivity().getString(R.string.teluteis_fire_n);
            numeros[2] = getActivity().getString(R.string.teluteis_samu_n);
        }


        addNumbers(titulos, numeros, rootView, inflater);

        return rootView;
    }

    /**
     * titulos and numeros are parallel arrays: index i of each forms one row, so numeros must be
     * at least as long as titulos. A null titulos leaves the container empty.
     */
    private void addNumbers(String[] titulos, final String[] numeros, View rootView, LayoutInflater inflater) {

        view = (LinearLayout) rootView.findViewById(R.id.container);

        if(titulos != null) {

            for (int i = 0; i < titulos.length; i++) {
                // Copy of the loop index captured by the dial listener, which reads numeros when
                // tapped, long after the loop has finished.
                final int number = i;

                // Inflated with no parent, so the row's root layout attributes from the XML are
                // not applied until addView gives it params.
                final LinearLayout step = (LinearLayout) inflater.inflate(R.layout.listphones, null);

                LayoutTransition lt = new LayoutTransition();
                // The row transition, with both disappearing animations turned off, is set only on
                // API 16 and later; older devices get no transition on the row.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                    lt.disableTransitionType(LayoutTransition.DISAPPEARING);
                    step.setLayoutTransition(lt);
                }
                final LinearLayout click = (LinearLayout) step.findViewById(R.id.click);
                final TextView titulo = (TextView) step.findViewById(R.id.nome);
                Button discar = (Button) step.findViewById(R.id.call);

                titulo.setText(titulos[i]);
                TextView numero = (TextView) step.findViewById(R.id.number);
                numero.setText(numeros[i]);

                discar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        call(numeros[number]);
                    }
                });

                // Tapping the row toggles the "hide" and "hide2" children: whichever state "hide"
                // is in decides which one becomes visible and which becomes gone.
                click.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (step.findViewById(R.id.hide).getVisibility() == View.GONE) {
                            step.findViewById(R.id.hide).setVisibility(View.VISIBLE);
                            step.findViewById(R.id.hide2).setVisibility(View.GONE);
                        } else {
                            step.findViewById(R.id.hide).setVisibility(View.GONE);
                            step.findViewById(R.id.hide2).setVisibility(View.VISIBLE);
                        }

                    }
                });

                view.addView(step);


            }

        }

    }


        /**
         * ACTION_CALL with a "tel:" URI dials at once instead of opening the dialer. The new-task
         * flag is needed because the call is started from the application context rather than the
         * activity.
         */
        public void call(String tel) {

            Intent call = new Intent(Intent.ACTION_CALL);
            call.setData(Uri.parse("tel:" + tel));
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(call);

        }


    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        mTracker.setScreenName("Image~Tela uteis");

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reads the whole raw resource as UTF-8 text in 1024-char chunks into a StringWriter. If
     * reading throws, the error is logged and whatever was read so far is returned, possibly an
     * empty string, which then fails JSON parsing in onCreateView.
     */
    private String readRawJsonFile(Context context) {
        InputStream is = context.getResources().openRawResource(R.raw.uteis_brasil);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            is.close();

        }catch (Exception e){
            e.printStackTrace();
        }
        return writer.toString();
    }

}
