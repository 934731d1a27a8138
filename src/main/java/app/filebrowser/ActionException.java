/*
 * Checked exception for a failed action that carries the action's code and puts it before the
 * message.
 */
package app.filebrowser;

public final class ActionException extends Exception {

    public final int code;

    public ActionException(final int code, final String message) {
        super(message);
        this.code = code;
    }

    @Override
    public final String getMessage() {
        return "Action: " + code + ' ' + super.getMessage();
    }
}
