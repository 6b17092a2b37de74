/*
 * Shows a full-screen help overlay for the alerts screen. On creation it clears
 * DataContext.showHelpActivity. It then loads four string resources and turns their placeholder
 * markers into HTML font tags, so parts of each text appear in white, green or the danger colour.
 * Tapping the vejaMaisAqui text opens Guide, and tapping the root layout closes the overlay.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imok.app.com.imok.tutorial.Guide;

public class DescricaoTelaAlertasActivity extends Activity {

    TextView textEnviaEmergencia;
    TextView vejaMaisAqui;
    TextView setaEsquerdaText;
    TextView pedirStatusText;
    RelativeLayout relativeLayout;
    /**
     * Lets the inner click listener build an Intent from the activity without a qualified this.
     */
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataContext.showHelpActivity = false;
        // Both window calls come before setContentView, which is when Android requires them.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.descricao_tela_alertas);

        textEnviaEmergencia = (TextView) findViewById(R.id.text_envia_emergencia);
        vejaMaisAqui = (TextView) findViewById(R.id.veja_mais_aqui);
        setaEsquerdaText = (TextView) findViewById(R.id.seta_esquerda_text);
        pedirStatusText = (TextView) findViewById(R.id.pedir_status_text);
        relativeLayout = (RelativeLayout) findViewById(R.id.descricao_tela_alertas_id);

        String text = getResources().getString(R.string.envia_emergencia);
        String danger;
        String green;
        // toHexString gives the colour as AARRGGBB, and substring(2) drops the alpha pair for the
        // HTML colour: opaque 0xFF336699 becomes "ff336699", then "336699". This assumes an alpha
        // of at least 0x10; a smaller alpha gives fewer than eight digits.
        danger = Integer.toHexString(getResources().getColor(R.color.danger)).substring(2);
        green = Integer.toHexString(getResources().getColor(R.color.green_billing)).substring(2);

        // The markers pair up as opening and closing tags: :b1/:b2 wrap white text, :1/:2 green
        // text, and :3/:4 danger-coloured text. No marker occurs inside another, and the inserted
        // tags contain no colons, so the replacements do not interfere with each other.
        text = text.replace(":b1", "<font color=#FFFFFF>").replace(":b2", "</font>");
        text = text.replace(":1", "<font color=#" + green + ">").replace(":2", "</font>");
        text = text.replace(":3", "<font color=#" + danger + ">").replace(":4", "</font>");
        textEnviaEmergencia.setText(Html.fromHtml(text));

        text = getResources().getString(R.string.seta_direita).replace(":b1", "<font color=#FFFFFF>").replace(":b2", "</font>");
        vejaMaisAqui.setText(Html.fromHtml(text));

        text = getResources().getString(R.string.seta_esquerda).replace(":b1", "<font color=#FFFFFF>").replace(":b2", "</font>");
        setaEsquerdaText.setText(Html.fromHtml(text));

        text = getResources().getString(R.string.solicite_situacao).replace(":b1", "<font color=#FFFFFF>").replace(":b2", "</font>");
        pedirStatusText.setText(Html.fromHtml(text));

        vejaMaisAqui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, Guide.class);

                startActivity(i);

            }
        });

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
