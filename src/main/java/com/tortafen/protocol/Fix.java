package com.tortafen.protocol;

/**
 * Plain holder for one GPS fix, with no checks on any field.
 */
class Fix {
    // Location reference information
    int tof;            // Time of fix
    float lat;          // Latitude
    float lng;          // Longitude
    
    // Extra location information
    float alt;          // Altitude 
    
    // Velocity information
    float speed;        // Speed
    
    float heading;      // Heading
    
    float pdop;         // positional dilution of precision
}
