package unnamed;

/** Writes objects through a JSON generator. */
public abstract class Codec {
}
