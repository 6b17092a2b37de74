/*
 * Write-only request body for the device route; Retrofit's converter serialises the private fields
 * under their names, so renaming a field changes the JSON the backend gets.
 */
package imok.app.com.imok.rest.models;

public class DeviceModel {

    private String operationalSystem;
    private String phoneNumber;
    private String uniqueValue;

    public void setOperationalSystem(String operationalSystem) {
        this.operationalSystem = operationalSystem;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUniqueValue(String uniqueValue) {
        this.uniqueValue = uniqueValue;
    }
}
