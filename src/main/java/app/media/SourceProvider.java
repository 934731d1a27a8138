/*
 * Anything that can open a DataSource over its content on request.
 */
package app.media;

import app.storage.DataSource;

public interface SourceProvider {

    DataSource open();
}
