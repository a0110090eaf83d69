/*
 * Advances one vehicle by one tick from its previous state, its controls and its surroundings, and
 * returns the new state together with a movement vector. It keeps no state of its own, so callers
 * carry State from one call to the next.
 */
package dev.openitems;

/** Dependency-free vehicle dynamics. */
final class VehiclePhysics {
  record State(double speed, double vertical, double yaw) {}
  record Controls(boolean occupied, boolean forward, boolean backward, boolean left, boolean right, boolean jump, double pitch) {}
  record Step(State state, double x, double y, double z) {}

  static Step step(String kind, State previous, Controls input, boolean ground, boolean water, double maximum, double acceleration, double steering) {
    double speed = previous.speed(), yaw = previous.yaw();
    if (input.occupied()) {
      speed += ((input.forward() ? 1 : 0) - (input.backward() ? 1 : 0)) * acceleration;
      yaw += ((input.right() ? 1 : 0) - (input.left() ? 1 : 0)) * steering;
    }
    // Speed decays by 2% each step and is clamped between minus half the maximum and the maximum;
    // for example, 0.5 plus an acceleration of 0.1 gives 0.588.
    speed = Math.max(-maximum / 2, Math.min(maximum, speed * 0.98));
    // Off the ground, vertical speed drops by 0.04 each step, down to a floor of -0.8.
    double vertical = ground ? 0 : Math.max(-0.8, previous.vertical() - 0.04);
    if (kind.equals("boat") && water) vertical = 0.02;
    if (kind.equals("bike") && input.occupied() && input.jump() && ground) vertical = 0.30;
    if (kind.equals("helicopter") && input.occupied()) vertical = input.jump() ? 0.18 : (input.backward() ? -0.18 : 0);
    if (kind.equals("airplane") && input.occupied() && Math.abs(speed) > maximum / 2) vertical = Math.max(-0.30, Math.min(0.30, -Math.sin(Math.toRadians(input.pitch())) * Math.abs(speed)));
    double angle = Math.toRadians(yaw);
    return new Step(new State(speed, vertical, yaw), -Math.sin(angle) * speed, vertical, Math.cos(angle) * speed);
  }

  private VehiclePhysics() {}
}
