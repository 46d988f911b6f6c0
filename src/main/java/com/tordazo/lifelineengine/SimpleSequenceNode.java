/*
 * Records one step of play as a Serializable value, built either from a time, text input and line,
 * or from a waypoint, seed, time and i. equals and hashCode use only seed, time, i and wayPoint,
 * so two nodes from the first constructor that differ only in textInput or line count as equal.
 */
package com.tordazo.lifelineengine;

import java.io.Serializable;

public class SimpleSequenceNode implements Serializable {

    long time;
    int seed;
    String wayPoint;
    int i;
    String textInput;
    String line;

    public SimpleSequenceNode(long time, String textInput, String line) {
        this.time = time;
        this.textInput = textInput;
        this.line = line;
    }

    public SimpleSequenceNode(String wayPoint, int seed, long time, int i) {
        this.wayPoint = wayPoint;
        this.seed = seed;
        this.time = time;
        this.i = i;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleSequenceNode that = (SimpleSequenceNode) o;

        return seed == that.seed && time == that.time && i == that.i
                && (wayPoint == null ? that.wayPoint == null : wayPoint.equals(that.wayPoint));

    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiplier of 31, folding the
        // long time into an int by XOR-ing its high and low halves, which keeps it consistent with
        // equals.
        int result = wayPoint != null ? wayPoint.hashCode() : 0;
        result = 31 * result + seed;
        result = 31 * result + i;
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
