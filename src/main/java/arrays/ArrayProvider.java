package arrays;

/**
 * A value that holds an array, printed element by element.
 */
public interface ArrayProvider {
    Object[] getArray();
}
