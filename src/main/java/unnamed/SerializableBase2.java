/*
 * Empty abstract base whose subclasses become Serializable by extending it.
 */
package unnamed;

import java.io.Serializable;

public abstract class SerializableBase2 implements Serializable {}
