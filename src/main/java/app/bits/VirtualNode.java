package app.bits;

/**
 * Marks a node that stands for no entry on the volume itself (such as an MTP storage's root).
 */
public interface VirtualNode {
}
