package app.geo;

/**
 * The level of an address search: cities, the streets of a city, the buildings of a street.
 */
public enum AddressLevel {
    City,
    Street,
    House
}
