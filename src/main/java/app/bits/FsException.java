package app.bits;

/**
 * File System exception
 *
 */
public final class FsException extends AttributeException {

  /**
   * File system exception
   *
   * @param msg String
   */
  public FsException(String msg) {

    super(msg);
  }
}
