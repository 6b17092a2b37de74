/*
 * Stand-in for the in-app billing helper (a billing service): only the type and the listener
 * type that MainScreen and DataContext declare. Nothing calls it and nothing is ever bought.
 */
package imok.app.com.imok.util;

public class IabHelper {

    public interface QueryInventoryFinishedListener {
    }
}
