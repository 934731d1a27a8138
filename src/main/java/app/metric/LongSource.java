/*
 * A single-method interface that supplies a long size value when asked.
 */
package app.metric;

public interface LongSource {
    long getSize();
}
