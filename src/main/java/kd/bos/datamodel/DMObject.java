/*
 * Base of the data model's objects: each is known by its number (its name in the database).
 */
package kd.bos.datamodel;

public abstract class DMObject {

    private final String number;

    protected DMObject(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
