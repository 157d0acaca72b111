/*
 * Models a one-spool jet engine. The setters only store their inputs; comPute derives the ambient
 * conditions from altitude, the Mach number from speed, and then one station value after another
 * from inlet to nozzle. The results are kept in fields that the getters read. Those fields stay
 * zero until the first comPute and keep their values from the last comPute after any setter call,
 * so comPute must run after the last setter and before the getters.
 */
package com.tormerel.algorithms.server;

/**
 * Turbo's engine model: a steady single-spool turbojet in the standard atmosphere. The setters
 * store the operating point and the component efficiencies; comPute() evaluates the engine from
 * the values they last received, and the getters read the results.
 */
public class Solver {
  private static final double GAMMA = 1.4;
  private static final double R_AIR = 287;
  private static final double CP_AIR = 1005;
  private static final double FUEL_HEATING_VALUE = 43e6;
  private static final double WEIGHT = 20000;

  private double speed;
  private double altitude;
  private double throttle;
  /**
   * Every efficiency starts at 1, so any efficiency that is never set leaves that component ideal.
   */
  private double compressorEfficiency = 1;
  private double inletEfficiency = 1;
  private double fanEfficiency = 1;
  private double burnerEfficiency = 1;
  private double turbineEfficiency = 1;
  private double nozzleEfficiency = 1;

  private double machNumber;
  private double pressure;
  private double temperature;
  private double fuelToAirRatio;
  private double thrust;
  private double airRate;
  private double epr;
  private double etr;

  /** Flight speed, m/s. */
  public void setSpeed(double speed) { this.speed = speed; }

  /** Altitude, m. */
  public void setAltitude(double altitude) { this.altitude = altitude; }

  /** Throttle, percent. */
  public void setThrottle(double throttle) { this.throttle = throttle; }

  public void setCompressorEfficiency(double e) { compressorEfficiency = e; }

  public void setInletEfficiency(double e) { inletEfficiency = e; }

  public void setFanEfficiency(double e) { fanEfficiency = e; }

  public void setBurnerEfficiency(double e) { burnerEfficiency = e; }

  public void setTurbineEfficiency(double e) { turbineEfficiency = e; }

  public void setNozzleEfficiency(double e) { nozzleEfficiency = e; }

  public void comPute() {
    // Standard atmosphere: a linear lapse up to 11 km, isothermal above.
    if (altitude <= 11000) {
      // At 11000 m this gives 288.15 − 71.5 = 216.65 K and about 22632 Pa, the same values the
      // other branch starts from, so temperature and pressure do not jump at that height.
      temperature = 288.15 - 0.0065 * altitude;
      pressure = 101325 * Math.pow(temperature / 288.15, 5.2559);
    } else {
      temperature = 216.65;
      pressure = 22632 * Math.exp(-(altitude - 11000) / 6341.6);
    }
    // At sea level the divisor is √(1.4·287·288.15) ≈ 340 m/s, so a speed of 340 m/s gives a Mach
    // number close to 1.
    machNumber = speed / Math.sqrt(GAMMA * R_AIR * temperature);
    // Inlet
    double ram = 1 + 0.2 * machNumber * machNumber;
    double tt2 = temperature * ram;
    // When the aircraft is standing still, ram is 1 and pt2 is just the ambient pressure times
    // inletEfficiency.
    double pt2 = inletEfficiency * pressure * Math.pow(ram, 3.5);
    // Compressor
    double ratio = 1 + 11 * throttle / 100;
    double pt3 = ratio * pt2;
    double tt3 = tt2 * (1 + (Math.pow(ratio, 0.2857) - 1) / (compressorEfficiency * fanEfficiency));
    // Burner
    double tt4 = tt3 + (1500 - tt3) * throttle / 100;
    fuelToAirRatio = CP_AIR * (tt4 - tt3) / (burnerEfficiency * FUEL_HEATING_VALUE - CP_AIR * tt4);
    // The turbine drives the compressor.
    double tt5 = tt4 - (tt3 - tt2);
    double pt5 = pt3 * Math.pow(1 - (1 - tt5 / tt4) / turbineEfficiency, 3.5);
    // Nozzle
    double v9 = pt5 <= pressure ? 0
      : Math.sqrt(2 * CP_AIR * tt5 * nozzleEfficiency * (1 - Math.pow(pressure / pt5, 0.2857)));
    // At sea level and standing still, with an inlet efficiency of 1, pt2 = 101325 and tt2 =
    // 288.15, which gives exactly 50.
    airRate = 50 * (pt2 / 101325) / Math.sqrt(tt2 / 288.15);
    // At v9 = 0 with forward speed, the thrust comes out negative.
    thrust = airRate * ((1 + fuelToAirRatio) * v9 - speed);
    epr = pt5 / pt2;
    etr = tt5 / tt2;
  }

  public double getMachNumber() { return machNumber; }

  public double getPressure() { return pressure; }

  public double getTemperature() { return temperature; }

  public double getThrustToWeight() { return thrust / WEIGHT; }

  /**
   * When thrust is zero, the double division gives Infinity or NaN.
   */
  public double getSpecificFuelConsumption() { return getFuelRate() / thrust; }

  public double getEPR() { return epr; }

  public double getETR() { return etr; }

  public double getFuelToAirRatio() { return fuelToAirRatio; }

  public double getThrust() { return thrust; }

  public double getFuelRate() { return fuelToAirRatio * airRate; }

  public double getWeight() { return WEIGHT; }

  public double getAirRate() { return airRate; }
}
