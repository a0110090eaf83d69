/*
 * Runs VehiclePhysics.step tick by tick for each vehicle kind and checks the speed, heading and
 * movement of the last step. The run helper builds one Controls from the key letters and pitch,
 * starts from State(0, 0, 85) and feeds each returned state into the next step, with the ground
 * and water flags held fixed.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VehiclePhysicsTest {
    /** Holds the keys (f b l r j) for some ticks from rest, with maximum 1, acceleration 0.1 and steering 5. */
    private static VehiclePhysics.Step run(String kind, boolean occupied, String keys, double pitch, boolean ground, boolean water, int ticks) {
        var controls = new VehiclePhysics.Controls(occupied, keys.contains("f"), keys.contains("b"), keys.contains("l"), keys.contains("r"), keys.contains("j"), pitch);
        VehiclePhysics.Step step = null;
        // Each tick uses the previous step's state, so the step returned is the last of the given
        // ticks.
        for (var state = new VehiclePhysics.State(0, 0, 85); ticks-- > 0; state = step.state()) step = VehiclePhysics.step(kind, state, controls, ground, water, 1.0, 0.1, 5);
        return step;
    }

    @Test void speedIsClampedAndSteeringTurnsTheHeading() {
        assertEquals(1.0, run("car", true, "f", 0, true, false, 50).state().speed(), 1e-9);
        // Reverse settles at -0.5, half of the maximum of 1.
        assertEquals(-0.5, run("car", true, "b", 0, true, false, 50).state().speed(), 1e-9);
        // Without a rider, forward and right have no effect and the speed stays 0.
        assertEquals(0, run("car", false, "fr", 0, true, false, 5).state().speed(), "an empty vehicle ignores keys");
        VehiclePhysics.Step right = run("car", true, "fr", 0, true, false, 1);
        // The heading starts at 85, and one tick of right steering by 5 brings it to 90.
        assertEquals(90, right.state().yaw(), 1e-9);
        assertEquals(-0.098, right.x(), 1e-9, "yaw 90 moves along -x");
        assertEquals(0, right.z(), 1e-9);
    }

    @Test void eachKindRisesOrFallsByItsOwnRule() {
        // After 40 ticks off the ground, the fall stops growing at -0.8 per tick.
        assertEquals(-0.8, run("car", true, "f", 0, false, false, 40).y(), 1e-9, "falling is capped");
        // An empty boat in water rises by 0.02.
        assertEquals(0.02, run("boat", false, "", 0, false, true, 3).y(), 1e-9);
        assertEquals(0.30, run("bike", true, "j", 0, true, false, 1).y(), 1e-9);
        assertEquals(0.18, run("helicopter", true, "j", 0, false, false, 3).y(), 1e-9);
        assertEquals(-0.18, run("helicopter", true, "b", 0, false, false, 3).y(), 1e-9);
        // A helicopter with no pilot falls even with jump held.
        assertEquals(-0.12, run("helicopter", false, "j", 0, false, false, 3).y(), 1e-9, "no pilot, so it falls");
        // At pitch -90 (looking up), four ticks of forward are not enough speed to lift, so the
        // plane sinks.
        assertEquals(-0.16, run("airplane", true, "f", -90, false, false, 4).y(), 1e-9, "too slow to lift");
        assertEquals(0.30, run("airplane", true, "f", -90, false, false, 20).y(), 1e-9, "looking up climbs");
        // Looking down at pitch 90 descends at the same rate it climbs.
        assertEquals(-0.30, run("airplane", true, "f", 90, false, false, 20).y(), 1e-9);
    }
}
