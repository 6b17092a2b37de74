/*
 * One person as a name and phone number, used both for the recipients in SendModel and for the
 * backend's answer listing who still needs an SMS.
 */
package imok.app.com.imok.rest.models;

public class UserModel {

    private String name;
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
