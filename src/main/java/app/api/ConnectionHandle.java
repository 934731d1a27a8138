/*
 * A ClientConnection that adds one operation, release().
 */
package app.api;

import app.status.ClientConnection;

public interface ConnectionHandle extends ClientConnection {
    void release();
}
