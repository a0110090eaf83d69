// Stand-in for the Paper API: an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("RGB out of range: " + rgb);
        return new Color(rgb);
    }

    @Override public boolean equals(Object other) { return other instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    /**
     * Lowercase #rrggbb here; Paper's Color prints another form.
     */
    @Override public String toString() { return String.format("#%06x", rgb); }
}
