/*
 * Callback interface that receives a q_2 session to log.
 */
package app.logging;

import V1.q_2;

public interface LogListener {
    void log(q_2 session);
}
