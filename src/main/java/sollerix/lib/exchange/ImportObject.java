/*
 * Carries the outcome of an import. The success and empty flags are fixed when the object is made.
 * The data slot is filled later by setData and may be replaced or stay null.
 */
package sollerix.lib.exchange;

/**
 * The result of an application import: whether it succeeded, whether it brought nothing, and the
 * imported data (for example the imported projects), null until set.
 */
public class ImportObject {

    private final boolean success;
    private final boolean empty;
    private Object data;

    public ImportObject(boolean success, boolean empty) {
        this.success = success;
        this.empty = empty;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
