package app.cache;
public class CacheNames { public static int prefixLength; }
