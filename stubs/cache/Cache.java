package cache;

/**
 * Stand-in for the library component container that R8 merged into archive.AbstractFatType
 * (the library is not identified and not served here); only its types and the members
 * AbstractFatType calls.
 */
public interface Cache {
}
