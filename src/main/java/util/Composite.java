package util;

/**
 * Two int values and two objects together (e.g. the case flags, base and extension of a FAT short
 * name).
 */
public final class Composite {
    public final int first;
    public final int second;
    public final Object third;
    public final Object fourth;

    public Composite(int first, int second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
