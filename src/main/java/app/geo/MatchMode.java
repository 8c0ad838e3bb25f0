package app.geo;

/**
 * How GeoDatabase.searchPlaces matches; it switches on the ordinal: 0 the saved id, 1 all rows,
 * 2 names starting with the query, 3 names with a word starting with it.
 */
public enum MatchMode {
    Saved,
    First50,
    ByOneLetter,
    All
}
