/*
 * Makes a random five-digit code for each instance, sends it by SMS or through TwiiloHelper, and
 * checks a typed code against it. It also checks that a phone number string is present and parses
 * as a long.
 */
package imok.app.com.imok;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;

import imok.app.com.imok.rest.TwiiloHelper;

public class NumberValidator
{
    public static final String MASTER_KEY = "16180";
    private String Fcode;
	private String MSG;
	private boolean isSent;

    public String getFcode()
    {
        return Fcode;
    }
    
    public NumberValidator(Context ctx)
    {
    	this.MSG= ctx.getResources().getString(R.string.verification_message_pr);
    	this.isSent= false;
    	// nextDouble is in [0,1), so characters 2 to 7 of its text with ten fixed decimals follow
    	// "0.". For example, 0.8372641 gives "83726" and 0.0000123 gives "00001".
    	double code = new SecureRandom().nextDouble();
        Fcode=String.format(Locale.US, "%.10f", code);
        Fcode=Fcode.substring(2, 7);
    }

    public boolean verify(String code)
    {
        // Null or empty input never matches.
        return (code != null && code.length() != 0) 
        		&& this.Fcode.equals(code);  
    }

	public void sendCode(String number, String nome, String bemvindo)
	{
        // Enviando SMS
        SmsManager sms = SmsManager.getDefault();
        // The SMS text is greeting, name, message resource and code, joined by spaces.
        sms.sendTextMessage(number, null, bemvindo +" "+  nome+ " " +MSG+ " " +Fcode, null, null);
	}

    public void sendCodeByTwiilo(String number, String nome, String bemvindo){
        // This path sends only the greeting and the code.
        String send = bemvindo +" "+ Fcode;
        TwiiloHelper helper = new TwiiloHelper(number, send);
        helper.execute();
    }
    
    /**
     * Returns "" when the number is accepted, otherwise an error text; the presence check runs
     * last and overrides the digits message. Digit strings too large for a long, such as 20
     * digits, also get the digits message.
     */
    public String validatePhoneNumber(Context ctx, String phoneNumber){
        String erro= "";
        Log.d("AA", phoneNumber);
        try {
            Long.parseLong(phoneNumber);
        } catch (NumberFormatException e) {
            erro = ctx.getString(R.string.only_numbers_allowed);
        }

        if(phoneNumber == null || phoneNumber.isEmpty()){
            erro = ctx.getString(R.string.phone_number_required);
        }

        return erro ;
    }

}
