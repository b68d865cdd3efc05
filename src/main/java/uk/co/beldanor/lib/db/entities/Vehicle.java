package uk.co.beldanor.lib.db.entities;

/**
 * A vehicle shown on the pickup map: its id, position and heading in degrees.
 */
public class Vehicle {

    public int id_vehicle;
    public double latitude;
    public double longitude;
    public float bearing;
}
