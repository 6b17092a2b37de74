/*
 * Holds process-wide static state shared between screens, for example showHelpActivity, which
 * DescricaoTelaAlertasActivity clears when it opens.
 */
package imok.app.com.imok;

import android.widget.Button;
import android.widget.TextView;

import imok.app.com.imok.util.IabHelper;

import java.util.List;

public class DataContext {

    public static ImokController imokController;
    static List<Long> ids;
    static boolean callingTime;
    static boolean preferencesBluetotoothOnClickSeted;
    static TextView precision;
    static boolean payed;
    static IabHelper mHelper;
    public static Button vermelho;
    static boolean showHelpActivity;
    static boolean locating;
    static boolean exitedApp;
}
