package unnamed;

/** Marker type of Strings' default marker. */
interface TaskMarker {
}
