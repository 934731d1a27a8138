package app.data;

/**
 * Data that ChainedBitmap's kind 3 holds and hands on as it is.
 */
public class Payload {
}
