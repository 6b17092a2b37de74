package imok.app.com.imok.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import imok.app.com.imok.R;

/**
 * The app's short how-to, opened on first run, from help and from the alert screen's overlay.
 */
public class Guide extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
