/*
 * Empty abstract base that only marks subclasses as Java Serializable.
 */
package unnamed;

import java.io.Serializable;

public abstract class SerializableBase implements Serializable {}
